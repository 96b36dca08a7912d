/*
 * Bridges Google Sign-In to the game through string commands routed by process: "GoogleLogin" goes
 * to logIn, "GoogleLogout" to logOut and "GoogleGetPlayer" to getPlayer. logIn returns "success"
 * or "failed" when the outcome is known at once. Otherwise it returns "pending" and the final
 * result arrives later through nativeResponse under the "GoogleLogin" tag. The signed-in account
 * kept in m_account is what getPlayer reads. The activity set in onActivityCreated must exist
 * before logIn runs, and onActivityDestroyed clears the activity, client and account.
 */
package com.sellevan.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.GHL.Log;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jalsatix.Activity;
import com.jalsatix.PlatformExtension;

import org.json.JSONObject;

public class GoogleLoginPlatformExtension extends PlatformExtension
{
    private static final String TAG = "GoogleLogin";
    private BaseActivity m_activity;
    private GoogleSignInClient m_client;
    private GoogleSignInAccount m_account;
    /**
     * This request code links startActivityForResult in logIn to the check in onActivityResult.
     */
    private static final int RC_SIGN_IN = 589969;

    /**
     * A task that already succeeded is resolved now. Any other task, including one that already
     * failed, gets a listener, and the call returns "pending". A Play Services task fires
     * listeners added after completion as well, so an immediate silent-sign-in failure still
     * arrives as a later nativeResponse "failed".
     */
    private String handleSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        if(completedTask.isSuccessful())
        {
            return processFinishedTask(completedTask);
        }
        else
        {
            completedTask.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    nativeResponse(TAG, processFinishedTask(task));
                }
            });
        }
        return "pending";
    }

    private String processFinishedTask(Task<GoogleSignInAccount> completedTask)
    {
        try
        {
            // getResult(ApiException.class) rethrows the task's ApiException on failure, which is
            // logged below and turned into "failed".
            m_account = completedTask.getResult(ApiException.class);
            return m_account != null ? "success" : "failed";
        }
        catch (ApiException e)
        {
            Log.e(TAG, "signIn failed: " + e.getStatusCode() + "/" +
                    GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
        }
        return "failed";
    }

    /**
     * Returns a JSON string with id, name and, when available, avatar. It returns "failed" if no
     * account is held. A null photo URL throws inside the inner try, so only the avatar key is
     * left out.
     */
    public String getPlayer()
    {
        if(m_account == null)
            return "failed";
        try
        {
            final JSONObject result = new JSONObject();
            result.put("id", m_account.getId());
            result.put("name", m_account.getDisplayName());
            try
            {
                Uri avatarUri = m_account.getPhotoUrl();
                result.put("avatar", avatarUri.toString());
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed get avatar " + e.toString());
            }
            return result.toString();
        }
        catch(Exception e)
        {
            m_activity.onError(e);
        }
        return "failed";
    }

    public String logIn(String mode)
    {
        try
        {
            // Only the account ID and basic profile are requested, which is all getPlayer reads.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestId()
                    .requestProfile()
                    .build();
            m_client = GoogleSignIn.getClient(m_activity, gso);
            // Any mode other than "force_ui" tries silent sign-in. A null mode throws here and
            // ends as "failed".
            if(!mode.equals("force_ui"))
            {
                Task<GoogleSignInAccount> task = m_client.silentSignIn();
                return handleSignInResult(task);
            }
            else
            {
                Intent signInIntent = m_client.getSignInIntent();
                Log.i(TAG, "start sign in activity");
                // The UI result is delivered to onActivityResult, so this path always answers
                // "pending".
                m_activity.startActivityForResult(signInIntent, RC_SIGN_IN);
            }
            return "pending";
        }
        catch (Exception e)
        {
            Log.e(TAG, "logIn error: " + e.toString());
        }
        Log.i(TAG, "logIn failed " + mode);
        return "failed";
    }

    /**
     * Without a client the account is cleared at once. Otherwise it is cleared when signOut
     * completes, even if the sign-out failed.
     */
    public void logOut()
    {
        try
        {
            if(m_client == null)
            {
                m_account = null;
                return;
            }
            Task<Void> task = m_client.signOut();
            if(task.isSuccessful())
            {
                m_account = null;
                Log.i(TAG, "logOut complete immediately");
            }
            else
            {
                task.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        m_account = null;
                        Log.i(TAG, "logOut complete");
                    }
                });
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "logOut error: " + e.toString());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // The activity must be a BaseActivity or this cast throws.
        m_activity = (BaseActivity) activity;
    }

    @Override
    public String process(Activity activity, String name, String data)
    {
        // A command name not handled here returns null.
        if(name.equals("GoogleLogin"))
            return logIn(data);
        else if(name.equals("GoogleLogout"))
        {
            logOut();
            return "success";
        }
        else if(name.equals("GoogleGetPlayer"))
            return getPlayer();
        else if(name.equals("GoogleLogout"))
        {
            logOut();
            return "success";
        }
        return null;
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        if(requestCode == RC_SIGN_IN)
        {
            Log.i(TAG, "onActivityResult : " + requestCode + "/" + resultCode);
            // When the intent's task has already finished, the result is sent here. Otherwise the
            // listener set in handleSignInResult sends it.
            String result = handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
            if(!result.equals("pending")) //to avoid duplicate result, pending will be handled by addOnCompleteListener
                nativeResponse(TAG, result);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        // All three are cleared, so getPlayer answers "failed" and logOut only resets the account
        // until a new activity is created.
        m_activity = null;
        m_client = null;
        m_account = null;
    }
}
