package games.my.mrgs.internal;

/**
 * Runnable that hands the fetched vendor ID string to the owning VendorIdFetcher's onSuccess
 * callback.
 */
public final class SuccessNotifier implements Runnable {

    public final VendorIdFetcher owner;
    public final String result;

    public SuccessNotifier(VendorIdFetcher vendorIdFetcher, String result) {
        this.owner = vendorIdFetcher;
        this.result = result;
    }

    @Override
    public void run() {
        owner.callback.onSuccess(result);
    }
}
