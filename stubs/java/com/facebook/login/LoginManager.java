/*
 * Stand-in for the Facebook SDK's LoginManager: logInWithReadPermissions starts the stand-in login
 * screen (StandInLoginScreen) for result with request code offset + StandInStore.LOGIN; the result,
 * handed by the app to CallbackManager.onActivityResult, makes the token current, calls the
 * registered callback (onCancel for RESULT_CANCELED) and has the profile load later on the main
 * looper. logOut clears token and profile.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.StandInStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Logs in through a local activity that always signs in and grants every permission asked for,
 * whereas the SDK hands off to the Facebook app or a web login.
 */
public class LoginManager
{
    private static LoginManager s_instance;

    private LoginManager()
    {
    }

    public static synchronized LoginManager getInstance()
    {
        if (s_instance == null) {
            s_instance = new LoginManager();
        }
        return s_instance;
    }

    /**
     * Read permissions are not checked here, whereas the SDK's LoginManager throws
     * FacebookException when it is given a publish permission.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
    {
        String appId = StandInStore.appId();
        Intent intent = new Intent(activity, StandInLoginScreen.class);
        intent.putExtra(StandInLoginScreen.EXTRA_APP_ID, appId);
        intent.putStringArrayListExtra(StandInLoginScreen.EXTRA_PERMISSIONS,
                new ArrayList<String>(permissions != null ? permissions : new ArrayList<String>()));
        activity.startActivityForResult(intent, StandInStore.requestCode(StandInStore.LOGIN));
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
    {
        StandInStore.register(callbackManager, StandInStore.LOGIN, new StandInStore.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
                String error = data == null ? "The login screen returned no data"
                        : data.getStringExtra(StandInLoginScreen.EXTRA_ERROR);
                String token = data == null ? null : data.getStringExtra(StandInLoginScreen.EXTRA_TOKEN);
                if (error == null && (resultCode != Activity.RESULT_OK || token == null)) {
                    error = "Unexpected login result " + resultCode;
                }
                if (error != null) {
                    if (callback != null) {
                        callback.onError(new FacebookException(error));
                    }
                    return;
                }
                List<String> granted = data.getStringArrayListExtra(StandInLoginScreen.EXTRA_PERMISSIONS);
                if (granted == null) {
                    granted = new ArrayList<String>();
                }
                AccessToken accessToken = StandInStore.newToken(token,
                        data.getStringExtra(StandInLoginScreen.EXTRA_APP_ID),
                        data.getStringExtra(StandInLoginScreen.EXTRA_USER_ID), granted);
                StandInStore.setCurrentToken(accessToken);
                StandInStore.fetchProfileLater(accessToken);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(accessToken, new HashSet<String>(granted)));
                }
            }
        });
    }

    public void logOut()
    {
        StandInStore.setCurrentToken(null);
        StandInStore.setCurrentProfile(null);
    }
}
