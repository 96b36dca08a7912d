/*
 * Stand-in for the Facebook SDK's FacebookSdk entry point: initialisation with a context and a
 * request-code offset (the app id is read from the manifest meta-data
 * com.facebook.sdk.ApplicationId), and the data processing options, kept per install by
 * StandInStore.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk
{
    private FacebookSdk()
    {
    }

    public static boolean isInitialized()
    {
        return StandInStore.isInitialized();
    }

    /**
     * Request codes of the SDK's screens are callbackRequestCodeOffset plus a small number, so the
     * results can be told apart in onActivityResult.
     */
    @Deprecated
    public static synchronized void sdkInitialize(Context applicationContext, int callbackRequestCodeOffset)
    {
        if (applicationContext == null) {
            throw new FacebookException("applicationContext must not be null");
        }
        if (callbackRequestCodeOffset < 0) {
            throw new FacebookException("The callback request code offset can't be negative.");
        }
        StandInStore.initialize(applicationContext, callbackRequestCodeOffset);
    }

    public static void setDataProcessingOptions(String[] options)
    {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state)
    {
        StandInStore.setDataProcessingOptions(options, country, state);
    }
}
