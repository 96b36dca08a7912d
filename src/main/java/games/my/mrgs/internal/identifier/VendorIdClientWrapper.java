/*
 * Provides one process-wide IdClient for the vendor identifier, forwarding calls to a delegate
 * chosen at init. getClient lazily creates the shared wrapper. init sets the delegate from the
 * platform, or to a NoneIdClient under anonymization, and starts a VendorIdUpdater that calls
 * getInfo once in the background. Before init the delegate is null, so getId returns null and
 * hasId and isInitialized return false.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class VendorIdClientWrapper implements IdClient {
    static final String TAG = "VendorIdClientWrapper";

    private static VendorIdClientWrapper instance = null;
    // Volatile: init sets it on one thread while others read it.
    @Nullable
    private volatile IdClient vendorIdClient;

    @VisibleForTesting
    public VendorIdClientWrapper(@NonNull IdClient vendorIdClient) {
        this.vendorIdClient = vendorIdClient;
    }

    @VisibleForTesting
    public VendorIdClientWrapper() {
    }

    @NonNull
    private static IdClient createInstance(@NonNull MRGSPlatform platform) {
        // Only ANDROID and HUAWEI get real clients here. FACEBOOK_CLOUD and any other platform get
        // a client that reports no id.
        if (platform == MRGSPlatform.ANDROID) {
            return GoogleVendorIdClient.getClient();
        }

        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiVendorIdClient.getClient();
        }

        return new NoneIdClient();
    }

    @NonNull
    public static IdClient getClient() {
        // Double-checked creation: the re-read inside the class lock makes racing threads share
        // the first wrapper built.
        VendorIdClientWrapper wrapper = instance;
        if (wrapper == null) {
            synchronized (VendorIdClientWrapper.class) {
                wrapper = instance;
                if (wrapper == null) {
                    wrapper = new VendorIdClientWrapper();
                    instance = wrapper;
                }
            }
        }

        return wrapper;
    }

    public static void init(@NonNull MRGSPlatform platform, boolean isAnonymizationEnabled) {
        MRGSLog.function();
        // The cast holds because getClient only ever stores a VendorIdClientWrapper. A repeated
        // init replaces the delegate and starts another update.
        VendorIdClientWrapper wrapper = (VendorIdClientWrapper) VendorIdClientWrapper.getClient();
        wrapper.vendorIdClient = isAnonymizationEnabled ? new NoneIdClient() : createInstance(platform);
        wrapper.update();
    }

    public static boolean isInitialized() {
        VendorIdClientWrapper wrapper = (VendorIdClientWrapper) VendorIdClientWrapper.getClient();
        return wrapper.vendorIdClient != null;
    }

    private void update() {
        MRGSThreadUtil.invokeInBackground(new VendorIdUpdater(this));
    }

    @Nullable
    @Override
    public String getId() {
        // Copying the field to a local keeps the null check and the call on the same delegate if
        // init swaps it in between.
        IdClient client = vendorIdClient;
        return client != null ? client.getId() : null;
    }

    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return vendorIdClient.getInfo(context);
    }

    @Override
    public boolean hasId() {
        IdClient client = vendorIdClient;
        return client != null && client.hasId();
    }
}
