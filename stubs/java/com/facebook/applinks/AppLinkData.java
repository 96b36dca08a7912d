/*
 * Stand-in for the Facebook SDK's AppLinkData: fetchDeferredAppLinkData answers, on the main
 * looper, with the deferred app link held for this install (preference
 * StandInStore.KEY_DEFERRED_APP_LINK in file StandInStore.PREFS, set by a test or run through
 * StandInStore.setDeferredAppLink), or with null when the install has none (the default).
 */
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

import com.facebook.FacebookException;
import com.facebook.StandInStore;

public class AppLinkData
{
    public interface CompletionHandler
    {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Uri m_targetUri;

    private AppLinkData(Uri targetUri)
    {
        m_targetUri = targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler)
    {
        if (context == null || completionHandler == null) {
            throw new FacebookException("context and completionHandler must not be null");
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (StandInStore.readAppId(app) == null) {
            throw new FacebookException("No com.facebook.sdk.ApplicationId meta-data in the AndroidManifest.xml");
        }
        final Uri target = StandInStore.deferredAppLink(app);
        StandInStore.postToMain(new Runnable() {
            @Override
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(target == null ? null : new AppLinkData(target));
            }
        });
    }

    public Uri getTargetUri()
    {
        return m_targetUri;
    }

    @Override
    public String toString()
    {
        return "{AppLinkData target:" + m_targetUri + "}";
    }
}
