package com.sellevan.common;

import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.GooglePurchaseEvent;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRShowReason;

import java.util.Collections;
import java.util.List;

/**
 * The Google Play activity's base: the keys that the game supplies, and the purchase statistics
 * and consent outcome that the subclass builds on. It starts the game SDK (MRGService) with the
 * game's keys when the activity is created, before the extensions see onCreate; the SDK starts
 * only once per process, and gets the activity results of the screens it opens. Then the GDPR
 * agreement: shown when it is due, and the game goes on (startWithGDPRAccepted) once the user has
 * answered, or at once when nothing is due.
 */
public abstract class GPBaseActivity extends BaseActivity {
    public abstract String get_MRGS_appId();

    public abstract String get_MRGS_appSecret();

    public abstract String get_AppsFlyer_devKey();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MRGServiceParams params = MRGServiceParams.init(get_MRGS_appId(), get_MRGS_appSecret(), MRGSPlatform.ANDROID);
        params.setCrashReportEnabled(true);
        List<MRGSModuleParams> modules = Collections.singletonList(MRGSAppsFlyerParams.init(get_AppsFlyer_devKey()));
        MRGService.service(this, params, modules, null);

        super.onCreate(savedInstanceState);

        final MRGSGDPR gdpr = MRGSGDPR.getInstance();
        gdpr.setup(this, get_MRGS_appId(), get_MRGS_appSecret());
        gdpr.shouldShowAgreement(this, (reason, agreement) -> {
            if (reason == MRGSGDPRShowReason.NONE) {
                startWithGDPRAccepted(true);
            } else {
                gdpr.showAgreement(this, (result, error) -> startWithGDPRAccepted(error == null));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MRGService.onActivityResult(this, requestCode, resultCode, data);
    }

    /** Called once the user's consent flow has ended. */
    public void startWithGDPRAccepted(boolean success) {
    }

    /**
     * Reports a valid purchase with its product details to the SDK, which sends its receipt to its
     * server and logs it to AppsFlyer.
     */
    public void statPurchase(SkuDetails details, Purchase purchase) {
        MRGSMetrics.addPurchase(new GooglePurchaseEvent(details.getOriginalJson(), purchase.getOriginalJson(), purchase.getSignature()));
    }
}
