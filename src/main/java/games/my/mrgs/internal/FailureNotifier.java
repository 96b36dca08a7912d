package games.my.mrgs.internal;

/**
 * Runnable that passes the stored exception unchanged to the owning VendorIdFetcher's onFailure
 * callback.
 */
public final class FailureNotifier implements Runnable {

    public final VendorIdFetcher owner;
    public final Exception error;

    public FailureNotifier(VendorIdFetcher vendorIdFetcher, Exception e) {
        this.owner = vendorIdFetcher;
        this.error = e;
    }

    @Override
    public void run() {
        owner.callback.onFailure(error);
    }
}
