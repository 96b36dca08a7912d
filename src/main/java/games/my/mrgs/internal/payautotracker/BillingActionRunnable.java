/*
 * Packages one of two connection steps on an InAppGoogleBillingClientWrapper as a Runnable, so the
 * step can be posted or scheduled and run later.
 */
package games.my.mrgs.internal.payautotracker;

public final class BillingActionRunnable implements Runnable {
    public final int action;
    public final InAppGoogleBillingClientWrapper billingWrapper;

    public BillingActionRunnable(InAppGoogleBillingClientWrapper wrapper, int action) {
        this.action = action;
        this.billingWrapper = wrapper;
    }

    @Override
    public final void run() {
        // Action 0 selects the reconnect-after-disconnect path.
        switch (action) {
            case 0:
                InAppGoogleBillingClientWrapper.runReconnectAfterDisconnect(this.billingWrapper);
                break;
            // Every other value, negatives included, runs the connect-to-service path.
            default:
                InAppGoogleBillingClientWrapper.runConnectToService(this.billingWrapper);
                break;
        }
    }
}
