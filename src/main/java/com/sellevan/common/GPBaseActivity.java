package com.sellevan.common;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

/**
 * The Google Play activity's base: the keys that the game supplies, and the purchase statistics
 * and consent outcome that the subclass builds on.
 */
public abstract class GPBaseActivity extends BaseActivity {
    public abstract String get_MRGS_appId();

    public abstract String get_MRGS_appSecret();

    public abstract String get_AppsFlyer_devKey();

    /** Called once the user's consent flow has ended. */
    public void startWithGDPRAccepted(boolean success) {
    }

    /** Reports a valid purchase with its product details. */
    public void statPurchase(SkuDetails details, Purchase purchase) {
    }
}
