/*
 * Declares the GDPR module's public API as an abstract class; getInstance creates its one shared
 * implementation, GDPR, on first use. shouldShowAgreement reports a show reason together with the
 * agreement that applies. The showAgreement overloads take an optional callback that uses the same
 * result and error types that OnShowListener receives. Accepted agreements and localizations are
 * read back for a given context, and the deprecated methods at the end keep the older,
 * delegate-based API.
 */
package games.my.mrgs.gdpr;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * The GDPR agreement: whether it has to be shown to the user, its screen, and what the user
 * accepted. Call setup with the project's id and secret first; the SDK must have been started
 * (MRGService.service), as the module stores its events in the application's context.
 */
public abstract class MRGSGDPR {

    /**
     * Volatile, so a thread that reads a non-null value in getInstance also sees a fully
     * constructed GDPR object without taking the lock.
     */
    private static volatile MRGSGDPR instance;

    /**
     * The result of the older asynchronous checks: true when the agreement has to be shown.
     */
    public interface MRGSGDPRAsyncStatus {
        void onAsyncStatus(boolean status);
    }

    /**
     * Told how each showAgreement call ended: a result (accepted, or nothing to show), or an error
     * (the user declined: "Canceled", or the screen couldn't be shown).
     */
    public interface OnShowListener {
        void onAgreementAccepted(@NonNull MRGSGDRPShowResult result);

        void onAgreementError(@NonNull MRGSError error);
    }

    /**
     * The older form of OnShowListener (setDelegate).
     */
    public interface MRGSGDPRDelegate {
        void onAgreementAccepted(boolean withAdvertising);

        void onAgreementError(@NonNull MRGSError error);
    }

    /**
     * Protected so that only subclasses can be built; callers get the shared object from
     * getInstance.
     */
    protected MRGSGDPR() {
    }

    @NonNull
    public static MRGSGDPR getInstance() {
        // Double-checked locking: the volatile field is read once into a local, and only a null
        // value leads into the class lock, where the field is read again. If two threads both see
        // null, the first creates GDPR and the second finds that instance on its second read
        // instead of creating another one.
        MRGSGDPR result = instance;
        if (result == null) {
            synchronized (MRGSGDPR.class) {
                result = instance;
                if (result == null) {
                    result = new GDPR();
                    instance = result;
                }
            }
        }
        return result;
    }

    public abstract void setup(@NonNull Context context, @NonNull String projectId, @NonNull String projectSecret);

    public abstract void shouldShowAgreement(@NonNull Activity activity, @NonNull BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement> callback);

    public abstract void showAgreement(@NonNull Activity activity);

    public abstract void showAgreement(@NonNull Activity activity, @Nullable MRGSGDPRShowParams params);

    /**
     * The callback is typed with the result and the error that OnShowListener reports through two
     * separate methods; params may be null here, as in the other overloads.
     */
    public abstract void showAgreement(@NonNull Activity activity, @Nullable BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    public abstract void showAgreement(@NonNull Activity activity, @Nullable MRGSGDPRShowParams params, @Nullable BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    public abstract void setOnShowListener(@Nullable OnShowListener listener);

    public abstract void onAgreementAccepted(@NonNull Context context, boolean withAdvertising);

    @Nullable
    public abstract MRGSGDPRAcceptedAgreement getAcceptedAgreement(@NonNull Context context);

    @NonNull
    public abstract List<MRGSGDPRLocalization> getLocalizations(@NonNull Context context);

    public abstract void onlyEU(boolean value);

    public abstract void resetModule(@NonNull Context context);

    public abstract void openLinkInWebView(@NonNull Context context, @Nullable String title, @NonNull String url);

    public abstract boolean shouldShowCCPAButton(@NonNull Activity activity);

    public abstract int getCurrentCCPAUserPreference(@NonNull Activity activity);

    public abstract void setUserChangedCCPAPreferences(@NonNull Activity activity, int preference);

    /**
     * Every method from here on is deprecated. Together they form the older API, whose callbacks
     * are MRGSGDPRAsyncStatus and MRGSGDPRDelegate, and they are kept next to the methods above.
     */
    @Deprecated
    public abstract void shouldShowGDPR(@NonNull Activity activity, @NonNull String appId, boolean isEUOnly, @Nullable MRGSGDPRAsyncStatus callback);

    @Deprecated
    public abstract void checkIfUserGetsUnderGDPR(@Nullable Activity activity, @Nullable String projectId, @Nullable MRGSGDPRAsyncStatus callback);

    @Deprecated
    public abstract void enableAutomaticCOPPAFlow(@NonNull String appId, @NonNull String appSecret);

    @Deprecated
    public abstract int getAgreementTime(@NonNull Context context);

    @Deprecated
    public abstract int getAgreedVersion(@NonNull Context context);

    @Deprecated
    @NonNull
    public abstract List<String> getSupportedLocalizations(@NonNull Context context);

    @Deprecated
    public abstract void showAgreementAtActivity(@NonNull Activity activity, @NonNull String appId, @NonNull String filePath);

    @Deprecated
    public abstract void showDefaultAgreementAtActivity(@Nullable Activity activity, @NonNull String appId);

    /**
     * The delegate gets onAgreementAccepted(boolean). OnShowListenerAdapter turns an
     * OnShowListener result into that call, passing true only when a stored acceptance has the
     * advertising box ticked.
     */
    @Deprecated
    public abstract void setDelegate(@Nullable MRGSGDPRDelegate delegate);

    @Deprecated
    public abstract void setUseWebViewForExternalLinks(boolean value);

    @Deprecated
    public abstract void setBackgroundColor(int red, int green, int blue);

    @Deprecated
    public abstract void setBackgroundColor(float red, float green, float blue);

    @Deprecated
    public abstract void setBackgroundColor(float red, float green, float blue, float alpha);

    @Deprecated
    public abstract void setPublisherUpdateFile(@Nullable String fileName);

    @Deprecated
    public abstract void withAdvertising(boolean value);

    @Deprecated
    public abstract void setLocalizationLanguage(@Nullable String language);

    @Deprecated
    public abstract void setUserHasAcceptedAgreement(@NonNull Context context, boolean advertising, boolean fromDialog, @NonNull String appId);
}
