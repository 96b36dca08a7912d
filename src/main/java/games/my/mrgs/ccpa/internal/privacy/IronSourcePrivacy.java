package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.ironsource.mediationsdk.IronSource;

/**
 * The choice goes to ironSource as its "do_not_sell" meta data ("true" for an opt-out), which
 * ironSource passes on to the networks it mediates; it should be set before IronSource.init.
 */
class IronSourcePrivacy extends BasePrivacy {

    private final static String LIBRARY_CLASS = "com.ironsource.mediationsdk.IronSource";
    private final static String KEY_DO_NOT_SELL = "do_not_sell";

    public IronSourcePrivacy(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    @NonNull
    public String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            IronSource.setMetaData(KEY_DO_NOT_SELL, "false");
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            IronSource.setMetaData(KEY_DO_NOT_SELL, "true");
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
