/*
 * Asks the vendor wrapper for its info once with the application context and drops the result.
 * Every Throwable, missing-class errors included, is caught and logged, so nothing escapes to the
 * background thread.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

public final class VendorIdUpdater implements Runnable {
    public final VendorIdClientWrapper wrapper;

    public VendorIdUpdater(VendorIdClientWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public final void run() {
        try {
            Context ctx = MRGService.getAppContext();
            this.wrapper.getInfo(ctx);
        } catch (Throwable e) {
            MRGSLog.vp(VendorIdClientWrapper.TAG + "couldn't update, cause: " + e.getMessage());
        }
    }
}
