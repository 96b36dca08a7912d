/*
 * Stand-in login screen for the Facebook SDK stand-in (not an SDK class): it acts as a user who
 * signs in with the install's account (StandInStore.account) and accepts every asked permission,
 * and finishes RESULT_OK with a new token, the user id and the granted permissions; without an
 * app id it finishes RESULT_OK with an error.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.StandInStore;

import java.util.ArrayList;

public class StandInLoginScreen extends Activity
{
    static final String EXTRA_APP_ID = "com.facebook.standin.APP_ID";
    static final String EXTRA_PERMISSIONS = "com.facebook.standin.PERMISSIONS";
    static final String EXTRA_TOKEN = "com.facebook.standin.TOKEN";
    static final String EXTRA_USER_ID = "com.facebook.standin.USER_ID";
    static final String EXTRA_ERROR = "com.facebook.standin.ERROR";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Intent out = new Intent();
        String appId = in.getStringExtra(EXTRA_APP_ID);
        if (appId == null || appId.isEmpty()) {
            out.putExtra(EXTRA_ERROR, "Login needs the app id");
        } else {
            ArrayList<String> perms = in.getStringArrayListExtra(EXTRA_PERMISSIONS);
            String[] account = StandInStore.account(this);
            out.putExtra(EXTRA_APP_ID, appId);
            out.putExtra(EXTRA_USER_ID, account[0]);
            out.putExtra(EXTRA_TOKEN, StandInStore.newTokenString());
            out.putStringArrayListExtra(EXTRA_PERMISSIONS, perms != null ? perms : new ArrayList<String>());
        }
        setResult(RESULT_OK, out);
        finish();
    }
}
