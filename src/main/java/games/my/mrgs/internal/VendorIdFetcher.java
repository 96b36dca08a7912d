package games.my.mrgs.internal;

import android.content.Context;
import android.util.Log;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Background job that asks the IdClient for the vendor ID. It reports the result on the UI thread
 * through SuccessNotifier, ClassNotFoundNotifier or FailureNotifier.
 */
public final class VendorIdFetcher implements Runnable {

    public final IdClient idClient;
    public final Context context;
    public final MRGSDevice.OnVendorIdCallback callback;

    public VendorIdFetcher(IdClient idClient, Context context, MRGSDevice.OnVendorIdCallback callback) {
        this.idClient = idClient;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            final String vendorId = idClient.getInfo(context).getId();
            MRGSThreadUtil.invokeInUiThread(new SuccessNotifier(this, vendorId));
        } catch (NoClassDefFoundError e) {
            Log.v("MRGSDevice", "getVendorId failed, cause: " + e.getMessage());
            MRGSThreadUtil.invokeInUiThread(new ClassNotFoundNotifier(this, e));
        } catch (Exception e) {
            Log.v("MRGSDevice", "getVendorId, fail to retrieve vendor ID: " + e.getMessage());
            MRGSThreadUtil.invokeInUiThread(new FailureNotifier(this, e));
        }
    }
}
