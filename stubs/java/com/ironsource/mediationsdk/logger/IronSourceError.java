/*
 * Stand-in for the ironSource ad SDK's error object: a code and a message, as the ad service
 * stand-in (com.ironsource.mediationsdk.IronSource) reports them on a failed load or show.
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    private final int m_code;
    private final String m_message;

    public IronSourceError(int code, String message) {
        m_code = code;
        m_message = message;
    }

    @Override
    public String toString() {
        return "errorCode=" + m_code + ", errorMessage=" + m_message;
    }
}
