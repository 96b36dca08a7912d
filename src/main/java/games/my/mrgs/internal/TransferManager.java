/*
 * Static request pipeline in which producers add HttpRequests to the front or back of
 * _sendingBuffer. sendData moves the buffer into runningRequests and runs each request
 * synchronously through the shared RestClient. A 200 response goes to the delegate via
 * handleLoadData, and any other outcome goes to a RequestResultHandler. run must come first: it
 * stores the delegate, builds the client, API, metrics and tracker, and starts one sender thread
 * along with the lock and condition. onPause and onResume toggle a pause mode that keeps sending
 * only briefly and persists the buffer.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpLoggingInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.api.MRGServiceApiImpl;

import games.my.mrgs.internal.api.RequestStorage;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.api.RetryRequestInterceptor;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.internal.auth.AuthHeaderProvider;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.TransferUtils;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class TransferManager {

    /**
     * Both timeouts are in seconds, as passed to the RestClient builder in getClient.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 30;
    private static final int DEFAULT_READ_TIMEOUT = 30;

    /**
     * Index 0 is sent first. Every access synchronizes on the list itself, and callers outside
     * this class must do the same.
     */
    public static final List<HttpRequest> _sendingBuffer = new ArrayList<>();
    /**
     * sendData drains this queue with peek, and requestRestClient removes a request only on a 200.
     * On any other outcome, the drain ends only if RequestResultHandler.handleFailure takes the
     * request off the queue.
     */
    public static final LinkedBlockingQueue<HttpRequest> runningRequests = new LinkedBlockingQueue<HttpRequest>();
    public static final RequestStorage storage = new RequestStorage();
    /**
     * Set by run. handleLoadData calls it without a null check, so run must precede any completed
     * send.
     */
    static MRGSTransferManager.MRGSTransferManagerDelegate _delegate = null;

    static MetricsCenter metrics;
    static Tracker tracker;

    private static volatile RestClient client;
    private static MRGServiceApi serviceApi;

    private static Thread thread;

    /**
     * Volatile, so a change made by onPause or onResume is seen by whichever thread next calls
     * tryToSendData or sendData.
     */
    private static volatile boolean _isPause;

    private static long _pauseStartTimestamp;
    /**
     * How long sending continues after a pause starts, measured in MRGS.timeUnix() differences.
     * For example, if paused at 1000, a pass at 1014 still sends (14 < 15), but one at 1015 does
     * not.
     */
    private static final int BACKGROUND_SENDING_TIME_S = 15;

    private static final int SEND_INTERVAL_S = 5;

    /**
     * Null until the first run call; sendNow's background task locks it, so sendNow must not be
     * called before run.
     */
    public static ReentrantLock lock;

    public static Condition sendNowCondition;

    /**
     * Inserts at the front on the calling thread, unlike addRequestFirst, which defers the work to
     * a background task.
     */
    public static void bufferRequestFirst(final HttpRequest request) {
        insertRequestFirst(request);
    }
    /**
     * Null is ignored. Otherwise the request goes to a BufferRequestTask in MODE_FIRST on a
     * background thread, so it may not be buffered yet when this returns.
     */
    public static void addRequestFirst(@Nullable HttpRequest request) {

        if (request == null)
            return;

        MRGSThreadUtil.invokeInBackground(new BufferRequestTask(request, BufferRequestTask.MODE_FIRST));
    }
    /**
     * Same as addRequestFirst, but the task is given mode 0.
     */
    public static void addRequestToBuffer(@Nullable HttpRequest request) {
        if (request == null)
            return;

        MRGSThreadUtil.invokeInBackground(new BufferRequestTask(request, 0));
    }

    public static void bufferRequestLast(final HttpRequest request) {
        appendRequest(request);
    }

    /**
     * Double-checked locking on the class, with a volatile field, builds the client once. The
     * interceptors are added in this order: retry, host swap, auth header, logging.
     */
    @NonNull
    public static RestClient getClient() {
        if (client == null) {
            synchronized (TransferManager.class) {
                if (client == null) {
                    final MRGSApplication application = MRGSApplication.getInstance();
                    final String appId = application.getAppId();
                    final String appSecret = application.getAppSecret();
                    final MRGSHost host = ((MRGServiceImpl)MRGService.getInstance()).getHost();
                    final AuthCenterImpl authCenter = new AuthCenterImpl(appId, appSecret, host);
                    client = new RestClient.Builder()
                            .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                            .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
                            .addInterceptor(new RetryRequestInterceptor())
                            .addInterceptor(new HostSwapInterceptor())
                            .addInterceptor(new AuthHeaderProvider(authCenter))
                            .addInterceptor(new HttpLoggingInterceptor())
                            .build();
                }
            }
        }
        return client;
    }

    /**
     * A null or empty body counts as a failure even after a 200, and uploadFailed receives a fixed
     * message and no data.
     */
    static void handleLoadData(String data, MRGSMap request) {

        if (data == null || data.length() == 0) {
            _delegate.uploadFailed(null, "Load Data is null", request);

        } else {
            _delegate.uploadFinished(data, request);
        }
    }

    /**
     * Runs on every run call, so the API object is rebuilt and metrics and tracker are re-read
     * each time, while getClient keeps its first client.
     */
    private static void init() {

        final String appId = MRGSApplication.getInstance().getAppId();
        final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();

        client = getClient();
        serviceApi = new MRGServiceApiImpl(appId, host);
        metrics = MetricsCenter.getInstance();
        tracker = Tracker.getInstance();
    }

    private static void insertRequestFirst(final HttpRequest req) {
        synchronized (_sendingBuffer) {
            _sendingBuffer.add(0, req);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    private static void appendRequest(final HttpRequest req) {
        synchronized (_sendingBuffer) {

            _sendingBuffer.add(req);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    /**
     * Needs the metrics and tracker set by init. The timestamp recorded here is where
     * tryToSendData's sending window starts.
     */
    public static void onPause() {
        _isPause = true;
        _pauseStartTimestamp = MRGS.timeUnix();

        metrics.flush();
        tracker.flush();

        saveSendingBuffer();
    }

    /**
     * Stored requests go ahead of anything already buffered and keep their stored order.
     */
    public static void openSendingBuffer() {
        synchronized (_sendingBuffer) {
            _sendingBuffer.addAll(0, storage.read());
        }
    }

    /**
     * Uses the client field directly, so run or getClient must have built it first.
     */
    public static void requestAsync(@NonNull HttpRequest request, @NonNull Callback callback) {
        Preconditions.checkNotNull(request, "HttpRequest cannot be null.");
        Preconditions.checkNotNull(callback, "Callback cannot be null.");
        final EnqueueCallback enqueueCallback = new EnqueueCallback(request, callback);
        client.newCall(request).enqueue(enqueueCallback);
    }

    /**
     * Blocks for the whole call. An IOException is reported with code -1. A 200 removes the
     * request and passes the body and the request's "params" map to handleLoadData. Any other code
     * is logged and reported with that code.
     */
    private static void requestRestClient(HttpRequest httpRequest, RequestResultListener requestResultHandler) {
        final HttpResponse response;
        try {
            response = client.newCall(httpRequest).execute();
        } catch (IOException e) {
            MRGSTransferManager.MRGSTransferException transferException = new MRGSTransferManager.MRGSTransferException("IOException url = " + httpRequest.url() + " message = " + e.getMessage());
            requestResultHandler.handleFailure(httpRequest, -1, transferException);
            return;
        }
        int responseCode = response.code();
        String data = response.body();
        if (responseCode == 200) {
            runningRequests.remove(httpRequest);
            handleLoadData(data, (MRGSMap) TransferUtils.toMRGSMap(httpRequest).get("params"));
        } else {

            MRGSLog.vp("request url = " + httpRequest.url());
            MRGSLog.vp("responseCode = " + responseCode);
            MRGSLog.vp("response = " + data);

            final MRGSTransferManager.MRGSTransferException transferException = new MRGSTransferManager.MRGSTransferException("ResponseCode = " + responseCode + " url = " + httpRequest.url() + " response = " + response.message());
            requestResultHandler.handleFailure(httpRequest, responseCode, transferException);
        }
    }

    /**
     * Synchronized, so concurrent calls cannot start two threads. The delegate and init are
     * refreshed on every call, but the thread, lock and condition are created only the first time.
     */
    public static synchronized void run(final MRGSTransferManager.MRGSTransferManagerDelegate delegate) {

        _delegate = delegate;

        init();

        if (thread == null) {

            TransferManagerLoop runnableTransferLoop = new TransferManagerLoop();
            thread = new Thread(runnableTransferLoop, "MRGSTransferManagerThreadV2");

            // Assigned before start, so the new thread sees the lock and condition once it runs.
            lock = new ReentrantLock();
            sendNowCondition = lock.newCondition();



            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

            if (MRGService.getInstance().isCrashReportEnabled()) {
                MRGSCrashReports.subscribe(thread);
            }
        }
    }

    /**
     * Does nothing until the service is initialized. The buffer is copied under its lock and saved
     * on a background thread, so storage work never holds the lock that producers need.
     */
    private static void saveSendingBuffer() {
        if (MRGService.getInstance().isInitialized()) {
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {

                    final List<HttpRequest> requests;
                    synchronized (_sendingBuffer) {
                        requests = new ArrayList<>(_sendingBuffer);
                    }

                    storage.save(requests);
                }
            });
        }
    }

    /**
     * A reachability above 0 is taken as online. When offline, requests stay buffered for a later
     * pass.
     */
    static void sendData() {

        ((MRGSApplicationImpl) MRGSApplication.getInstance()).dateChange();

        final boolean isEmpty;
        synchronized (_sendingBuffer) {
            isEmpty = _sendingBuffer.isEmpty();
        }

        if (!isEmpty) {
            if (MRGSDevice.getInstance().getReachability() > 0) {
                final RequestResultHandler resultHandler = new RequestResultHandler();

                synchronized (_sendingBuffer) {
                    // Removes every null entry, because LinkedBlockingQueue rejects null elements
                    // and addAll would throw.
                    _sendingBuffer.removeAll(Collections.singleton(null));

                    runningRequests.addAll(_sendingBuffer);
                    _sendingBuffer.clear();
                }

                while (true) {
                    final HttpRequest request = runningRequests.peek();

                    if (request == null) {
                        break;
                    }

                    requestRestClient(request, resultHandler);
                }
            } else {
                MRGSLog.function();
                MRGSLog.vp("can`t send, no internet connection");
            }
        }

        // While paused, each pass persists whatever is in the buffer now, which is only requests
        // added after the move above.
        if (_isPause) {
            saveSendingBuffer();
        }
    }

    /**
     * Puts the request first and sends on a background thread at once, without waiting for the
     * loop's interval. The send holds the loop's lock, so it never runs alongside the loop's own.
     */
    public static void sendNow(@NonNull HttpRequest httpRequest) {
        synchronized (_sendingBuffer) {
            _sendingBuffer.add(0, httpRequest);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                try {
                    sendData();
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    /**
     * When not paused, every call sends; when paused, a call sends only within
     * BACKGROUND_SENDING_TIME_S of the pause start.
     */
    static void tryToSendData() {

        if (_isPause) {
            if (MRGS.timeUnix() - _pauseStartTimestamp < BACKGROUND_SENDING_TIME_S) {
                sendData();
            }
        } else {
            sendData();
        }
    }

    /**
     * Clearing the pause restores unlimited sending in tryToSendData.
     */
    public static void onResume() {

        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    /**
     * Null until run has called init.
     */
    @Nullable
    public static MRGServiceApi serviceApi() {
        return serviceApi;
    }
}
