/*
 * Stand-in for the Facebook SDK's ShareDialog: show starts the stand-in share screen
 * (StandInShareScreen) for result with request code offset + StandInStore.SHARE; its result,
 * handed by the app to CallbackManager.onActivityResult, reaches the registered callback. The
 * shared links are kept per install (StandInStore.sharedLinks). Content without a link is refused
 * through onError.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.StandInStore;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog
{
    private final Activity m_activity;
    private FacebookCallback<Sharer.Result> m_callback;

    public ShareDialog(Activity activity)
    {
        m_activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback)
    {
        m_callback = callback;
        StandInStore.register(callbackManager, StandInStore.SHARE, new StandInStore.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (callback == null) {
                    return;
                }
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return;
                }
                String postId = data == null ? null : data.getStringExtra(StandInShareScreen.EXTRA_POST_ID);
                if (resultCode != Activity.RESULT_OK || postId == null) {
                    callback.onError(new FacebookException("Unexpected share result " + resultCode));
                    return;
                }
                callback.onSuccess(new Sharer.Result(postId));
            }
        });
    }

    public void show(ShareLinkContent content)
    {
        String appId = StandInStore.appId();
        if (content == null || content.getContentUrl() == null) {
            if (m_callback != null) {
                m_callback.onError(new FacebookException("ShareLinkContent must have a link"));
            }
            return;
        }
        Intent intent = new Intent(m_activity, StandInShareScreen.class);
        intent.putExtra(StandInShareScreen.EXTRA_APP_ID, appId);
        intent.putExtra(StandInShareScreen.EXTRA_URL, content.getContentUrl().toString());
        m_activity.startActivityForResult(intent, StandInStore.requestCode(StandInStore.SHARE));
    }
}
