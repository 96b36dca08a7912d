/*
 * Sends agreement statistics events (agreement opened, agreement accepted) in the background and
 * keeps a persisted queue of events not yet confirmed as sent. Each send goes through EventSender
 * on a background thread, and its callback either drops the event from EventStorage on success or
 * writes it back on failure. Accepted events first fetch the device id asynchronously and attach
 * it before sending. While the SDK is not initialized, accepted events are only queued, and
 * resendUnsentEvents replays the stored queue, at most once per manager instance.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.AcceptedAgreementEvent;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.gdpr.internal.statistics.events.OpenAgreementEvent;
import games.my.mrgs.internal.MRGSIDCache;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;


@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GDPREventManager implements EventManager {

    private static final String UNKNOWN_APPLICATION = "Unknown MRGS Application";
    private static final String TAG = "MRGSGDPR.EventManager";

    /**
     * Set the first time a resend finds stored events and never reset, so the stored queue is
     * replayed only once per instance.
     */
    private final AtomicBoolean isEventSent = new AtomicBoolean(false);
    @NonNull
    private final EventSender eventSender;
    @NonNull
    private final EventStorage storage;

    public GDPREventManager() {
        this(new EventSender(), new EventStorage(MRGService.getAppContext()));
    }

    public GDPREventManager(@NonNull EventSender eventSender, @NonNull EventStorage storage) {
        this.eventSender = eventSender;
        this.storage = storage;
    }

    @Override
    public void sendOpenAgreementEvent(@NonNull String appId, int agreementVersion) {
        // Uses the cached GDPR hash when one exists and otherwise a newly generated one.
        Event event = OpenAgreementEvent.builder()
                .withAppId(appId)
                .withAgreementVersion(agreementVersion)
                .withHash(MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .build();
        Log.d(TAG, "sendOpenAgreement: " + event);
        sendEvent(event);
    }

    // isSend - true при удаче
    private void saveEvent(Event event, Boolean isSend) {
        // On success the event is dropped from the stored queue. On failure it is passed through
        // EventStorage.removeEvent before being appended, so a replayed event that removeEvent
        // matches is not stored twice.
        if (isSend) {
            ArrayList<Event> events = storage.loadEvents();
            EventStorage.removeEvent(events, event);
            storage.saveEvents(events);
        } else {
            ArrayList<Event> events = storage.loadEvents();
            EventStorage.removeEvent(events, event);
            events.add(event);
            storage.saveEvents(events);
        }
    }

    private void sendEvent(@NonNull Event event) {
        // The network call runs off the caller's thread, and the success flag from the callback
        // decides whether the queue drops or keeps the event.
        MRGSThreadUtil.invokeInBackground(() -> eventSender.sendEvent(event, isSend -> saveEvent(event, isSend)));
    }

    private void sendAcceptAgreementEvent(@NonNull Event event) {
        MRGSDevice deviceInfo = MRGSDevice.getInstance();
        // The device id arrives through a callback, so the event is sent only once getOpenUDID
        // answers.
        deviceInfo.getOpenUDID(deviceId -> sendAcceptAgreementEventWithId(event, deviceId));
    }

    private void sendAcceptAgreementEventWithId(Event event, String deviceId) {
        // The same device id fills both the idfa and the openUDID post parameters.
        Event acceptedEvent = AcceptedAgreementEvent.builder(event)
                .withIdfa(deviceId)
                .withOpenUdid(deviceId)
                .build();
        Log.d(TAG, "sendUserAcceptedAgreement: " + event);
        sendEvent(acceptedEvent);
    }

    @Override
    public void resendUnsentEvents() {
        // Loading and resending the stored events runs on a background thread, so the caller is
        // not blocked.
        MRGSThreadUtil.invokeInBackground(() -> {
            resendUnsentEventsLocked();}
        );
    }

    @Override
    public void sendAcceptAgreementEvent(
            @NonNull String appId, int agreementVersion, @NonNull String country,
            boolean sendEmail) {

        // An empty bundle name falls back to a fixed placeholder, which is also sent as the
        // User-Agent header.
        String appName = MRGSApplication.getInstance().getApplicationBundleName();
        if (MRGSStringUtils.isEmpty(appName)) {
            appName = UNKNOWN_APPLICATION;
        }
        // sendEmail is sent as 1 or 0, dialog is always 1, the time comes from MRGS.timeUnix and
        // the language is the default locale's language code.
        final Event event = AcceptedAgreementEvent.builder()
                .withAppId(appId)
                .withAppName(appName)
                .withAppVersion(MRGSApplication.getInstance().getApplicationVersion())
                .withAgreementVersion(agreementVersion)
                .withCountry(country)
                .withDialog(1)
                .withHash(MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .withLanguage(Locale.getDefault().getLanguage())
                .withSendEmail(sendEmail ? 1 : 0)
                .withTime(MRGS.timeUnix())
                .withUserAgent(appName)
                .build();

        // Before the SDK is initialized the event is stored as unsent rather than sent, so a later
        // resendUnsentEvents call picks it up.
        if (MRGService.getInstance().isInitialized()) {
            sendAcceptAgreementEvent(event);
        } else {
            Log.d(TAG, "sendUserAcceptedAgreement skipped, cause MRGS is not initialized" +
                    " so we send the event later.");
            saveEvent(event, false);
        }
    }

    private void resendUnsentEventsLocked() {
        // Holding the lock while reading the queue and checking the flag keeps concurrent resend
        // runs from interleaving. An empty queue returns before the flag is set, so a later call
        // can still replay events stored afterwards.
        synchronized (this) {
            ArrayList<Event> events = storage.loadEvents();
            if (events.isEmpty()) {
                return;
            }
            if (isEventSent.getAndSet(true)) {
                return;
            }
            for (Event event : events) {
                // Stored accepted events go back through the device-id path so their post
                // parameters are filled again; every other action is sent exactly as stored.
                if (AcceptedAgreementEvent.ACTION.equals(event.getAction())) {
                    sendAcceptAgreementEvent(event);
                } else {
                    sendEvent(event);
                }
            }
        }
    }
}
