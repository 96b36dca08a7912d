/*
 * Stand-in for the ironSource ad SDK's static API (the LevelPlay listeners era, before 8.5). It is a
 * plain ad service: init() keeps the app key and starts a session in which it loads ads from its
 * own data (AdCatalog) and shows them. Every listener call is posted to the main looper, never made
 * inside the caller's call, in the order a served ad gives them on a device:
 *  - rewarded video: onAdAvailable once loaded; a show gives onAdOpened, the impression,
 *    onAdUnavailable, onAdRewarded, onAdClosed, then the next ad loads (onAdAvailable);
 *  - interstitial: loadInterstitial gives onAdReady; a show gives onAdOpened, the impression,
 *    onAdShowSucceeded, onAdClosed (the app loads the next one).
 * A show fails (onAdShowFailed) before init, for a unit not initialized, an unknown or capped
 * placement, or when no ad is loaded. Nobody taps the ads, so onAdClicked is never called.
 * What the app sets (user id, consent, metadata, segment, adapters debug) is kept in memory for the
 * process and can be read back with the plain getters at the end.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class IronSource {
    private static final String TAG = "IronSource";

    public enum AD_UNIT {
        REWARDED_VIDEO,
        INTERSTITIAL
    }

    private static final int ERROR_NOT_INITIALIZED = 1;
    private static final int ERROR_NO_AD = 2;
    private static final int ERROR_UNKNOWN_PLACEMENT = 3;
    private static final int ERROR_PLACEMENT_CAPPED = 4;

    private static final Object s_lock = new Object();

    // What the app gave.
    private static String s_app_key;
    private static String s_user_id;
    private static Boolean s_consent;
    private static final Map<String, String> s_meta_data = new LinkedHashMap<>();
    private static IronSourceSegment s_segment;
    private static boolean s_adapters_debug = false;
    private static boolean s_paused = false;
    private static LevelPlayRewardedVideoListener s_rv_listener;
    private static LevelPlayInterstitialListener s_is_listener;
    private static final List<ImpressionDataListener> s_impression_listeners = new ArrayList<>();

    // The session started by init.
    private static boolean s_initialized = false;
    private static final Set<AD_UNIT> s_units = EnumSet.noneOf(AD_UNIT.class);
    private static String s_country = "";
    private static int s_loads = 0;
    private static final Map<String, Integer> s_shows = new HashMap<>();
    private static AdInfo s_rv_ad;
    private static boolean s_rv_reported = false;
    private static AdInfo s_is_ad;

    private IronSource() {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void setUserId(String userId) {
        synchronized (s_lock) {
            s_user_id = userId;
        }
    }

    /**
     * Starts a session for the given units: show counts start again from 0, and a rewarded video
     * starts loading. May be called from any thread. No app key means no session.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        if (activity == null || appKey == null || appKey.isEmpty()) {
            Log.e(TAG, "init: no activity or app key");
            return;
        }
        String country = activity.getResources().getConfiguration().getLocales().get(0).getCountry();
        boolean rewarded;
        String user_id;
        synchronized (s_lock) {
            s_app_key = appKey;
            s_initialized = true;
            s_units.clear();
            if (adUnits != null) {
                s_units.addAll(Arrays.asList(adUnits));
            }
            s_country = country;
            s_loads = 0;
            s_shows.clear();
            s_rv_ad = null;
            s_rv_reported = false;
            s_is_ad = null;
            rewarded = s_units.contains(AD_UNIT.REWARDED_VIDEO);
            user_id = s_user_id;
        }
        Log.i(TAG, "init: key " + appKey + ", user " + user_id + ", units " + Arrays.toString(adUnits));
        if (rewarded) {
            post(new Runnable() {
                @Override
                public void run() {
                    loadRewardedVideo();
                }
            });
        }
    }

    public static void onPause(Activity activity) {
        synchronized (s_lock) {
            s_paused = true;
        }
    }

    public static void onResume(Activity activity) {
        synchronized (s_lock) {
            s_paused = false;
        }
    }

    public static void setConsent(boolean consent) {
        synchronized (s_lock) {
            s_consent = consent;
        }
    }

    public static void setMetaData(String key, String value) {
        synchronized (s_lock) {
            s_meta_data.put(key, value);
        }
    }

    public static void setSegment(IronSourceSegment segment) {
        synchronized (s_lock) {
            s_segment = segment;
        }
    }

    public static void setAdaptersDebug(boolean enabled) {
        synchronized (s_lock) {
            s_adapters_debug = enabled;
        }
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        synchronized (s_lock) {
            if (listener != null && !s_impression_listeners.contains(listener)) {
                s_impression_listeners.add(listener);
            }
        }
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        synchronized (s_lock) {
            s_is_listener = listener;
        }
    }

    /** A rewarded video that loaded while no listener was set is reported to the new listener. */
    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        synchronized (s_lock) {
            s_rv_listener = listener;
        }
        post(new Runnable() {
            @Override
            public void run() {
                reportRewardedVideoAvailable();
            }
        });
    }

    // ---- rewarded video ----

    public static boolean isRewardedVideoAvailable() {
        synchronized (s_lock) {
            return s_initialized && s_rv_ad != null;
        }
    }

    /** True when the placement has had as many shows this session as its cap allows. */
    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        synchronized (s_lock) {
            return isCapped(AdCatalog.findPlacement(AdCatalog.UNIT_REWARDED_VIDEO, placementName));
        }
    }

    /** Shows the loaded rewarded video for the placement (null or empty: the default one). */
    public static void showRewardedVideo(String placementName) {
        String name = (placementName == null || placementName.isEmpty()) ? AdCatalog.DEFAULT_REWARDED_PLACEMENT : placementName;
        final AdInfo ad;
        final AdCatalog.PlacementData data;
        final boolean was_reported;
        synchronized (s_lock) {
            data = AdCatalog.findPlacement(AdCatalog.UNIT_REWARDED_VIDEO, name);
            final IronSourceError error = showError(AD_UNIT.REWARDED_VIDEO, name, data, s_rv_ad);
            if (error != null) {
                Log.e(TAG, "showRewardedVideo: " + error);
                post(() -> toRewardedListener(l -> l.onAdShowFailed(error, null)));
                return;
            }
            ad = s_rv_ad;
            was_reported = s_rv_reported;
            s_rv_ad = null;
            s_rv_reported = false;
            countShow(data);
        }
        final Placement placement = new Placement(data.name, data.rewardName, data.rewardAmount);
        post(() -> toRewardedListener(l -> l.onAdOpened(ad)));
        postImpression(ad, data.name);
        if (was_reported) {
            post(() -> toRewardedListener(l -> l.onAdUnavailable()));
        }
        post(() -> toRewardedListener(l -> l.onAdRewarded(placement, ad)));
        post(() -> {
            toRewardedListener(l -> l.onAdClosed(ad));
            loadRewardedVideo();
        });
    }

    /** On the main looper: makes the call on the rewarded video listener set now, if any. */
    private static void toRewardedListener(Consumer<LevelPlayRewardedVideoListener> call) {
        LevelPlayRewardedVideoListener l;
        synchronized (s_lock) {
            l = s_rv_listener;
        }
        if (l != null) {
            call.accept(l);
        }
    }

    /** On the main looper: loads the next rewarded video if the session has none. */
    private static void loadRewardedVideo() {
        synchronized (s_lock) {
            if (!s_initialized || !s_units.contains(AD_UNIT.REWARDED_VIDEO) || s_rv_ad != null) {
                return;
            }
            s_rv_ad = nextAd(AdCatalog.UNIT_REWARDED_VIDEO);
            s_rv_reported = false;
        }
        reportRewardedVideoAvailable();
    }

    /** On the main looper: tells the listener, once, about the loaded rewarded video. */
    private static void reportRewardedVideoAvailable() {
        LevelPlayRewardedVideoListener l;
        AdInfo ad;
        synchronized (s_lock) {
            l = s_rv_listener;
            ad = s_rv_ad;
            if (l == null || ad == null || s_rv_reported) {
                return;
            }
            s_rv_reported = true;
        }
        l.onAdAvailable(ad);
    }

    // ---- interstitial ----

    public static void loadInterstitial() {
        final boolean can_load;
        synchronized (s_lock) {
            can_load = s_initialized && s_units.contains(AD_UNIT.INTERSTITIAL);
        }
        post(new Runnable() {
            @Override
            public void run() {
                AdInfo ad = null;
                LevelPlayInterstitialListener l;
                synchronized (s_lock) {
                    if (can_load && s_initialized) {
                        if (s_is_ad == null) {
                            s_is_ad = nextAd(AdCatalog.UNIT_INTERSTITIAL);
                        }
                        ad = s_is_ad;
                    }
                    l = s_is_listener;
                }
                if (l == null) {
                    return;
                }
                if (ad != null) {
                    l.onAdReady(ad);
                } else {
                    l.onAdLoadFailed(new IronSourceError(ERROR_NOT_INITIALIZED, "interstitial not initialized"));
                }
            }
        });
    }

    public static boolean isInterstitialReady() {
        synchronized (s_lock) {
            return s_initialized && s_is_ad != null;
        }
    }

    /** Shows the loaded interstitial for the default placement. */
    public static void showInterstitial() {
        final AdInfo ad;
        final AdCatalog.PlacementData data;
        synchronized (s_lock) {
            data = AdCatalog.findPlacement(AdCatalog.UNIT_INTERSTITIAL, AdCatalog.DEFAULT_INTERSTITIAL_PLACEMENT);
            final IronSourceError error = showError(AD_UNIT.INTERSTITIAL, AdCatalog.DEFAULT_INTERSTITIAL_PLACEMENT, data, s_is_ad);
            if (error != null) {
                Log.e(TAG, "showInterstitial: " + error);
                post(() -> toInterstitialListener(l -> l.onAdShowFailed(error, null)));
                return;
            }
            ad = s_is_ad;
            s_is_ad = null;
            countShow(data);
        }
        post(() -> toInterstitialListener(l -> l.onAdOpened(ad)));
        postImpression(ad, data.name);
        post(() -> toInterstitialListener(l -> l.onAdShowSucceeded(ad)));
        post(() -> toInterstitialListener(l -> l.onAdClosed(ad)));
    }

    /** On the main looper: makes the call on the interstitial listener set now, if any. */
    private static void toInterstitialListener(Consumer<LevelPlayInterstitialListener> call) {
        LevelPlayInterstitialListener l;
        synchronized (s_lock) {
            l = s_is_listener;
        }
        if (l != null) {
            call.accept(l);
        }
    }

    // ---- shared (callers hold s_lock) ----

    private static IronSourceError showError(AD_UNIT unit, String name, AdCatalog.PlacementData data, AdInfo loaded) {
        if (!s_initialized || !s_units.contains(unit)) {
            return new IronSourceError(ERROR_NOT_INITIALIZED, unit + " not initialized");
        }
        if (data == null) {
            return new IronSourceError(ERROR_UNKNOWN_PLACEMENT, "unknown placement " + name);
        }
        if (isCapped(data)) {
            return new IronSourceError(ERROR_PLACEMENT_CAPPED, "placement " + name + " is capped");
        }
        if (loaded == null) {
            return new IronSourceError(ERROR_NO_AD, "no ad to show");
        }
        return null;
    }

    private static boolean isCapped(AdCatalog.PlacementData data) {
        if (data == null || data.cap <= 0) {
            return false;
        }
        Integer shows = s_shows.get(data.unit + "/" + data.name);
        return shows != null && shows >= data.cap;
    }

    private static void countShow(AdCatalog.PlacementData data) {
        String key = data.unit + "/" + data.name;
        Integer shows = s_shows.get(key);
        s_shows.put(key, shows == null ? 1 : shows + 1);
    }

    private static AdInfo nextAd(String unit) {
        AdCatalog.ServedAd served = AdCatalog.adForLoad(s_loads++);
        String segment_name = (s_segment != null && s_segment.getSegmentName() != null) ? s_segment.getSegmentName() : "";
        String cpm = Base64.encodeToString(String.valueOf(served.revenue * 1000).getBytes(), Base64.NO_WRAP);
        return new AdInfo(unit, served.network, served.instanceName, served.instanceId, served.revenue,
                s_country, served.ab, segment_name, cpm);
    }

    private static void postImpression(final AdInfo ad, final String placementName) {
        post(new Runnable() {
            @Override
            public void run() {
                List<ImpressionDataListener> listeners;
                synchronized (s_lock) {
                    listeners = new ArrayList<>(s_impression_listeners);
                }
                ImpressionData data = new ImpressionData(ad.getAdUnit(), ad.getAdNetwork(), ad.getInstanceName(),
                        placementName, ad.getRevenue());
                for (ImpressionDataListener l : listeners) {
                    l.onImpressionSuccess(data);
                }
            }
        });
    }

    // ---- what the app gave, for runs and tests ----

    public static String getUserId() {
        synchronized (s_lock) {
            return s_user_id;
        }
    }

    /** Null until setConsent is called. */
    public static Boolean getConsent() {
        synchronized (s_lock) {
            return s_consent;
        }
    }

    /** A copy of the metadata set so far, in the order it was set. */
    public static Map<String, String> getMetaData() {
        synchronized (s_lock) {
            return new LinkedHashMap<>(s_meta_data);
        }
    }

    public static IronSourceSegment getSegment() {
        synchronized (s_lock) {
            return s_segment;
        }
    }

    public static boolean getAdaptersDebug() {
        synchronized (s_lock) {
            return s_adapters_debug;
        }
    }
}
