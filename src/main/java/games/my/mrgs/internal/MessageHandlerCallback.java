package games.my.mrgs.internal;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSServerData;

/**
 * Hands the server data and promo banners that uploadFinished posted (msg.arg1 1000 and 1001,
 * msg.obj the response's "client" map) to the service's server data delegate, on the handler's
 * thread (the main thread).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
final class MessageHandlerCallback implements Handler.Callback {

    private static final int SERVER_DATA = 1000;
    private static final int SERVER_PROMOBANNER = 1001;

    @NonNull
    private final MRGServiceImpl service;

    MessageHandlerCallback(@NonNull MRGServiceImpl service) {
        this.service = service;
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.arg1 != SERVER_DATA && msg.arg1 != SERVER_PROMOBANNER) {
            return false;
        }
        MRGSServerData.MRGSServerDataDelegate delegate = service.serverDataDelegate;
        if (delegate == null || !(msg.obj instanceof MRGSMap)) {
            MRGSLog.error("MRGService: server data dropped, no delegate or no data");
            return true;
        }
        if (msg.arg1 == SERVER_DATA) {
            delegate.onServerDataReceived((MRGSMap) msg.obj);
        } else {
            delegate.onPromoBannersReceived((MRGSMap) msg.obj);
        }
        return true;
    }
}
