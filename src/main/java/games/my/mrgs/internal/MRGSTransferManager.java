/*
 * Queues analytics requests, adds device and app parameters to them, batches metrics into one
 * request, and keeps the queue on disk across restarts. Callers enqueue maps through
 * addToSendingBuffer. Metrics collect in _metrics and are merged into one multimetric request when
 * five are pending, on pause, or on a timed merge. Other requests go to a device-id lookup and are
 * completed by fillSendingParamsBody before they land in _sendingBuffer. run starts one background
 * thread running TransferLoop. sendData moves the whole buffer into runningRequests and passes
 * each item to requestRestClient. onPause and onResume control background sending, and saving
 * writes the queue to sendBuf.buf, which openSendingBuffer reads back.
 */
package games.my.mrgs.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MRGSTransferManager {
    /**
     * Pending requests, each an envelope map with "status" and "params"; every access synchronizes
     * on this list itself.
     */
    static final List<MRGSMap> _sendingBuffer = new ArrayList<>();
    /**
     * Requests taken out of _sendingBuffer for sending; they stay here while being sent, so a save
     * made during sending still writes them.
     */
    static final LinkedBlockingQueue<MRGSMap> runningRequests = new LinkedBlockingQueue<>();
    private static final int HANDLER_TYPE_WILL_SEND_DATA = 1000;
    private static final int FIRST_SEND_TIME_S = 5;
    static final int SEND_INTERVAL_S = 5;
    /**
     * While paused, tryToSendData keeps sending for this many seconds after onPause.
     */
    private static final int BACKGROUND_SENDING_TIME_S = 15;
    private static final String J_REQUEST_UNIQUE_ID = "requestUniqueId";
    private static final String J_PREVIOUS_REQUEST_IDENTIFIER = "previousRequestIdentifier";
    private static final String J_PREVIOUS_REQUEST_FAIL_REASON = "previousRequestFailReason";
    /**
     * Reaching this many pending metrics forces a merge.
     */
    private final static int METRICS_SIZE = 5;
    /**
     * tryToMergeMetrics merges at most once per this many seconds, which is five minutes.
     */
    private final static int METRICS_MERGE_SECONDS = 5 * 60;
    /**
     * When the buffer is empty and nothing has been sent for longer than this, an "online" ping is
     * queued.
     */
    private static final int ONLINE_PERIOD_S = 180;
    /**
     * mergeMetrics replaces this whole list; adding and replacing both hold the class lock.
     */
    private static List<MRGSMap> _metrics = new ArrayList<>();
    /**
     * lock and sendNowCondition stay null until run, and signalSendNowLocked does nothing before
     * then.
     */
    static ReentrantLock lock;
    static Condition sendNowCondition;
    static MRGSTransferManagerDelegate _delegate;
    static MRGSLogSender logSender;
    private static Handler _handler = null;
    /**
     * Loaded from user defaults in run and set by the main-looper handler once the referrer check
     * succeeds; it is volatile because other threads read it.
     */
    private static volatile boolean _isReferChecked;
    private static volatile boolean _isPause;
    private static long _pauseStartTimestamp;
    private static Thread thread;
    private static int _metricsLastMergeTime;
    /**
     * Stays zero until the first batch is dispatched, so no "online" ping fires before then.
     */
    private static long _lastSendTime = 0;

    public static void signalSendNow() {
        signalSendNowLocked();
    }

    public static void addToSendingBuffer(MRGSRequest object) {
        addToSendingBuffer(object.build());
    }

    /**
     * toFront inserts at index 0, ahead of everything already queued, which is how SEND_NOW
     * requests jump the queue.
     */
    public static void addToSendingBufferReadyObject(MRGSMap object, boolean toFront) {
        synchronized (_sendingBuffer) {
            if (toFront) {
                _sendingBuffer.add(0, object);
            } else {
                _sendingBuffer.add(object);
            }

            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    public static void saveSendingBufferAsync() {
        saveSendingBufferSafely();
    }

    /**
     * Needs _handler, which run creates through initHandler; the check itself runs on the main
     * looper, not on the caller's thread.
     */
    private static void checkReferer() {
        if (!_isReferChecked) {
            Message handlerMsg = new Message();
            handlerMsg.arg1 = HANDLER_TYPE_WILL_SEND_DATA;
            _handler.sendMessage(handlerMsg);
        }
    }

    public static void clearSendingBuffer() {
        synchronized (_sendingBuffer) {
            _sendingBuffer.clear();
        }
    }

    public static void setUserId(MRGSMap sendObject, String p_userId) {
        putUserId(sendObject, p_userId);
    }

    public static void fillSendingParams(MRGSMap sendObject, String p_openUDID) {
        fillSendingParamsBody(sendObject, p_openUDID);
    }

    private static boolean enoughMetricsToSend() {
        // Example: with four metrics pending this is false; the fifth makes it true and
        // addToSendingBuffer merges all five.
        return null != _metrics && _metrics.size() >= METRICS_SIZE;
    }

    @NonNull
    static String generateUniqueRequestIdentifier() {
        // The generated id is followed directly by the millisecond timestamp, with no separator.
        return MRGS.generateUniqueId() + System.currentTimeMillis();
    }

    static String getHash(String method, String aStringOfData, String aStringOfDataPost) {
        // LogToServer requests skip this debug output; the signature below is the MD5 of the GET
        // string, the POST string and the app secret joined by '&'.
        if (!method.equals("LogToServer")) {
            MRGSLog.d("GETString = " + aStringOfData);
            MRGSLog.d("--------------------------");

            MRGSLog.d("POSTString = " + aStringOfDataPost);

            // the app secret is masked so that it never reaches the log
            MRGSLog.d("getHashString = " + String.format("%s&%s&%s", aStringOfData, aStringOfDataPost, "***"));
        }

        return MRGS.md5(String.format("%s&%s&%s",
                aStringOfData,
                aStringOfDataPost,
                MRGSApplication.getInstance().getAppSecret()));
    }

    public static ArrayList<MRGSMap> getItemsFromSendingBuffer() {
        synchronized (_sendingBuffer) {
            // Returns a copy, so callers can iterate without holding the buffer lock.
            return new ArrayList<>(_sendingBuffer);
        }
    }

    static void handleLoadData(String p_loadData, MRGSMap p_object) {
        // A null or empty response counts as a failure; only a non-empty body reaches the
        // delegate's success path and the log sender, and run must have set _delegate before this.
        if (p_loadData != null && p_loadData.length() != 0) {
            _delegate.uploadFinished(p_loadData, p_object);

            if (null != logSender) {
                logSender.onRequestSuccess(p_loadData, p_object);
            }
        } else {
            _delegate.uploadFailed(null, "Load Data is null", p_object);
        }
    }

    private static void initHandler() {
        // Runs on the main looper; the flag is set only when checkReferrer returns true, so a
        // failed check is tried again on the next checkReferer call.
        _handler = new Handler(Looper.getMainLooper(), message -> {
            if (message.arg1 == HANDLER_TYPE_WILL_SEND_DATA) {
                if (((MRGServiceImpl) MRGService.getInstance()).checkReferrer()) {
                    _isReferChecked = true;
                }
                return true;
            }
            return false;
        });
    }

    private static void internalAddToSendingBuffer(MRGSMap p_object) {
        // The request is not added directly; it goes to the device-id lookup wrapped in a
        // MapUdidCallback.
        MRGSDevice.getInstance().getOpenUDID(new MapUdidCallback(p_object));
    }

    private static boolean isMetric(MRGSMap object) {
        MRGSMap GET = (MRGSMap) object.get("GET");
        if (null != GET) {
            String action = (String) GET.get("action");
            // A request counts as a metric only when its GET map has action "addMetric"; a request
            // with no GET is never a metric.
            return null != action && action.equals("addMetric");
        }

        return false;
    }

    private static void putUserId(MRGSMap sendObject, String p_userId) {
        sendObject.put("userId", p_userId);
    }

    private static void fillSendingParamsBody(MRGSMap p_object, String p_openUDID) {
        // The caller's map becomes the "params" of a new envelope whose status starts at 1.
        MRGSMap convertedObject = new MRGSMap();
        convertedObject.put("status", 1);

        MRGSMap GETParams = (MRGSMap) p_object.get("GET");
        // POST falls back to a new map, but GET must already be present, because the GETParams.put
        // calls below need it.
        MRGSMap POSTParams = (MRGSMap) p_object.get("POST", new MRGSMap());

        boolean sendNow = false;
        Object sendNowValue = p_object.getFromPath("SENDING_PARAMS", "SEND_NOW");
        if (null != sendNowValue) {
            // SEND_NOW must be a Boolean when present; when it is missing, the request is appended
            // at the back.
            sendNow = (Boolean) sendNowValue;
        }

        Optional<String> gdprHash = MRGSIDCache.getGDPRHash();
        if (gdprHash.isPresent()) {
            GETParams.put("gdprHash", gdprHash.get());
        }
        GETParams.put("sessionId", ((MRGSApplicationImpl) MRGSApplication.getInstance()).getSessionId());

        POSTParams.put("openUDID", p_openUDID);

        if (DeviceUtils.hasAndroidId()) {
            POSTParams.put("udid", DeviceUtils.getAndroidId());
        }

        GETParams.put("deviceName", MRGSDevice.getInstance().getName());
        POSTParams.put("localizedModel", MRGSDevice.getInstance().getModel());

        GETParams.put("platform", MRGSDevice.getInstance().getPlatform());

        GETParams.put("currentTime", MRGS.timeUnix());
        GETParams.put("libVersion", "6.17.2:11407");
        GETParams.put("protocol", "5.0");
        GETParams.put("appId", MRGSApplication.getInstance().getAppId());

        if (DeviceUtils.hasAdvertisingId()) {
            POSTParams.put("idfa", DeviceUtils.getAdvertisingId());
        }

        if (DeviceUtils.hasVendorId()) {
            POSTParams.put("idfv", DeviceUtils.getVendorId());
        }

        GETParams.put("appVersion", MRGSApplication.getInstance().getApplicationVersion());
        GETParams.put("appBuild", MRGSApplication.getInstance().getApplicationBuild());
        GETParams.put("systemVersion", MRGSDevice.getInstance().getSystemVersion());
        GETParams.put("country", MRGSDevice.getInstance().getCountry());
        GETParams.put("language", MRGSDevice.getInstance().getLanguage());

        // A userId already in POST is kept; otherwise the current user's id is added if there is
        // one.
        if (POSTParams.objectForKey("userId") == null) {
            MRGSUsers.getInstance().getCurrentUserIdOptional().ifPresent(new MapUdidCallback(POSTParams));
        }

        String afid = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
        if (MRGSStringUtils.isNotEmpty(afid)) {
            POSTParams.put("appsflyerId", afid);
        }

        POSTParams.put("memoryMax", MRGSDevice.getInstance().getHwMemoryMax());
        POSTParams.put("memoryUse", MRGSDevice.getInstance().getHwMemoryUse());

        if (DeviceUtils.isTestDevice()) {
            POSTParams.put("testDevice", 1);
        }

        POSTParams.put("reachability", MRGSDevice.getInstance().getReachability());
        // Each request gets a new unique id, and both previous-request fields are sent empty.
        POSTParams.put(J_REQUEST_UNIQUE_ID, generateUniqueRequestIdentifier());
        POSTParams.put(J_PREVIOUS_REQUEST_IDENTIFIER, "");
        POSTParams.put(J_PREVIOUS_REQUEST_FAIL_REASON, "");

        String source = MRGS.getUserDefaults("MRGSUtmSource", "");
        // Tracking is attached only when a non-empty utm source was stored.
        if (source.length() > 0) {
            POSTParams.put("tracking", new MRGSMap("utm_source", source));
        }

        p_object.put("POST", POSTParams);
        p_object.put("GET", GETParams);

        convertedObject.put("params", p_object);

        // SEND_NOW requests go to the front and then wake the sender from a background task.
        addToSendingBufferReadyObject(convertedObject, sendNow);

        if (sendNow) {
            sendNow();
        }
    }

    private static void saveSendingBufferSafely() {
        try {
            saveSendingBufferSync();
        } catch (Throwable t) {
            // Any failure, including I/O errors, is logged and swallowed, so callers never see it.
            Log.e("MRGService", t.getMessage(), t);
        }
    }

    private static void signalSendNowLocked() {
        // Condition.signal requires the lock to be held, so the lock is taken around it; one
        // waiting thread is woken.
        if ((lock != null) && (sendNowCondition != null)) {
            lock.lock();
            sendNowCondition.signal();
            lock.unlock();
        }
    }

    private static synchronized MRGSMap mergeMetrics() {
        // After the swap, metrics saved from this point go to the next batch, and synchronized
        // stops saveMetric from adding to the old list in the middle of a merge.
        List<MRGSMap> metricsCopy = _metrics;
        _metrics = new ArrayList<>();

        MRGSMap object = new MRGSMap();

        // Example: three pending metrics give one request with GET {action: addMetric,
        // multimetrics: 1} and a POST "metrics" list of their three GET maps without "action";
        // with no metrics the result is an empty map, which callers skip by checking its size.
        if (metricsCopy.size() > 0) { // For case 'only one metric' we have to wrap it to 'multimetrics' array
            MRGSMap POST = new MRGSMap();
            MRGSList metricsArray = new MRGSList();

            for (MRGSMap metric : metricsCopy) {
                if (null != metric) {
                    MRGSMap metricDic = (MRGSMap) metric.get("GET");
                    if (null != metricDic) {
                        metricDic.remove("action");
                        metricsArray.add(metricDic);
                    }
                }
            }

            POST.addObject("metrics", metricsArray);

            MRGSMap MultiMetricsGET = new MRGSMap();
            MultiMetricsGET.put("action", "addMetric");
            MultiMetricsGET.put("multimetrics", 1);

            object.put("GET", MultiMetricsGET);
            object.put("POST", POST);
        }
        return object;
    }

    public static void onPause() {
        _isPause = true;
        // This timestamp starts the background sending window that tryToSendData checks.
        _pauseStartTimestamp = MRGS.timeUnix();

        MRGSMap metrics = mergeMetrics();
        if (null != metrics && metrics.size() > 0) {
            internalAddToSendingBuffer(metrics);
        }

        // Saving runs on a background thread, so onPause returns before the file is written.
        saveSendingBuffer();
    }

    public static void openSendingBuffer() {
        // Reads the file that saveSendingBufferSync writes and reverses its encoding with the same
        // key.
        byte[] bytes = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "sendBuf.buf");

        if (bytes != null) {
            byte[] data = MRGS.decode(bytes, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

            if (data != null) {
                List<MRGSMap> array = null;
                ObjectInputStream objectInputStream;

                try {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
                    objectInputStream = new ObjectInputStream(byteArrayInputStream);
                    //noinspection unchecked
                    array = (List<MRGSMap>) objectInputStream.readObject();
                } catch (Exception e) {
                    // A corrupt or unreadable file is logged and leaves the buffer unchanged.
                    Log.e("MRGService", e.getMessage(), e);
                }

                if (array != null) {
                    synchronized (_sendingBuffer) {
                        // Restored requests go ahead of anything queued since start-up.
                        _sendingBuffer.addAll(0, array); // add to start of current queue
                    }
                }
            }
        }
    }

    private static void requestRestClient(MRGSMap p_restRequest, RequestCallback p_callback) {
        // Works on a copy, so the status writes below stay off the queued map, while the failure
        // callbacks still get the original.
        MRGSMap request = (MRGSMap) p_restRequest.clone();

        Object status = request.get("status");
        // status must be present and numeric; a missing value throws at toString.
        String statusStr = status.toString();
        int status_request = Integer.parseInt(statusStr);
        if (status_request > 1) {
            MRGSLog.d("status > 1");
        }

        MRGSMap params = (MRGSMap) request.get("params");

        // p_callback must be a RequestFailureCallback, the type sendData passes, because both
        // failure paths cast to it.
        if (params == null) {
            request.put("status", 3);
            ((RequestFailureCallback) p_callback).onFailure(p_restRequest, new MRGSTransferException("Send object hasn't params"));

            return;
        }

        MRGSMap GETData = (MRGSMap) params.get("GET");
        if (GETData == null) {
            request.put("status", 3);
            ((RequestFailureCallback) p_callback).onFailure(p_restRequest, new MRGSTransferException("Send object hasn't in params GET"));

            return;
        }

        DeviceIdRequestHandler requestHandler = new DeviceIdRequestHandler(params, p_restRequest, p_callback);

        // When GET has no openUDID, the device id is fetched here, blocking the calling thread;
        // otherwise null is passed.
        if (GETData.valueForKey("openUDID") == null) {
            requestHandler.result(DeviceUtils.getDeviceIdBlocking());
        } else {
            requestHandler.result(null);
        }
    }

    /**
     * Each call replaces the delegate and the log sender, but the thread, handler, lock and
     * condition are created on the first call only.
     */
    public static synchronized void run(@Nullable MRGSLogger logger, @NonNull MRGSTransferManagerDelegate delegate) {
        _delegate = delegate;
        logSender = new MRGSLogSender(logger);
        _isReferChecked = MRGS.getUserDefaults("MRGSIsRefferChecked", false);

        // Test devices always repeat the referrer check.
        if (MRGService.getInstance().isTestDevice()) {
            _isReferChecked = false;
        }

        if (thread == null) {
            initHandler();

            // TransferLoop restores the queue saved in sendBuf.buf before its first send.
            Runnable runnable = new TransferLoop();

            thread = new Thread(runnable, "MRGSTransferManagerThread");

            // The lock and condition are created before thread.start, so the loop finds them set
            // from its first pass.
            lock = new ReentrantLock();
            sendNowCondition = lock.newCondition();

            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

            if (MRGService.getInstance().isCrashReportEnabled()) {
                MRGSCrashReports.subscribe(thread);
            }
        }
    }

    private static synchronized void saveMetric(MRGSMap responseObject) {
        _metrics.add(responseObject);
    }

    private static void saveSendingBuffer() {
        MRGSThreadUtil.invokeInBackground(MRGSTransferManager::saveSendingBufferSafely);
    }

    public static void saveSendingBufferSync() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

        synchronized (_sendingBuffer) {
            // In-flight requests are written first and pending ones after, so on reload they keep
            // that order.
            List<MRGSMap> saveBuffer = new ArrayList<>(_sendingBuffer.size() + runningRequests.size());
            saveBuffer.addAll(runningRequests);
            saveBuffer.addAll(_sendingBuffer);

            List<MRGSMap> filteredBuffer = new ArrayList<>(saveBuffer.size());

            for (MRGSMap request : saveBuffer) {
                MRGSMap params = (MRGSMap) request.get("params");
                if (params != null) {
                    MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
                    // Requests marked NOT_STORE are left out of the file, so they do not survive a
                    // restart.
                    if (sendingParams != null && sendingParams.containsKey("NOT_STORE")) {
                        continue;
                    }
                }

                filteredBuffer.add(request);
            }

            objectOutputStream.writeObject(filteredBuffer);
        }

        byte[] encodedData = MRGS.encode(byteArrayOutputStream.toByteArray(), MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
        MRGSFileManager.writeFile(encodedData, MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
    }

    static void sendData() {
        ((MRGSApplicationImpl) MRGSApplication.getInstance()).dateChange();

        boolean isEmptySendingBuffer;

        synchronized (_sendingBuffer) {
            isEmptySendingBuffer = _sendingBuffer.isEmpty();

            // Example: the buffer is empty, the last send was at 1000 and now is 1181; 181 is more
            // than 180, so an "online" request is queued and sending goes ahead.
            if (isEmptySendingBuffer) {
                if (_lastSendTime > 0) {
                    long time = MRGS.timeUnix();

                    if (time - _lastSendTime > ONLINE_PERIOD_S) {
                        MRGSMap map = new MRGSMap();
                        MRGSMap get = new MRGSMap();
                        get.put("action", "online");
                        map.put("GET", get);
                        addToSendingBuffer(map);
                        isEmptySendingBuffer = false;
                    }
                }
            }
        }

        if (!isEmptySendingBuffer) {
            // With no connectivity the buffer is left as it is for a later call.
            if (MRGSDevice.getInstance().getReachability() > 0) {
                RequestFailureCallback failureCallback = new RequestFailureCallback();

                synchronized (_sendingBuffer) {
                    // The whole buffer moves at once under its lock; requests queued after this
                    // wait for the next call.
                    runningRequests.addAll(_sendingBuffer);
                    _sendingBuffer.clear();
                }

                MRGSMap item;
                // peek does not remove anything, so the loop depends on the request path to take
                // each item out; until then saveSendingBufferSync still stores it.
                while ((item = runningRequests.peek()) != null) {
                    requestRestClient(item, failureCallback);
                }

                // Set once a batch has been handed off, whatever the results of the single
                // requests.
                _lastSendTime = MRGS.timeUnix();
            } else {
                MRGSLog.function();
                MRGSLog.d("can`t send, no internet connection");
            }
        }

        // While paused, each pass also saves the queue to disk.
        if (_isPause) {
            saveSendingBuffer();
        }
    }

    private static void sendNow() {
        // The signal is sent from a background thread, so the caller does not block on the lock.
        MRGSThreadUtil.invokeInBackground(MRGSTransferManager::signalSendNow);
    }

    static void tryToMergeMetrics() {
        long currentTime = MRGS.timeUnix();

        // _metricsLastMergeTime starts at 0, so the first call always merges; example: with the
        // last merge at 1000, a call at 1299 does nothing and a call at 1300 merges.
        if ((currentTime - _metricsLastMergeTime) >= METRICS_MERGE_SECONDS) {
            _metricsLastMergeTime = MRGS.timeUnix();

            MRGSMap metrics = mergeMetrics();

            if ((metrics != null) && (metrics.size() > 0)) {
                internalAddToSendingBuffer(metrics);
            }
        }
    }

    static void tryToSendData() {
        // Example: paused at 100, a call at 110 sends (10 < 15) but a call at 115 does not; when
        // not paused, it always sends.
        if (!_isPause
                || (_isPause && MRGS.timeUnix() - _pauseStartTimestamp < BACKGROUND_SENDING_TIME_S)) {
            checkReferer();
            sendData();
        }
    }

    public static void addToSendingBuffer(MRGSMap p_object_) {
        if (isMetric(p_object_)) {
            saveMetric(p_object_);
            if (enoughMetricsToSend()) {
                // The metric that brings the count to five triggers an immediate merge of all
                // pending metrics into one request.
                internalAddToSendingBuffer(mergeMetrics());
            }
        } else {
            internalAddToSendingBuffer(p_object_);
        }
    }

    public static void onResume() {
        // Clearing the pause state lets tryToSendData send without the time limit again.
        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    /**
     * handleLoadData calls uploadFinished with the response body on success and uploadFailed with
     * a reason string on failure.
     */
    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String p_result, MRGSMap p_restRequestData);

        void uploadFailed(MRGSMap header, String p_result, MRGSMap p_restRequestData);
    }

    public static class MRGSTransferException extends Exception {
        public MRGSTransferException(String aMessage) {
            super(aMessage);
        }
    }
}
