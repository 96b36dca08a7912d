package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;

/**
 * Sends the session's start, "applicationRun", once the device dictionary is ready: the device in
 * POST "device", the application in POST "application", and POST "firstLaunch" 1 on the first
 * launch of the install (0 otherwise). It goes out at once, and self diagnostics learn that it was
 * sent.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
final class SessionStartCallback implements MRGSDevice.Callback {

    @NonNull
    private final MRGSApplicationImpl application;
    private final boolean firstLaunch;

    SessionStartCallback(@NonNull MRGSApplicationImpl application, boolean firstLaunch) {
        this.application = application;
        this.firstLaunch = firstLaunch;
    }

    @Override
    public void callback(@NonNull MRGSMap deviceInfo) {
        MRGSMap post = new MRGSMap();
        post.addObject("device", deviceInfo);
        post.addObject("application", application.getSendDictionary());
        post.addObject("firstLaunch", firstLaunch ? 1 : 0);

        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "applicationRun"));
        request.put("POST", post);
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.TRUE));

        MRGSTransferManager.addToSendingBuffer(request);
        SelfDiagnostics.core.onApplicationRunRequestCalled();
    }
}
