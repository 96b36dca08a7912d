/*
 * Runnable that defers one of two static ComplianceCenter notifications, passing along the stored
 * function and center. Action 0 calls notifyCallbackOnSuccess; any other value calls
 * notifyUpdateListeners.
 */
package games.my.mrgs.gdpr.internal;

import kotlin.jvm.functions.Function2;

public final class ComplianceCenterRunner implements Runnable {
    public final int action;
    public final Function2 function;
    public final ComplianceCenter center;

    public ComplianceCenterRunner(Function2 function, ComplianceCenter center, int action) {
        this.action = action;
        this.function = function;
        this.center = center;
    }

    @Override
    public final void run() {
        int action = this.action;
        ComplianceCenter center = this.center;
        Function2 function = this.function;
        switch (action) {
            case 0:
                ComplianceCenter.notifyCallbackOnSuccess(function, center);
                break;
            // Every nonzero action, such as 1 or -1, lands here.
            default:
                ComplianceCenter.notifyUpdateListeners(function, center);
                break;
        }
    }
}
