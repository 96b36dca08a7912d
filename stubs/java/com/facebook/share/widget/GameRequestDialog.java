/*
 * Stand-in for the Facebook SDK's GameRequestDialog: show starts the stand-in request screen
 * (StandInRequestScreen) for result with request code offset + StandInStore.GAME_REQUEST; its
 * result, handed by the app to CallbackManager.onActivityResult, reaches the registered callback
 * (onSuccess with the request id, onCancel when no request was sent). Content without a message is
 * refused through onError.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.StandInStore;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends game requests to a local screen that picks friends from the per-install store, whereas the
 * SDK's dialog opens Facebook's own request UI, where the user chooses recipients.
 */
public class GameRequestDialog
{
    /**
     * Has no getRequestRecipients getter, unlike the SDK's Result, so here the recipients show
     * only through toString.
     */
    public static final class Result
    {
        private final String m_requestId;
        private final List<String> m_recipients;

        private Result(String requestId, List<String> recipients)
        {
            m_requestId = requestId;
            m_recipients = recipients;
        }

        public String getRequestId()
        {
            return m_requestId;
        }

        @Override
        public String toString()
        {
            return "{GameRequestDialog.Result request:" + m_requestId + " to:" + m_recipients + "}";
        }
    }

    private final Activity m_activity;
    private FacebookCallback<Result> m_callback;

    public GameRequestDialog(Activity activity)
    {
        m_activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback)
    {
        m_callback = callback;
        StandInStore.register(callbackManager, StandInStore.GAME_REQUEST, new StandInStore.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (callback == null) {
                    return;
                }
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return;
                }
                String id = data == null ? null : data.getStringExtra(StandInRequestScreen.EXTRA_REQUEST_ID);
                if (resultCode != Activity.RESULT_OK || id == null) {
                    callback.onError(new FacebookException("Unexpected game request result " + resultCode));
                    return;
                }
                ArrayList<String> to = data.getStringArrayListExtra(StandInRequestScreen.EXTRA_RECIPIENTS);
                callback.onSuccess(new Result(id, to != null ? to : new ArrayList<String>()));
            }
        });
    }

    public void show(GameRequestContent content)
    {
        String appId = StandInStore.appId();
        if (content == null || content.getMessage() == null || content.getMessage().isEmpty()) {
            if (m_callback != null) {
                m_callback.onError(new FacebookException("GameRequestContent must have a message"));
            }
            return;
        }
        Intent intent = new Intent(m_activity, StandInRequestScreen.class);
        intent.putExtra(StandInRequestScreen.EXTRA_APP_ID, appId);
        intent.putExtra(StandInRequestScreen.EXTRA_MESSAGE, content.getMessage());
        intent.putExtra(StandInRequestScreen.EXTRA_TITLE, content.getTitle());
        if (content.getFilters() != null) {
            intent.putExtra(StandInRequestScreen.EXTRA_FILTER, content.getFilters().name());
        }
        m_activity.startActivityForResult(intent, StandInStore.requestCode(StandInStore.GAME_REQUEST));
    }
}
