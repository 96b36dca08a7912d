/*
 * Queues analytics events per server endpoint and sends them in batches. Public track methods
 * check their input on the calling thread, then hand the work to a background task. Most payloads
 * first wait for the device's OpenUDID, whose callback goes through TrackerDispatcher back into
 * recordEvent, while profiles go to recordEvent directly. recordEvent normalizes the endpoint,
 * drops oversized events and appends to the shared events map under its lock. flushIfNeed then
 * sends everything once a list holds 20 events or MAX_TIME_TO_SENDING has passed on MRGS.timeUnix
 * since the last flush, and flush splits each list into size-limited chunks for the transfer
 * service.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Tracker {

    private static final String TAG = "MRGSTracker";

    /**
     * A list reaching this many events triggers an immediate flush from flushIfNeed.
     */
    private static final int MAX_SIZE_TO_SENDING = 20;
    /**
     * 60, compared in flushIfNeed against differences between MRGS.timeUnix values.
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(1);

    /**
     * 131070 bytes; it is both the per-event cap in canSendEvent and the per-chunk cap in
     * sendSafety.
     */
    private static final int MAX_EVENTS_BODY_BYTES_SIZE = 128 * 1024 - 2; // 128kb;

    public static final String AD_LOADED_EVENT_NAME = "mrgs_ad_loaded_revenue_event";
    public static final String AD_REVENUE_EVENT_NAME = "mrgs_ad_revenue_event";
    private static final String REC_SYS_EVENT_NAME = "mrgs_recsys_event";
    private static final String CUSTOM_EVENT_NAME = "mrgs_custom_endpoint";
    private static final String PARAM_EVENT_NAME = "eventName";
    private static final String PARAM_ENDPOINT_NAME = "mrgs_endpoint";

    private static final String DEFAULT_EVENT_ENDPOINT = "event/custom/";
    private static final String AF_DMA_EVENT  = "mrgs_dma_start";

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile Tracker instance;

    /**
     * Pending events keyed by normalized endpoint, guarded by this map's own monitor, which flush
     * and flushIfNeed also run under. Lists are cleared after sending but their keys stay.
     */
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    /**
     * Event name to endpoint, filled in the constructor and only read afterwards.
     */
    private final Map<String, String> endpointsMap = new HashMap<>();
    /**
     * Default parameters merged into custom events, guarded by its own monitor because
     * setDefaultEventParameters and background dispatches touch it from different threads.
     */
    private final Map<String, Object> extraParams = new HashMap<>();

    /**
     * Set while a flush is in progress; a flush that loses the compareAndSet returns at once
     * instead of waiting.
     */
    private final AtomicBoolean isFlushRunning = new AtomicBoolean(false);

    /**
     * MRGS.timeUnix at the last flush attempt, read and written only while the events lock is
     * held. Starting at 0, the first flushIfNeed check flushes whenever the clock reads 60 or
     * more.
     */
    private long lastSentTime = 0;

    /**
     * Lazily builds the shared instance; the second null check under the class lock stops two
     * threads that both passed the first check from each creating one.
     */
    @NonNull
    public static Tracker getInstance() {
        if(instance == null) {
            synchronized (Tracker.class) {
                if(instance == null) {
                    instance = new Tracker();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is public, so other instances can exist, each with its own queues and timer.
     * Names not listed here fall to getEndpoint's other branches.
     */
    public Tracker() {
        endpointsMap.put("mrgs_chat_message", "event/chat/add/");
        endpointsMap.put("mrgs_agreement_accepted", "event/agreementAcceptance/");
        endpointsMap.put(REC_SYS_EVENT_NAME, "event/recsys/ingame/");
        endpointsMap.put(AD_REVENUE_EVENT_NAME, "event/adRevenue/");
        endpointsMap.put(AD_LOADED_EVENT_NAME, "event/loadedAdRevenue/");
        endpointsMap.put("advertising_tracking_error", "event/stat/");
        endpointsMap.put("mrgs_sdk_self_diagnostic", "event/stat/");
        endpointsMap.put(AF_DMA_EVENT, "event/stat/");
    }

    /**
     * Listed names win first. For mrgs_custom_endpoint with params, the endpoint is the
     * mrgs_endpoint value if it is a String, otherwise null, which trackEvent treats as a skip.
     * With null params that name falls through to DEFAULT_EVENT_ENDPOINT like any unknown name.
     * The mrgs_endpoint entry stays in params and is sent in the body too.
     */
    @Nullable
    private String getEndpoint(@NonNull String eventName, @Nullable Map<String, Object> params) {
        if (endpointsMap.containsKey(eventName)) {
            return endpointsMap.get(eventName);
        } else if (eventName.equals(CUSTOM_EVENT_NAME) && params != null) {
            Object endpoint = params.get(PARAM_ENDPOINT_NAME);
            return (endpoint instanceof String) ? (String) endpoint : null;
        } else {
            return DEFAULT_EVENT_ENDPOINT;
        }
    }

    /**
     * Replaces the defaults rather than merging; clearing and refilling under the lock keeps a
     * concurrent dispatchCustomEvent from seeing a half-replaced map.
     */
    public void setDefaultEventParameters(@NonNull Map<String, Object> params) {
        MRGSLog.function();

        MRGSLog.d("Setup default event parameters: " + params);

        synchronized (extraParams) {
            extraParams.clear();
            extraParams.putAll(params);
        }
    }

    // Queues the event under its normalized endpoint and flushes when needed
    private void recordEvent(@NonNull String endpoint, @NonNull JSONObject data) {
        // Oversized or unserializable events are dropped here, before the lock is taken.
        if (canSendEvent(data)) {

            synchronized (events) {

                // Adds missing slashes so that, for example, event/custom/ and /event/custom/
                // share the key /event/custom/. An empty endpoint is kept as it is and becomes its
                // own key.
                if (!MRGSStringUtils.isEmpty(endpoint)) {
                    if (!endpoint.startsWith("/")) {
                        endpoint = "/" + endpoint;
                    }
                    if (!endpoint.endsWith("/")) {
                        endpoint = endpoint + "/";
                    }
                }

                List<JSONObject> dataList = events.get(endpoint);
                if (dataList == null) {
                    dataList = new ArrayList<>();
                    events.put(endpoint, dataList);
                }
                dataList.add(data);

                // Runs while the events lock is held, so the check and any flush see the list
                // including this event.
                flushIfNeed(dataList);
            }
        }
    }

    /**
     * Measures the UTF-8 size of the serialized event; above 131070 bytes, or if serialization
     * throws, the event is logged and rejected.
     */
    private boolean canSendEvent(@NonNull JSONObject data) {
        boolean canSend = true;
        try {
            int jsonEventBytesUTF8Size = data.toString().getBytes(Charset.forName("utf-8")).length;
            if (jsonEventBytesUTF8Size > MAX_EVENTS_BODY_BYTES_SIZE) {
                canSend = false;
                MRGSLog.vp(TAG + " trackEvent, couldn't send event, case event size over 128kb");
                MRGSLog.vp(TAG + " trackEvent, didn't send event: " + data);
            }
        } catch (Throwable t) {
            canSend = false;
            MRGSLog.vp(TAG + " trackEvent, couldn't send event, cause: " + t);
        }
        return canSend;
    }

    /**
     * Splits data into chunks whose estimated size stays within MAX_EVENTS_BODY_BYTES_SIZE and
     * sends each chunk as its own events call for the same endpoint.
     */
    private void sendSafety(@NonNull String endpoint, List<JSONObject> data) {
        int eventsSize = 0;
        ArrayList<List<JSONObject>> result = new ArrayList<>();
        List<JSONObject> resultInner = new ArrayList<>();
        result.add(resultInner);

        for (JSONObject event : data) {
            try {
                int jsonEventBytesUTF8Size = event.toString().getBytes(Charset.forName("utf-8")).length;
                // The estimate is event bytes plus one byte per event already in the chunk.
                // Example: a chunk holding one 70000-byte event meets a 61070-byte event, and 1 +
                // 70000 + 61070 = 131071 exceeds 131070, so the second event starts a new chunk.
                if (resultInner.size() + eventsSize + jsonEventBytesUTF8Size > MAX_EVENTS_BODY_BYTES_SIZE) {
                    //create new cause events size over 128 kb
                    eventsSize = jsonEventBytesUTF8Size;
                    // The new chunk's running size starts from the event that opened it.
                    resultInner = new ArrayList<>();
                    result.add(resultInner);
                } else {
                    eventsSize += jsonEventBytesUTF8Size;
                }
                resultInner.add(event);
            } catch (Throwable t) {
                // An event that fails to serialize here is left out of every chunk.
                MRGSLog.vp(TAG + " sendSafety, separate event by limit exception: " + t);
            }
        }

        for (List<JSONObject> list : result) {
            TransferManager.serviceApi()
                    .events(endpoint, list);
        }
    }

    /**
     * Sends every non-empty list and empties it. Before the service is initialized it does
     * nothing, so events keep queuing until a later flush.
     */
    public void flush() {
        MRGSLog.function();

        if (!MRGService.getInstance().isInitialized()) {
            return;
        }

        // Only one flush runs at a time; when recordEvent triggers a flush from inside the events
        // lock, this thread re-enters that lock.
        if (isFlushRunning.compareAndSet(false, true)) {
            synchronized (events) {
                // Stamped before sending, even when nothing is queued, so the time rule restarts
                // on every attempt.
                lastSentTime = MRGS.timeUnix();

                Collection<List<JSONObject>> values = events.values();
                // Checks for no endpoint keys at all; keys whose lists were emptied pass here and
                // are skipped in the loop.
                if (values.isEmpty()) {
                    isFlushRunning.set(false);
                    return;
                }

                for (Map.Entry<String, List<JSONObject>> entry : events.entrySet()) {
                    String endpoint = entry.getKey();
                    List<JSONObject> eventList = entry.getValue();
                    if (!eventList.isEmpty()) {
                        sendSafety(endpoint, eventList);
                        // Clearing in place keeps the list object that recordEvent will find again
                        // under the same key.
                        eventList.clear();
                    }
                }
            }
            isFlushRunning.set(false);
        }
    }

    public void flushIfNeed() {
        // The events lock is taken before the tracker's own, in the order recordEvent takes them.
        synchronized (events) {
            flushIfNeed(null);
        }
    }

    /**
     * The size rule comes first: a list reaching 20 flushes at once. Otherwise the time rule
     * flushes when at least 60 has passed; a last send at 1000 flushes at 1060 but not at 1059. A
     * null list, from the public overload, only checks time.
     */
    private synchronized void flushIfNeed(@Nullable List<JSONObject> data) {

        if (data != null && data.size() >= MAX_SIZE_TO_SENDING) {
            flush();
            return;
        }

        long currentTime = MRGS.timeUnix();
        if (currentTime >= lastSentTime + MAX_TIME_TO_SENDING) {
            flush();
        }
    }

    /**
     * Resolves the endpoint on the calling thread and builds the payload in the background. params
     * is copied first, so later puts or removals on the caller's map do not reach the task.
     */
    public void trackEvent(@NonNull String eventName, @Nullable Map<String, Object> params) {
        MRGSLog.d("MRGSTracker trackEvent: " + eventName);

        HashMap<String, Object> p = null;

        if (params != null) {
            p = new HashMap<>(params);
        }

        String endpoint = getEndpoint(eventName, p);
        if (MRGSStringUtils.isEmpty(endpoint)) {
            MRGSLog.d("Received custom endpoint event with no endpoint. Skipping.");
            return;
        }

        HashMap<String, Object> finalP = p;
        final Runnable r = () -> dispatchCustomEvent(endpoint, eventName, finalP);
        MRGSThreadUtil.invokeInBackground(r);
    }

    /**
     * The update time is stamped on the calling thread, so it records the call rather than the
     * moment the background task runs.
     */
    public void trackProfile(@NonNull MRGSTrackerProfile profile) {
        MRGSLog.d("MRGSTracker trackProfile: " + profile);

        Preconditions.checkNotNull(profile, "profile cannot be null");
        profile.setUpdateTime(MRGS.timeUnix());

        final Runnable r = () -> dispatchProfile(profile);

        MRGSThreadUtil.invokeInBackground(r);
    }

    /**
     * Needs a current user id from MRGSUsers, and without one the profile is dropped. The id and
     * update time are set on the calling thread.
     */
    public void trackUserProfile(@NonNull MRGSTrackerUserProfile profile) {
        MRGSLog.d("MRGSTracker trackUserProfile: " + profile);

        if (profile == null) {
            MRGSLog.d("MRGSTracker trackUserProfile, failed: profile cannot be null");
            return;
        }

        String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.d("MRGSTracker trackUserProfile, failed: user id wasn't set with MRGSUsers");
            return;
        }

        profile.setUserId(userId);
        profile.setUpdateTime(MRGS.timeUnix());

        final Runnable r = () -> dispatchUserProfile(profile);
        MRGSThreadUtil.invokeInBackground(r);
    }

    /**
     * Only the endpoint is checked here. The JSON is built in the background, where a
     * JSONException is logged and the event dropped.
     */
    public void trackEvent(@NonNull final MRGSTrackerEvent event) {
        MRGSLog.vp(TAG + " trackEvent: " + event);

        if (event == null) {
            MRGSLog.d(TAG + " trackEvent, failed: event cannot be null");
            return;
        }
        if (MRGSStringUtils.isEmpty(event.endpoint)) {
            MRGSLog.d(TAG + " trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }

        final Runnable r = () -> dispatchEvent(event);
        MRGSThreadUtil.invokeInBackground(r);
    }

    // Entry points for the background tasks and dispatchers
    public static void runDispatchEvent(Tracker tracker, MRGSTrackerEvent event) {
        tracker.dispatchEvent(event);
    }

    public static void runDispatchCustomEvent(Tracker tracker, String endpoint, String eventName, Map params) {
        tracker.dispatchCustomEvent(endpoint, eventName, params);
    }

    public static void runDispatchProfile(Tracker tracker, MRGSTrackerProfile profile) {
        tracker.dispatchProfile(profile);
    }

    public static void runDispatchUserProfile(Tracker tracker, MRGSTrackerUserProfile profile) {
        tracker.dispatchUserProfile(profile);
    }

    /**
     * recordTrackerEvent and recordEndpointEvent both end in recordEvent; TrackerDispatcher picks
     * between them by kind.
     */
    public static void recordTrackerEvent(Tracker tracker, String endpoint, JSONObject data) {
        tracker.recordEvent(endpoint, data);
    }

    public static void recordEndpointEvent(Tracker tracker, String endpoint, JSONObject data) {
        tracker.recordEvent(endpoint, data);
    }

    /**
     * Adds openUDID asynchronously; kind 0 makes the callback record the event under
     * event.endpoint.
     */
    private void dispatchEvent(MRGSTrackerEvent event) {
        try {
            String endpoint = event.endpoint;
            JSONObject data = event.toJson();
            MRGSDevice.getInstance()
                    .getOpenUDID(withOpenUDID(data, new TrackerDispatcher(this, endpoint, 0)));

        } catch (JSONException e) {
            MRGSLog.error(TAG + " trackEvent(MRGSTrackerEvent) failed, cause: " + e);
        }
    }

    /**
     * Profiles skip the OpenUDID step and are queued under /event/custom/profile/ after
     * normalization.
     */
    private void dispatchProfile(MRGSTrackerProfile profile) {
        try {
            recordEvent(DEFAULT_EVENT_ENDPOINT + "profile/", profile.toJson());
        } catch (JSONException e) {
            MRGSLog.error(TAG + " trackProfile(MRGSTrackerProfile) failed, cause: " + e);
        }
    }

    /**
     * Same endpoint as dispatchProfile, so both profile types share one queue.
     */
    private void dispatchUserProfile(MRGSTrackerUserProfile profile)
    {
        try {
            recordEvent(DEFAULT_EVENT_ENDPOINT + "profile/", profile.toJson());
        } catch (JSONException e) {
            MRGSLog.error(TAG + " trackUserProfile(MRGSTrackerUserProfile) failed, cause: " + e);
        }
    }

    /**
     * Builds the body in layers where later puts win: eventName only for the default endpoint,
     * then the defaults, then the caller's params. Example: defaults {level: 1} with params
     * {level: 5} send level 5.
     */
    private void dispatchCustomEvent(String endpoint, String eventName, Map<String, Object> params)
    {
        HashMap<String, Object> p = new HashMap<>();
        if (endpoint.equals(DEFAULT_EVENT_ENDPOINT)) {
            p.put(PARAM_EVENT_NAME, eventName);
        }

        synchronized (extraParams) {
            if(!extraParams.isEmpty()) {
                p.putAll(extraParams);
            }
        }
        if(params != null && !params.isEmpty()) {
            p.putAll(params);
        }

        JSONObject event = new JSONObject(p);

        MRGSDevice.getInstance()
                .getOpenUDID(withOpenUDID(event, new TrackerDispatcher(this, endpoint, 1)));
    }

    //region Revenue Events
    public void trackAdRevenue(@NonNull String monetizationNetwork, @NonNull String mediationNetwork,
                               @NonNull String currencyCode, double adRevenue, @Nullable Map<String, String> params) {
        // Rejects empty networks or currency on the calling thread. The background task reports to
        // the metrics dispatcher first, then queues the event under event/adRevenue/.
        if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }

        if (MRGSStringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }

        if (MRGSStringUtils.isEmpty(currencyCode)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }

        Runnable r = () -> {
            MRGSAppsflyerMetricsDispatcher.dispatchAdRevenue(monetizationNetwork, mediationNetwork, currencyCode, adRevenue, params);
            trackAdEvent(AD_REVENUE_EVENT_NAME, monetizationNetwork, mediationNetwork, currencyCode, adRevenue, params);
        };

        MRGSThreadUtil.invokeInBackground(r);
    }

    public void trackAdEvent(@NonNull String eventName,
                             @NonNull String monetizationNetwork,
                             @NonNull String mediationNetwork,
                             @NonNull String currencyCode,
                             double adRevenue,
                             @Nullable Map<String, String> params) {

        // The event name is looked up here. No params are passed, so unknown names fall back to
        // DEFAULT_EVENT_ENDPOINT. The checks below repeat trackAdRevenue's because this method is
        // public.
        String endpoint = getEndpoint(eventName, null);
        if (MRGSStringUtils.isEmpty(endpoint)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause no endpoint. Skipping.");
            return;
        }

        if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }

        if (MRGSStringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }

        if (MRGSStringUtils.isEmpty(currencyCode)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }

        // JSONObject.put(String, double) throws for NaN or infinite revenue, which lands in the
        // catch and drops the event.
        try {
            JSONObject data = new JSONObject();
            data.put("monetizationNetwork", monetizationNetwork);
            data.put("mediationNetwork", mediationNetwork);
            data.put("eventRevenueCurrency", currencyCode);
            data.put("eventRevenue", adRevenue);

            if(params != null && !params.isEmpty()) {
                // Copied so that removing known keys leaves the caller's map unchanged.
                Map<String, String> additionalParams =  new HashMap<>(params);

                // Known keys move to named fields, and putOpt skips absent ones. Whatever remains
                // is sent as one JSON string under customParams; for example, {ad_type: banner,
                // slot: top} gives adType banner and customParams {"slot":"top"} as text.
                data.putOpt("auctionId", additionalParams.remove("auction_id"));
                data.putOpt("adUnit", additionalParams.remove("ad_unit"));
                data.putOpt("adType", additionalParams.remove("ad_type"));
                data.putOpt("adUnitName", additionalParams.remove("ad_unit_name"));

                if(!additionalParams.isEmpty()) {
                    data.put("customParams", new JSONObject(additionalParams).toString());
                }
            }

            // kind 2 routes the callback to dispatchAdEvent.
            MRGSDevice.getInstance()
                    .getOpenUDID(withOpenUDID(data, new TrackerDispatcher(this, endpoint, 2)));
        } catch (JSONException ex) {
            MRGSLog.error(TAG + " trackAdRevenue failed failed, cause: " + ex);
        }
    }

    /**
     * Same as recordEvent; it is the callback target for ad events.
     */
    public static void dispatchAdEvent(Tracker tracker, String endpoint, JSONObject data) {
        tracker.recordEvent(endpoint, data);
    }

    /**
     * Adds the device's OpenUDID to the data under "openUDID", then hands the data on.
     */
    @NonNull
    public static MRGSDevice.CallbackOpenUDID withOpenUDID(@NonNull JSONObject data, @NonNull Consumer<JSONObject> next) {
        return openUDID -> {
            try {
                data.put("openUDID", openUDID);
            } catch (JSONException e) {
                MRGSLog.error(TAG + " couldn't add openUDID: " + e);
            }
            // The data object is changed in place and passed on even if adding openUDID failed.
            next.accept(data);
        };
    }
    //endregion
}
