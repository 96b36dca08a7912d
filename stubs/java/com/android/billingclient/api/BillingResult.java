/*
 * Stand-in for the Google Play Billing library's BillingResult: the response code of a billing call
 * and its debug message.
 */
package com.android.billingclient.api;

public final class BillingResult
{
    private final int m_code;
    private final String m_message;

    private BillingResult( final int code, final String message )
    {
        m_code = code;
        m_message = message;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public int getResponseCode()
    {
        return m_code;
    }

    public String getDebugMessage()
    {
        return m_message;
    }

    public static final class Builder
    {
        private int m_code = BillingClient.BillingResponseCode.ERROR;
        private String m_message = "";

        private Builder()
        {
        }

        public Builder setResponseCode( final int code )
        {
            m_code = code;
            return this;
        }

        public Builder setDebugMessage( final String message )
        {
            m_message = message;
            return this;
        }

        public BillingResult build()
        {
            return new BillingResult( m_code, m_message );
        }
    }
}
