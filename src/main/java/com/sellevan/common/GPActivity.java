/*
 * Base activity for Google Play builds. When the class loads it registers five platform
 * extensions. onCreate sets up Flurry and Firebase Analytics, and the analytics methods then
 * forward events and user IDs to Firebase. showAppReview starts the in-app review flow and reports
 * any failure to native code on the game thread. After startWithGDPRAccepted, collection is
 * enabled and two background tasks fill the advertising ID and Firebase app instance ID fields,
 * which read "pending" until then. The Firebase methods rely on the instance that onCreate
 * creates, so they must not be called before it.
 */
package com.sellevan.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.GHL.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsatix.Activity;
import com.jalsatix.FirebasePNPlatformExtension;
import com.jalsatix.GPSPlatformExtension;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class GPActivity extends GPBaseActivity {
    static {
        // A static initializer runs once per class load, before any instance exists, so these
        // extensions are registered before the first GPActivity's onCreate.
        Activity.registerPlatformExtension(new FirebasePNPlatformExtension());
        Activity.registerPlatformExtension(new GPSPlatformExtension());
        Activity.registerPlatformExtension(new IAPPlatformExtension());
        Activity.registerPlatformExtension(new FacebookPlatformExtension());
        Activity.registerPlatformExtension(new GoogleLoginPlatformExtension());
    }

    /**
     * Reads "pending" until GetGAIDTask posts its result. After that it holds the advertising ID,
     * or null when the lookup failed or limit-ad-tracking is on.
     */
    private String adv_id  = "pending";
    /**
     * Reads "pending" until GetFirebaseIdTask posts its result. After that it holds the instance
     * ID, or an empty string on failure, cancellation or a null result.
     */
    private String firebase_app_instance_id  = "pending";

    /**
     * Native callback that receives the delegate handle passed to showAppReview. It is invoked
     * only through runOnGameThread.
     */
    private static native void onShowAppReviewFailed(long delegate);

    private FirebaseAnalytics m_FirebaseAnalytics;

    FlurryApi m_flurry_api = null;

    /**
     * Creates the instance lazily. onCreate assigns a new instance unconditionally, so an instance
     * made here before onCreate is replaced.
     */
    public  FlurryApi create_FlurryApi(){
        if(m_flurry_api==null) m_flurry_api = new FlurryApi(get_Flurry_appKey());
        return m_flurry_api;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ensureLoadLibrary();

        // Both analytics objects are assigned before super.onCreate, so base-class code that runs
        // during it already sees them.
        m_flurry_api = new FlurryApi(get_Flurry_appKey());
        m_FirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        super.onCreate (savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void registerFirebaseUser(String firebase_id) {
        try {
            // Any exception is logged and swallowed, including the one thrown when
            // m_FirebaseAnalytics is still null before onCreate.
            m_FirebaseAnalytics.setUserId(firebase_id);
        }
        catch(Exception e) {
            Log.e("fb", e.toString());
        }
    }

    /**
     * params must be a JSON object string, and each top-level key is copied into the Bundle by its
     * runtime type. Example: {"level":3,"name":"a","ok":true} becomes putInt level=3, putString
     * name="a", putBoolean ok=true. Nested objects, arrays and JSON null match no branch and are
     * dropped. Invalid JSON throws before logEvent, so that event is not sent.
     */
    public void sendFirebaseEvent(String event_name, String params) {
        try{
            JSONObject object = new JSONObject(params);
            Bundle bundle = new Bundle();
            Iterator<?> keys = object.keys();
            while( keys.hasNext() ){
                String key = (String)keys.next();
                Object value = object.get(key);
                if(value instanceof String) bundle.putString(key, (String)value);
                else if(value instanceof Integer) bundle.putInt(key, (int)value);
                else if(value instanceof Long) bundle.putLong(key, (long) value);
                else if(value instanceof Boolean) bundle.putBoolean(key, (boolean) value);
                else if(value instanceof Double) bundle.putDouble(key, (double) value);
            }
            m_FirebaseAnalytics.logEvent(event_name, bundle);
        }catch(Exception e){
            Log.e("fb", e.toString());
        }
    }

    @Override
    public boolean showAppReview(final long delegate)
    {
        // The return value is true once the review request has been issued, not once a review was
        // shown. Later failures reach native code only through onShowAppReviewFailed.
        boolean res = false;
        Log.i("review","showAppRewiew");
        try
        {
            final ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        Log.i("review","requestReviewFlow success");
                        final ReviewInfo reviewInfo = task.getResult();
                        // launchReviewFlow is called on the UI thread because it needs the
                        // activity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()    {
                                Task<Void> flow = manager.launchReviewFlow(GPActivity.this, reviewInfo);
                                Log.i("review","reviewInfo: " + reviewInfo.toString());
                                flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task)
                                    {
                                        // A failed launch task is reported to native code. A
                                        // successful one only logs, so native code hears nothing
                                        // on success.
                                        if(task.isSuccessful())
                                            Log.i("review","launchReviewFlow complete success");
                                        else
                                        {
                                            Log.i("review","launchReviewFlow complete failed");
                                            GPActivity.this.runOnGameThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onShowAppReviewFailed(delegate);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // There was some problem, report the failure to the game.
                        Log.i("review","requestReviewFlow failed: " + task.getException().toString());
                        // A failed request reports through the same native callback as a failed
                        // launch, on the game thread.
                        GPActivity.this.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                onShowAppReviewFailed(delegate);
                            }
                        });
                    }
                }
            });
            // This is reached only if creating the manager and attaching the listener threw
            // nothing.
            res = true;
        }catch (Exception e){
            Log.e("review","showAppRewiew failed: " + e.getMessage());
        }
        return res;
    }

    public abstract String get_Flurry_appKey();

    //-----------------------------------------------------------
    @Override
    public void startWithGDPRAccepted(boolean success)
    {
        Log.i("activity","GP startWithGDPRAccepted");

        // The base-class handling runs first, then analytics collection is switched on.
        super.startWithGDPRAccepted(success);

        m_FirebaseAnalytics.setAnalyticsCollectionEnabled(true);

        // This returns the instance made in onCreate unless m_flurry_api was cleared.
        create_FlurryApi().onActivityCreate(this);
        // Both tasks run off the UI thread and write their fields in onPostExecute on the UI
        // thread. Until then the getters return "pending".
        new GetGAIDTask().execute();
        new GetFirebaseIdTask().execute();
    }

    public String getAdId(){
        return adv_id;
    }

    public String getFirebaseAppInstanceId(){return firebase_app_instance_id;}

    public class GetFirebaseIdTask extends AsyncTask<String, Integer, String>
    {
        /**
         * The constructor is private, so only the enclosing activity can create and execute the
         * task.
         */
        private GetFirebaseIdTask() {}

        @Override
        public String doInBackground(String... params)
        {
            String result = "";
            try
            {
                // The Task is polled every 5 seconds instead of blocking on it. The loop ends on
                // cancellation, on success via break, or on failure via return.
                Task<String> tInstanceId = m_FirebaseAnalytics.getAppInstanceId();
                while(!tInstanceId.isCanceled()) {
                    if (!tInstanceId.isComplete()){
                        Thread.sleep(5000);
                        continue;
                    }
                    {
                        if(tInstanceId.isSuccessful()) {
                            String firebaseAppInstanceId = tInstanceId.getResult();
                            // A successful but null ID leaves result as the empty string.
                            if(firebaseAppInstanceId != null)
                                result = firebaseAppInstanceId;
                            break;
                        }
                        else {
                            Log.w("GetFirebaseIdTask", "Was failed");
                            result = "";
                            return result;
                        }
                    }
                }

                // This is reached after the success break or when the loop condition saw
                // cancellation. Only the cancelled case overrides result.
                if(tInstanceId.isCanceled()) {
                    Log.w("GetFirebaseIdTask", "was cancelled");
                    result = "";
                    return result;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Log.d("GetFirebaseIdTask", "Was finished unsuccessfully");
                result = "";
            }

            return result;
        }

        @Override
        public void onPostExecute(String result)
        {
            Log.i("GetFirebaseIdTask: ", "Returned: " + result);
            // onPostExecute runs on the UI thread, so the field changes there.
            firebase_app_instance_id = result;
        }
    }

    public class GetGAIDTask extends AsyncTask<String, Integer, String>
    {
        private GetGAIDTask() {}

        @Override
        public String doInBackground(String... params)
        {
            String result = null;
            try {
                // getAdvertisingIdInfo blocks and cannot run on the main thread, which is why it
                // is called from doInBackground.
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                // With limit-ad-tracking enabled the task returns null, so adv_id becomes null
                // instead of an ID.
                if(idInfo.isLimitAdTrackingEnabled())
                    return null;
                result = idInfo.getId();
            } catch (IOException e) {
                // Every exception path leaves result null. The caught types are only logged, and
                // the catch-all covers anything else.
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            Log.d("Ad", "AdId: " + ((result == null) ? "null" : result));
            return result;
        }

        @Override
        public void onPostExecute(String result)
        {
            // adv_id may become null here, replacing "pending".
            adv_id = result;
            Log.d("Ad", "result " + ((adv_id == null) ? "AdId: null" : "AdId: " + adv_id));
        }
    }

}
