/*
 * Stand-in share screen for the Facebook SDK stand-in (not an SDK class): it acts as the install's
 * user (StandInStore.account) who posts the link. The post is kept (StandInStore.sharedLinks) and
 * the screen finishes RESULT_OK with the post id.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.StandInStore;

public class StandInShareScreen extends Activity
{
    static final String EXTRA_APP_ID = "com.facebook.standin.APP_ID";
    static final String EXTRA_URL = "com.facebook.standin.URL";
    static final String EXTRA_POST_ID = "com.facebook.standin.POST_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null || url.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            String userId = StandInStore.account(this)[0];
            String postId = userId + "_" + StandInStore.newNumericId(16);
            StandInStore.recordSharedLink(this, postId, userId, url);
            Intent out = new Intent();
            out.putExtra(EXTRA_POST_ID, postId);
            setResult(RESULT_OK, out);
        }
        finish();
    }
}
