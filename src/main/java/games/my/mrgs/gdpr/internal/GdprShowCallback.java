/*
 * Adapts a two-argument consumer to the GDPR show-agreement flow by holding the params, GDPR
 * instance, activity and outer callback until accept is called.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;

import games.my.mrgs.gdpr.MRGSGDPRAgreement;
import games.my.mrgs.gdpr.MRGSGDPRShowParams;
import games.my.mrgs.gdpr.MRGSGDPRShowReason;
import games.my.mrgs.utils.optional.BiConsumer;

public final class GdprShowCallback implements BiConsumer {
    public final GDPR gdpr;
    public final Activity activity;
    public final BiConsumer callback;
    public final MRGSGDPRShowParams params;

    public GdprShowCallback(MRGSGDPRShowParams params, GDPR gdpr, Activity activity, BiConsumer callback) {
        this.gdpr = gdpr;
        this.activity = activity;
        this.callback = callback;
        this.params = params;
    }

    @Override
    public final void accept(Object reason, Object agreement) {
        // Casts the untyped arguments to show reason and agreement; other types throw
        // ClassCastException, while nulls pass through the casts.
        GDPR.runShowAgreementInternalCallback(gdpr, activity, callback, params, (MRGSGDPRShowReason) reason, (MRGSGDPRAgreement) agreement);
    }
}
