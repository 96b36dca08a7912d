package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Data the SDK's server keeps for the game's client and its promo banners. It is asked for only
 * when a delegate was given to MRGService.service; the delegate gets the answers on the main
 * thread.
 */
public final class MRGSServerData {

    private static volatile MRGSServerData instance;

    private volatile boolean enabled = false;

    private MRGSServerData() {
    }

    @NonNull
    public static MRGSServerData getInstance() {
        MRGSServerData serverData = instance;
        if (serverData == null) {
            synchronized (MRGSServerData.class) {
                serverData = instance;
                if (serverData == null) {
                    serverData = new MRGSServerData();
                    instance = serverData;
                }
            }
        }
        return serverData;
    }

    /**
     * Turns loading on and asks for the data at once.
     */
    public void enable() {
        enabled = true;
        loadData();
    }

    /**
     * Queues a "ServerData" request to go out now; the answer reaches the delegate. Does nothing
     * until enable() was called.
     */
    public void loadData() {
        if (!enabled) {
            return;
        }
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "ServerData"));
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", Boolean.TRUE));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    public interface MRGSServerDataDelegate {
        /**
         * The "client" part of a "ServerData" response.
         */
        void onServerDataReceived(@NonNull MRGSMap serverData);

        /**
         * The "client" part of a "PromoBanners" response.
         */
        void onPromoBannersReceived(@NonNull MRGSMap promoBanners);
    }
}
