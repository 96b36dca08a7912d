/*
 * Bridges the ironSource LevelPlay SDK to the native layer through PlatformExtension. String
 * actions arriving in process drive setup, readiness checks, showing rewarded videos and
 * interstitials, consent, metadata and segments. SDK callbacks are turned into JSON or plain
 * strings and sent back with nativeResponse under fixed event names. setup initializes the SDK on
 * a background AsyncTask, and only on its completion registers listeners and marks the instance
 * ready, so isVideoAdReady answers false until then. The request JSON given to a show call is kept
 * in a static field, enriched with reward details by the rewarded callback, and sent as the reward
 * payload by sendAdReward until it is cleared.
 */
package com.sellevan.common;

import android.os.AsyncTask;
import android.os.Bundle;

import com.GHL.Log;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.jalsatix.Activity;
import com.jalsatix.PlatformExtension;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

public class VideoAdPlatformExtensionBase extends PlatformExtension {

    private static final String TAG = "video_ad";

    /**
     * Request of the ad being shown, set by showVideoAd or showInterstitial and cleared by
     * checkVideoAd or clearVideoAd. It is static, so all instances share one pending request; null
     * means sendAdReward sends nothing.
     */
    private static JSONObject m_request_data;

    /**
     * SDK app key, passed both to IronSource.init and to the ad quality SDK's initialize.
     */
    private String m_key;

    /**
     * Set false at the start of each setup and true only after listeners are registered; every
     * read and write is done while holding this instance's lock.
     */
    private boolean m_setup_completed = false;

    /**
     * Most recent setup task, kept so a later setup call can cancel it while it has not completed.
     */
    private AsyncTask<Void, Void, Boolean> m_setup_task;

    /**
     * Non-null once the impression listener has been created and added; setListeners checks it.
     */
    private ImpressionDataListener m_impression_listener;

    public VideoAdPlatformExtensionBase(String key) {
        m_key = key;
    }

    /**
     * Each helper forwards a payload to the native side under its own event name: video_ad_* names
     * carry rewarded video events and video_is_* names carry interstitial events.
     */
    private static void notifyAdError(String result) {
        PlatformExtension.nativeResponse("video_ad_error", result);
    }

    private static void notifyAdEvent(String result) {
        PlatformExtension.nativeResponse("video_ad_event", result);
    }

    private static void notifyAdImpression(String result) {
        PlatformExtension.nativeResponse("video_ad_impression", result);
    }

    private static void notifyAdInfo(String result) {
        PlatformExtension.nativeResponse("video_ad_info", result);
    }

    private static void notifyAdReady(String result) {
        PlatformExtension.nativeResponse("video_ad_ready", result);
    }

    /**
     * Reward payloads go out under video_ad_reward2 for both ad types, because sendAdReward is
     * used by both the rewarded and the interstitial paths.
     */
    private static void notifyAdReward(String result) {
        PlatformExtension.nativeResponse("video_ad_reward2", result);
    }

    private static void notifyIsError(String result) {
        PlatformExtension.nativeResponse("video_is_error", result);
    }

    private static void notifyIsEvent(String result) {
        PlatformExtension.nativeResponse("video_is_event", result);
    }

    private static void notifyIsInfo(String result) {
        PlatformExtension.nativeResponse("video_is_info", result);
    }

    private static void notifyIsReady(String result) {
        PlatformExtension.nativeResponse("video_is_ready", result);
    }

    private static void notifyIsReward(String result) {
        PlatformExtension.nativeResponse("video_is_reward", result);
    }

    /**
     * Sends any pending reward payload and then drops it, so a second call sends nothing until a
     * new show request is stored.
     */
    public void checkVideoAd() {
        sendAdReward();
        m_request_data = null;
    }

    /**
     * Builds the listener that reports each impression as JSON under video_ad_impression;
     * setListeners registers it once.
     */
    public ImpressionDataListener createImpressionDataListener() {
        return new ImpressionDataListener() {
            @Override
            public void onImpressionSuccess(ImpressionData impressionData) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("ad_platform", "ironSource");
                    result.put("ad_source", impressionData.getAdNetwork());
                    result.put("ad_format", impressionData.getAdUnit());
                    result.put("ad_unit_name", impressionData.getInstanceName());
                    result.put("currency", "USD");

                    // Revenue in USD is converted to whole micros rounded half up: 0.0000125 gives
                    // 12.5 + 0.5 = 13.0, cast to 13. A null revenue fails unboxing and lands in
                    // the catch, so nothing is sent.
                    Double revenue = impressionData.getRevenue();
                    int value_micros = (int) ((revenue * 1000000) + 0.5);
                    result.put("value_micros", value_micros);

                    VideoAdPlatformExtensionBase.notifyAdImpression(result.toString());
                } catch (Exception e) {
                    Log.e(TAG, "onImpressionSuccess failed:" + e.toString());
                }
            }
        };
    }

    /**
     * Builds the interstitial listener; its availability, lifecycle and errors are reported as
     * video_is_* events.
     */
    public LevelPlayInterstitialListener createInterstitialListener() {
        return new LevelPlayInterstitialListener() {
            @Override
            public void onAdReady(AdInfo adInfo) {
                Log.d(TAG, "interst/onAdAvailable");

                try {
                    JSONObject result = new JSONObject();
                    result.put("ad_type", "interstitial");
                    result.put("ad_platform", "ironSource");
                    result.put("ad_source", adInfo.getAdNetwork());
                    result.put("ad_format", adInfo.getAdUnit());
                    result.put("ad_unit_name", adInfo.getInstanceName());
                    result.put("ad_unit_id", adInfo.getInstanceId());

                    // Same micros conversion as for impressions; if it or any put throws, neither
                    // the info nor the ready flag is sent.
                    Double revenue = adInfo.getRevenue();
                    int value_micros = (int) ((revenue * 1000000) + 0.5);
                    result.put("value_micros", value_micros);

                    result.put("currency", "USD");
                    result.put("country", adInfo.getCountry());
                    result.put("ab", adInfo.getAb());
                    result.put("segment_name", adInfo.getSegmentName());
                    result.put("encrypted_cpm", adInfo.getEncryptedCPM());

                    Log.d(TAG, "interst/onAdAvailable " + result.toString());

                    // The details are sent first, then ready "true"; a load failure sends only
                    // ready "false".
                    VideoAdPlatformExtensionBase.notifyIsInfo(result.toString());
                    VideoAdPlatformExtensionBase.notifyIsReady("true");
                } catch (Exception e) {
                    Log.e(TAG, "interst/onAdAvailable failed:" + e.toString());
                }
            }

            @Override
            public void onAdLoadFailed(IronSourceError error) {
                Log.d(TAG, "interst/onAdUnavailable");
                VideoAdPlatformExtensionBase.notifyIsReady("false");
            }

            @Override
            public void onAdOpened(AdInfo adInfo) {
                Log.d(TAG, "interst/onAdOpened");
                VideoAdPlatformExtensionBase.notifyIsEvent("video_did_open");
            }

            @Override
            public void onAdShowSucceeded(AdInfo adInfo) {
                Log.d(TAG, "interst/onAdShowSucceeded");
            }

            @Override
            public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
                Log.d(TAG, "interst/onAdShowFailed " + error);
                VideoAdPlatformExtensionBase.notifyIsError(error.toString());
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
                Log.d(TAG, "interst/onAdClicked");
                VideoAdPlatformExtensionBase.notifyIsEvent("video_click");
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                Log.d(TAG, "interst/onAdClosed");
                VideoAdPlatformExtensionBase.notifyIsEvent("video_did_close");

                // Interstitials have no reward callback, so closing is what sends the pending
                // request as a reward payload. It is not cleared here, so a later checkVideoAd
                // sends it again.
                Log.d(TAG, "interst/" + "onAdRewarded" + m_request_data);
                sendAdReward();

                Log.d(TAG, "load interstitial/adClosed");
                // The next interstitial is loaded right after close so one can be ready for the
                // following showInterstitial; setListeners starts the first load.
                IronSource.loadInterstitial();
            }
        };
    }

    /**
     * Builds the rewarded video listener; its events go out as video_ad_*, and a reward is sent
     * only from onAdRewarded, never on close.
     */
    public LevelPlayRewardedVideoListener createRewardedVideoListener() {
        return new LevelPlayRewardedVideoListener() {
            @Override
            public void onAdClicked(Placement placement, AdInfo adInfo) {
                Log.d(TAG, "rvid/onAdClicked " + placement);
                VideoAdPlatformExtensionBase.notifyAdEvent("video_click");
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                Log.d(TAG, "rvid/onAdClosed");
                VideoAdPlatformExtensionBase.notifyAdEvent("video_did_close");
            }

            @Override
            public void onAdAvailable(AdInfo adInfo) {
                Log.d(TAG, "rvid/onAdAvailable");

                try {
                    JSONObject result = new JSONObject();
                    result.put("ad_type", "video");
                    result.put("ad_platform", "ironSource");
                    result.put("ad_source", adInfo.getAdNetwork());
                    result.put("ad_format", adInfo.getAdUnit());
                    result.put("ad_unit_name", adInfo.getInstanceName());
                    result.put("ad_unit_id", adInfo.getInstanceId());

                    Double revenue = adInfo.getRevenue();
                    int value_micros = (int) ((revenue * 1000000) + 0.5);
                    result.put("value_micros", value_micros);

                    result.put("currency", "USD");
                    result.put("country", adInfo.getCountry());
                    result.put("ab", adInfo.getAb());
                    result.put("segment_name", adInfo.getSegmentName());
                    result.put("encrypted_cpm", adInfo.getEncryptedCPM());

                    Log.d(TAG, "rvid/onAdAvailable " + result.toString());

                    VideoAdPlatformExtensionBase.notifyAdInfo(result.toString());
                    VideoAdPlatformExtensionBase.notifyAdReady("true");
                } catch (Exception e) {
                    Log.e(TAG, "rvid/onAdAvailable failed:" + e.toString());
                }
            }

            @Override
            public void onAdUnavailable() {
                Log.d(TAG, "rvid/onAdUnavailable");
                VideoAdPlatformExtensionBase.notifyAdReady("false");
            }

            @Override
            public void onAdOpened(AdInfo adInfo) {
                Log.d(TAG, "rvid/onAdOpened");
                VideoAdPlatformExtensionBase.notifyAdEvent("video_did_open");
            }

            @Override
            public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
                Log.d(TAG, "rvid/onAdShowFailed " + error);
                VideoAdPlatformExtensionBase.notifyAdError(error.toString());
            }

            @Override
            public void onAdRewarded(Placement placement, AdInfo adInfo) {
                Log.d(TAG, "rvid/onAdRewarded " + placement);
                try {
                    // A reward with no stored request, such as after clearVideoAd or checkVideoAd,
                    // is logged and ignored.
                    if (m_request_data == null) {
                        Log.e(TAG, "rvid/video reward dnt requested");
                        return;
                    }
                    // Placement reward details are merged into the stored request, so the payload
                    // holds the caller's fields plus adType, placementName, rewardName and
                    // rewardAmount.
                    m_request_data.put("placementName", placement.getPlacementName());
                    m_request_data.put("rewardName", placement.getRewardName());
                    m_request_data.put("rewardAmount", placement.getRewardAmount());

                    Log.d(TAG, "rvid/" + "onAdRewarded" + m_request_data.toString());
                    sendAdReward();
                } catch (Exception e) {
                    Log.e(TAG, "rvid/nRewardedVideoAdRewarded failed: " + e.toString());
                }
            }
        };
    }

    /**
     * True only when setup has completed, the SDK has a rewarded video, and, when a placement is
     * given, that placement is not capped; a null placement skips the capping check. Any exception
     * counts as not ready.
     */
    public boolean isVideoAdReady(String placement) {
        try {
            synchronized (this) {
                if (!m_setup_completed) {
                    return false;
                }
            }
            if (!IronSource.isRewardedVideoAvailable()) {
                return false;
            }
            if (placement != null) {
                if (IronSource.isRewardedVideoPlacementCapped(placement)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("[vad]", "isVideoAdReady failed: " + e.toString());
            return false;
        }
    }

    @Override // com.jalsatix.PlatformExtension
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override // com.jalsatix.PlatformExtension
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Forwards the activity's pause and resume to the SDK.
     */
    @Override // com.jalsatix.PlatformExtension
    public void onActivityPaused(Activity activity) {
        IronSource.onPause(activity);
    }

    @Override // com.jalsatix.PlatformExtension
    public void onActivityResumed(Activity activity) {
        IronSource.onResume(activity);
    }

    @Override // com.jalsatix.PlatformExtension
    public String process(Activity activity, String action, String data) {
        if (action.equals("video_ad_setup")) {
            Log.i(TAG, "video_ad_setup: " + (data != null ? data : "nil"));
            if (setup(activity, data)) {
                return "success";
            }
        } else if (action.equals("is_video_ad_ready")) {
            Log.i(TAG, "is_video_ad_ready: " + (data != null ? data : "nil"));
            if (isVideoAdReady(data)) {
                return "success";
            }
        } else if (action.equals("show_video_ad2")) {
            Log.i(TAG, "show_video_ad2: " + (data != null ? data : "nil"));
            if (showVideoAd(activity, data)) {
                return "success";
            }
        } else if (action.equals("show_interstitial")) {
            Log.i(TAG, "show_interstitial: " + (data != null ? data : "nil"));
            if (showInterstitial(activity, data)) {
                return "success";
            }
        } else if (action.equals("clear_video_ad")) {
            Log.i(TAG, "clear_video_ad");
            clearVideoAd();
            return "success";
        } else if (action.equals("check_video_ad")) {
            Log.i(TAG, "check_video_ad");
            checkVideoAd();
            return "success";
        } else if (action.equals("video_ad_set_debug")) {
            Log.i(TAG, "video_ad_set_debug: " + (data != null ? data : "nil"));
            // Anything other than the exact string "true", null included, turns adapter debug off;
            // consent below follows the same rule.
            setDebug(data != null && data.equals("true"));
            return "success";
        } else if (action.equals("is_set_consent")) {
            Log.i(TAG, "is_set_consent: " + (data != null ? data : "nil"));
            IronSource.setConsent(data != null && data.equals("true"));
            return "success";
        } else if (action.equals("is_set_metadata")) {
            Log.i(TAG, "is_set_metadata: " + (data != null ? data : "nil"));
            try {
                // Each top-level key becomes one metadata entry with its value as text, so {"a":1}
                // sets "a" to "1". Any parse error returns "failed", possibly after earlier keys
                // were already set.
                JSONObject customParams = new JSONObject(data);
                Iterator<String> keys = customParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    IronSource.setMetaData(key, customParams.get(key).toString());
                }
                return "success";
            } catch (Exception e) {
                Log.e(TAG, "is_set_metadata: " + e.toString());
                return "failed";
            }
        } else if (action.equals("is_set_segment")) {
            Log.i(TAG, "is_set_segment: " + (data != null ? data : "nil"));
            try {
                JSONObject options = new JSONObject(data);
                String name = options.getString("segment_name");
                IronSourceSegment segment = new IronSourceSegment();
                segment.setSegmentName(name);
                JSONObject customParams = options.getJSONObject("custom_params");
                Iterator<String> keys = customParams.keys();
                // At most five custom parameters are copied, in the JSON object's key order, and
                // further keys are ignored. Both segment_name and custom_params are required; a
                // missing one throws and "failed" is returned before setSegment runs.
                int paramsLeft = 5;
                while (keys.hasNext() && paramsLeft > 0) {
                    String key = keys.next();
                    segment.setCustom(key, customParams.getString(key));
                    paramsLeft--;
                }
                IronSource.setSegment(segment);
                return "success";
            } catch (Exception e) {
                Log.e(TAG, "is_set_segment: " + e.toString());
                return "failed";
            }
        }
        return null;
    }

    /**
     * Sends the stored request as the reward payload without clearing it; does nothing when no
     * request is pending.
     */
    public void sendAdReward() {
        try {
            if (m_request_data == null) {
                return;
            }
            notifyAdReward(m_request_data.toString());
        } catch (Exception e) {
            Log.e(TAG, "sendReward failed: " + e.toString());
        }
    }

    public void setDebug(boolean debug) {
        IronSource.setAdaptersDebug(debug);
    }

    public void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        IronSource.setLevelPlayInterstitialListener(listener);
    }

    public void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        IronSource.setLevelPlayRewardedVideoListener(listener);
    }

    /**
     * Runs from the setup task's completion while holding this instance's lock. On each setup the
     * rewarded and interstitial listeners are replaced through the setters, while the impression
     * listener is added only the first time.
     */
    public void setListeners() {
        Log.d(TAG, "setListeners");
        // Added once: the SDK keeps every listener added, so a new one each setup repeats impressions.
        if (m_impression_listener == null) {
            m_impression_listener = createImpressionDataListener();
            IronSource.addImpressionDataListener(m_impression_listener);
        }

        // Each ad unit gets its listener only when enabled, matching the units passed to init.
        if (rewardedVideoEnabled()) {
            Log.d(TAG, "enable rewarded video listener");
            setLevelPlayRewardedVideoListener(createRewardedVideoListener());
        }

        if (interstitialEnabled()) {
            Log.d(TAG, "enable interstitial listener");
            setLevelPlayInterstitialListener(createInterstitialListener());
            Log.d(TAG, "load interstitial/start");
            IronSource.loadInterstitial();
        }
    }

    /**
     * Starts SDK initialization asynchronously and returns true at once, before init has run;
     * readiness is seen later through isVideoAdReady. user_id is the data string of the
     * video_ad_setup action.
     */
    public boolean setup(final Activity this_activity, final String user_id) {
        Log.d(TAG, "setup");

        // A task that has not completed is cancelled so its completion cannot register listeners
        // or mark setup done; AsyncTask skips onPostExecute for a cancelled task.
        if (m_setup_task != null) {
            synchronized (this) {
                if (!m_setup_completed) {
                    try {
                        Log.e(TAG, "Cancel current setup task");
                        m_setup_task.cancel(true);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed cancel setup task " + e.toString());
                    }
                }
            }
        }

        synchronized (this) {
            // Reset before the new task starts, so readiness checks answer false until this task
            // completes.
            m_setup_completed = false;
        }

        m_setup_task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... params) {
                try {
                    Log.i(VideoAdPlatformExtensionBase.TAG, "async setup key:" + VideoAdPlatformExtensionBase.this.m_key + " user_id: " + user_id);

                    // The array grows by one entry per enabled unit: with both enabled it holds
                    // REWARDED_VIDEO then INTERSTITIAL, with neither it stays empty.
                    IronSource.AD_UNIT[] ad_units = new IronSource.AD_UNIT[0];

                    if (VideoAdPlatformExtensionBase.this.rewardedVideoEnabled()) {
                        ad_units = Arrays.copyOf(ad_units, ad_units.length + 1);
                        ad_units[ad_units.length - 1] = IronSource.AD_UNIT.REWARDED_VIDEO;
                    }

                    if (VideoAdPlatformExtensionBase.this.interstitialEnabled()) {
                        ad_units = Arrays.copyOf(ad_units, ad_units.length + 1);
                        ad_units[ad_units.length - 1] = IronSource.AD_UNIT.INTERSTITIAL;
                    }

                    IronSource.setUserId(user_id);
                    IronSource.init(this_activity, VideoAdPlatformExtensionBase.this.m_key, ad_units);
                    IronSourceAdQuality.getInstance().initialize(this_activity, VideoAdPlatformExtensionBase.this.m_key);

                    Log.i(VideoAdPlatformExtensionBase.TAG, "async setup finished");
                } catch (Exception e) {
                    Log.e(VideoAdPlatformExtensionBase.TAG, "setup failed: " + e.toString());
                }

                // Exceptions are only logged and true is returned regardless, so onPostExecute
                // still registers listeners and marks setup complete after a failed init.
                return true;
            }

            @Override
            public void onPostExecute(Boolean result) {
                Log.i(VideoAdPlatformExtensionBase.TAG, "async setup onPostExecute");
                synchronized (VideoAdPlatformExtensionBase.this) {
                    setListeners();
                    m_setup_completed = true;
                }
            }
        };
        m_setup_task.execute(new Void[0]);

        return true;
    }

    /**
     * Stores the request with adType "interstitial" and shows only if an interstitial is loaded.
     * Invalid JSON or no loaded ad returns false; the stored request stays set even when nothing
     * is shown.
     */
    public boolean showInterstitial(Activity activity, String request_data) {
        Log.d(TAG, "showInterstitial: " + request_data);
        try {
            m_request_data = new JSONObject(request_data);
            m_request_data.put("adType", "interstitial");

            String placement = m_request_data.optString("placement");
            if (placement.isEmpty()) {
            }

            if (IronSource.isInterstitialReady())
            {
                IronSource.showInterstitial();
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "showInterstitial failed: " + e.toString());
        }
        return false;
    }

    /**
     * Stores the request with adType "video" before checking readiness, so it stays pending even
     * when false is returned. An empty or missing placement becomes null, which skips the capping
     * check and is passed as null to showRewardedVideo.
     */
    public boolean showVideoAd(Activity activity, String request_data) {
        Log.d(TAG, "showVideoAd: " + request_data);
        try {
            m_request_data = new JSONObject(request_data);
            m_request_data.put("adType", "video");

            String placement = m_request_data.optString("placement");
            if (placement.isEmpty()) {
                placement = null;
            }
            if (!isVideoAdReady(placement)) {
                return false;
            }
            IronSource.showRewardedVideo(placement);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "showVideoAd failed: " + e.toString());
            return false;
        }
    }

    /**
     * Drops the pending request so no later reward or close sends a payload for it.
     */
    public void clearVideoAd() {
        m_request_data = null;
    }

    /**
     * Both units are enabled here; a subclass returning false leaves that unit out of init and
     * skips its listener.
     */
    public boolean interstitialEnabled() {
        return true;
    }

    public boolean rewardedVideoEnabled() {
        return true;
    }
}
