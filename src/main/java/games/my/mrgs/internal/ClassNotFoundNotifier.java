/*
 * Runnable that reports a NoClassDefFoundError to the owning VendorIdFetcher's callback. The error
 * is rewrapped as a ClassNotFoundException with the same message and cause.
 */
package games.my.mrgs.internal;

public final class ClassNotFoundNotifier implements Runnable {

    public final VendorIdFetcher owner;
    public final NoClassDefFoundError error;

    public ClassNotFoundNotifier(VendorIdFetcher vendorIdFetcher, NoClassDefFoundError e) {
        this.owner = vendorIdFetcher;
        this.error = e;
    }

    @Override
    public void run() {
        owner.callback.onFailure(new ClassNotFoundException(error.getMessage(), error.getCause()));
    }
}
