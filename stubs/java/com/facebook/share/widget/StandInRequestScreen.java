/*
 * Stand-in game request screen for the Facebook SDK stand-in (not an SDK class): it acts as the
 * install's user (StandInStore.account) who sends the request to every friend the filter allows
 * (APP_NON_USERS: friends who don't use the app). The request is kept (StandInStore.sentRequests)
 * and the screen finishes RESULT_OK with its id and recipients; with no such friend nothing can
 * be sent and it finishes RESULT_CANCELED.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.StandInStore;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInRequestScreen extends Activity
{
    static final String EXTRA_APP_ID = "com.facebook.standin.APP_ID";
    static final String EXTRA_MESSAGE = "com.facebook.standin.MESSAGE";
    static final String EXTRA_TITLE = "com.facebook.standin.TITLE";
    static final String EXTRA_FILTER = "com.facebook.standin.FILTER";
    static final String EXTRA_REQUEST_ID = "com.facebook.standin.REQUEST_ID";
    static final String EXTRA_RECIPIENTS = "com.facebook.standin.RECIPIENTS";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String filter = in.getStringExtra(EXTRA_FILTER);
        boolean nonUsersOnly = GameRequestContent.Filters.APP_NON_USERS.name().equals(filter);
        ArrayList<String> to = new ArrayList<String>();
        JSONArray friends = StandInStore.friends(this);
        for (int i = 0; i < friends.length(); ++i) {
            JSONObject f = friends.optJSONObject(i);
            if (f != null && f.has("id") && !(nonUsersOnly && f.optBoolean("uses_app"))) {
                to.add(f.optString("id"));
            }
        }
        if (to.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            String requestId = StandInStore.newNumericId(16);
            StandInStore.recordRequest(this, requestId, StandInStore.account(this)[0],
                    in.getStringExtra(EXTRA_MESSAGE), in.getStringExtra(EXTRA_TITLE), to);
            Intent out = new Intent();
            out.putExtra(EXTRA_REQUEST_ID, requestId);
            out.putStringArrayListExtra(EXTRA_RECIPIENTS, to);
            setResult(RESULT_OK, out);
        }
        finish();
    }
}
