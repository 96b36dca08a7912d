/*
 * Implements the COPPA singleton: it holds the app id and secret, decides whether the age and
 * email flow must be shown, and either opens CoppaDialog or reports a skip reason through a
 * ResultHandler. showCoppaFlowIfNeed gathers the registered listener and the per-call callback,
 * checks the activity and the credentials, lazily creates CoppaStorage, and then runs
 * shouldShowCoppaInternal, whose decision chain reads storage flags and GDPR compliance info.
 * Email sends and checks run on a background thread through CoppaApiImpl. setUp must be called
 * before showCoppaFlowIfNeed, or the flow fails with appIdNotSet.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAParameters;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.api.CoppaApi;
import games.my.mrgs.coppa.internal.api.CoppaApiImpl;
import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.coppa.internal.ui.CoppaDialog;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRAgreement;
import games.my.mrgs.gdpr.MRGSGDPRRegulation;
import games.my.mrgs.gdpr.internal.ComplianceInfo;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CoppaIml extends MRGSCOPPA {

    /**
     * This asset is read by getSupportedLocalizations; a missing or empty file yields an empty map
     * rather than an error.
     */
    private static final String ASSETS_FILE_LOCALIZATION = "coppa/mrgscoppa_langs.json";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final int ERROR_NETWORK_REQUEST = 4;
    /**
     * Chosen only for the PIPA regulation, and only when the asset file contains an entry for this
     * language.
     */
    private static final String KOREAN_LANGUAGE = "ko";

    @NonNull
    private final CoppaApi api;
    @Nullable
    private String appId;

    @Nullable
    private String appSecret;

    @Nullable
    private MRGSCOPPA.OnShowResultListener listener;

    /**
     * One parameters object per instance; its file names and restrict flag are copied into
     * CoppaOptions each time the dialog opens.
     */
    private final MRGSCOPPAParameters parameters = new COPPAParameters();

    /**
     * Set only by initStorageOnce. It is volatile, so a thread that reads it as non-null also sees
     * the constructed object. While it is null, shouldShowCoppaInternal answers false with reason
     * UNKNOWN.
     */
    @Nullable
    private volatile CoppaStorage storage;

    /**
     * MRGService.getInstance() must be an MRGServiceImpl, or the cast throws ClassCastException.
     * The API reads the app id and secret through the two getters when it sends.
     */
    public CoppaIml() {
        this.api = new CoppaApiImpl(this::getAppId, this::getAppSecret, ((MRGServiceImpl) MRGService.getInstance()).getHost());
    }

    /**
     * Turns the under-COPPA answer into a decision: true shows the flow with reason UNKNOWN, and
     * false skips it with OUTSIDE_SCOPE_COPPA.
     */
    public static void deliverCoppaScope(BiConsumer consumer, Boolean shouldShow) {
        if (shouldShow) {
            consumer.accept(shouldShow, MRGSCOPPAShowResult.Reason.UNKNOWN);
        } else {
            consumer.accept(shouldShow, MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA);
        }
    }

    public static void deliverUnderCoppa(Consumer consumer, ComplianceInfo info) {
        logUnderCoppa(consumer, info);
    }

    @WorkerThread
    private void checkResultInternal(@NonNull List<String> tokens, OnResponseCallback<MRGSCheckEmailResult> callback) {
        // The response callback is wrapped with the CHECK_EMAIL tag, which sets this path apart
        // from the SEND_EMAIL wrapper in sendEmailInternal.
        this.api.checkEmail(tokens, new ApiResultCallback(callback, ApiResultCallback.CHECK_EMAIL));
    }

    /**
     * The reason is dropped, so callers of shouldShowCoppa learn only the boolean.
     */
    public static void deliverShouldShow(Consumer consumer, Boolean shouldShow, MRGSCOPPAShowResult.Reason reason) {
        consumer.accept(shouldShow);
    }

    public static void runCheckEmails(CoppaIml iml, List tokens, OnResponseCallback callback) {
        iml.checkResultInternal(tokens, callback);
    }

    public static void runSendEmail(CoppaIml iml, String email, String country, OnResponseCallback callback) {
        iml.sendEmailInternal(email, country, callback);
    }

    /**
     * Runs when an email was accepted earlier. The flow is shown again only if GDPR reports a new
     * agreement version or a new publisher; the compliance info itself is not inspected.
     */
    public static void deliverAgreementUpdates(GDPR gdpr, Context context, BiConsumer consumer, ComplianceInfo info) {
        if (!gdpr.hasNewAgreementVersion(context) && !gdpr.hasNewPublisher(context)) {
            consumer.accept(Boolean.FALSE, MRGSCOPPAShowResult.Reason.NO_AGREEMENT_UPDATES);
        } else {
            consumer.accept(Boolean.TRUE, MRGSCOPPAShowResult.Reason.UNKNOWN);
        }
    }

    /**
     * Builds a language-to-Localization map from the asset JSON array. A bad entry is logged and
     * skipped. A missing, unreadable or empty file is logged and leaves the map empty. When two
     * entries share a language, the later one wins.
     */
    @NonNull
    private Map<String, Localization> getSupportedLocalizations(@NonNull Context context) {
        HashMap<String, Localization> localizations = new HashMap<>();
        try {
            String info = MRGSStreamUtils.streamToString(context.getAssets().open(ASSETS_FILE_LOCALIZATION));
            if (!MRGSStringUtils.isEmpty(info)) {
                JSONArray array = new JSONArray(info);
                for (int i = 0; i < array.length(); i++) {
                    try {
                        Localization localization = new Localization(array.getJSONObject(i));
                        localizations.put(localization.getLanguage(), localization);
                    } catch (Exception e) {
                        Log.e(TAG, "Couldn't parse localization, cause: " + e.getMessage(), e);
                    }
                }
            } else {
                // Thrown only to reach the catch below, which logs it and returns the empty map.
                throw new IllegalStateException("coppa/mrgscoppa_langs.json is broken.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Couldn't open localizations: coppa/mrgscoppa_langs.json", e);
        }
        return localizations;
    }

    /**
     * The synchronized method and the null check together create a single CoppaStorage even when
     * several threads call at once; the context is registered with MRGServiceImpl only on that
     * first call.
     */
    private synchronized void initStorageOnce(@NonNull Context context) {
        if (this.storage == null) {
            MRGServiceImpl.setAppContext(context);
            this.storage = new CoppaStorage(context);
        }
    }

    @WorkerThread
    private void sendEmailInternal(@NonNull String email, @NonNull String countryCode, OnResponseCallback<MRGSSendEmailResult> callback) {
        this.api.createEmail(email, countryCode, new ApiResultCallback(callback, ApiResultCallback.SEND_EMAIL));
    }

    /**
     * The checks run in a fixed order and the first match wins. Storage missing skips with
     * UNKNOWN. An accepted adult skips with USER_OVERAGED. Saved pending emails show the flow. An
     * earlier accepted email defers to the GDPR update check. An earlier accepted agreement skips
     * with AGREEMENT_ACCEPTED. Otherwise the flow shows only if the device is under COPPA.
     * Example: a device with pending emails that once accepted an adult age is still skipped,
     * because the adult check comes first.
     */
    private void shouldShowCoppaInternal(@NonNull Context context, @NonNull BiConsumer<Boolean, MRGSCOPPAShowResult.Reason> consumer) {
        if (this.storage == null) {
            Log.d(TAG, " shouldShowCoppaInternal: WARNING!!! Storage is null");
            consumer.accept(false, MRGSCOPPAShowResult.Reason.UNKNOWN);
        } else if (this.storage.wasAcceptedAdultUser()) {
            consumer.accept(false, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
        } else if (this.storage.hasSavedPendingEmails()) {
            consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
        } else if (this.storage.hasAtLeastOneAcceptedEmail()) {
            GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
            // The consumer is invoked from the GDPR compliance callback, so the decision can
            // arrive after this method has returned.
            gdpr.checkCompliance(context, this.appId, info -> deliverAgreementUpdates(gdpr, context, consumer, info));
        } else if (((GDPR) MRGSGDPR.getInstance()).hasAgreementAcceptedAtLeastOnce(context)) {
            consumer.accept(false, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
        } else {
            isUnderCoppa(context, shouldShow -> deliverCoppaScope(consumer, shouldShow));
        }
    }

    private static void logUnderCoppa(Consumer consumer, ComplianceInfo info) {
        boolean result = false;
        // A null info counts as not under COPPA.
        if (info != null && info.isUnderCOPPA()) {
            result = true;
        }
        Log.d(TAG, "isUnderCOPPA: " + result);
        consumer.accept(result);
    }

    /**
     * Checks the specified emails on the server in background.
     *
     * @param tokens   the tokens the server gave for the emails, required
     * @param callback a callback to handle a response
     */
    public void checkEmails(@NonNull List<String> tokens, @NonNull OnResponseCallback<MRGSCheckEmailResult> callback) {
        // The request runs in the background, and this method returns before any response arrives.
        MRGSThreadUtil.invokeInBackground(() -> runCheckEmails(this, tokens, callback));
    }

    /**
     * Resolves whether the device is under COPPA according to the GDPR compliance info.
     *
     * @param context  is a required parameter
     * @param consumer result handler
     */
    public void isUnderCoppa(@NonNull Context context, @NonNull Consumer<Boolean> consumer) {
        ((GDPR) MRGSGDPR.getInstance()).checkCompliance(context, this.appId, info -> deliverUnderCoppa(consumer, info));
    }

    /**
     * Returns whether at least one email was accepted in the COPPA flow.
     *
     * @param context is a required parameter
     * @return true, if an email was accepted
     */
    public boolean isUnderageUser(@NonNull Context context) {
        // Storage is created on demand, so this answer is available even before any flow has been
        // shown.
        if (this.storage == null) {
            initStorageOnce(context);
        }
        if (this.storage != null && this.storage.hasAtLeastOneAcceptedEmail()) {
            return true;
        }
        return false;
    }

    /**
     * Clears every stored flag and pending email. If storage has not been created yet in this
     * process, preferences saved by an earlier run are left untouched.
     */
    public void reset() {
        if (this.storage != null) {
            this.storage.clear();
        }
    }

    /**
     * Sends an email to receive a confirmation in background.
     *
     * @param email    is an email one
     * @param country  is sent together with the email
     * @param callback a callback to handle a response
     */
    public void sendEmail(@NonNull String email, @NonNull String country, @NonNull OnResponseCallback<MRGSSendEmailResult> callback) {
        // The request runs in the background, and this method returns before the server replies.
        MRGSThreadUtil.invokeInBackground(() -> runSendEmail(this, email, country, callback));
    }

    public void shouldShowCoppa(@NonNull Context context, @NonNull Consumer<Boolean> consumer) {
        // Storage must exist before the decision chain runs, otherwise the chain would always
        // answer false with UNKNOWN.
        initStorageOnce(context);
        shouldShowCoppaInternal(context, (shouldShow, reason) -> deliverShouldShow(consumer, shouldShow, reason));
    }

    @Override
    public void showCoppaFlowIfNeed(@NonNull Activity activity) {
        // With a null callback, only the listener registered through setOnShowResultListener is
        // notified.
        showCoppaFlowIfNeed(activity, null);
    }

    @Override
    public void showCoppaFlowIfNeed(@NonNull Activity activity, OnShowResultCallback callback) {
        // The listener field is read once into a local, so a later setOnShowResultListener does
        // not change who receives this flow's result. The callback is adapted to the same listener
        // interface so that ResultHandler can notify both in the same way.
        ArrayList<OnShowResultListener> listeners = new ArrayList<>();
        MRGSCOPPA.OnShowResultListener listener = this.listener;
        if (listener != null) {
            listeners.add(listener);
        }
        if (callback != null) {
            listeners.add(new OnShowResultListener() {
                @Override
                public void onShowFailed(@NonNull MRGSError error) {
                    callback.onShowResult(null, error);
                }

                @Override
                public void onShowFinished(@NonNull MRGSCOPPAShowResult result) {
                    callback.onShowResult(result, null);
                }
            });
        }
        final ResultHandler handler = new ResultHandler(listeners);
        // This is checked after the handler is built, so even a null activity produces an error
        // for the collected listeners.
        if (activity == null) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: activity cannot be null");
            ResultHandler.sendError(handler, MRGSCOPPAException.activityNotFound());
            return;
        }
        // Storage is given the application context rather than the activity.
        final Context appContext = activity.getApplicationContext();
        initStorageOnce(appContext);

        // An empty id or secret stops the flow with appIdNotSet before any decision is made.
        if (MRGSStringUtils.isEmpty(this.appId) || MRGSStringUtils.isEmpty(this.appSecret)) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: appId and secret cannot be null or empty");
            ResultHandler.sendError(handler, MRGSCOPPAException.appIdNotSet());
            return;
        }

        // Runs once the decision is known, possibly from a GDPR callback. True builds the options
        // and opens the dialog with the same handler; false reports the skip reason as a result,
        // not as an error.
        BiConsumer<Boolean, MRGSCOPPAShowResult.Reason> consumer = (shouldShow, reason) -> {
            if (shouldShow) {
                GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
                MRGSGDPRAgreement agreement = gdpr.getAgreement(activity);
                Log.d("COPPA", "agreement: " + agreement);
                Map<String, Localization> supportedLocalizations = getSupportedLocalizations(activity);
                String language = DEFAULT_LANGUAGE;
                // The language stays en unless the regulation is PIPA and the asset file has ko.
                // Example: PIPA with only en and de in the file gives en. If en is missing as
                // well, localization below is null and is passed on unchanged.
                if (agreement.getRegulation() == MRGSGDPRRegulation.PIPA) {
                    language = KOREAN_LANGUAGE;
                    if (!supportedLocalizations.containsKey(KOREAN_LANGUAGE)) {
                        language = DEFAULT_LANGUAGE;
                    }
                }
                Localization localization = supportedLocalizations.get(language);
                UiLocalization uiLocalization = UiLocalization.fromLanguage(language);

                CoppaOptions options = CoppaOptions.builder()
                        .setAppId(appId)
                        .setBirthdayFile(this.parameters.getBirthdayFile())
                        .setEmailFile(this.parameters.getEmailFile())
                        .setCheckFile(this.parameters.getCheckFile())
                        .setRestrictFile(this.parameters.getRestrictFile())
                        .setRestrictEnabled(this.parameters.isRestrictEnabled())
                        .setHtmlLocalization(localization)
                        .setUiLocalization(uiLocalization)
                        .build();
                // The same handler is passed to the dialog, so the flow's outcome reaches the
                // listeners collected above.
                CoppaDialog.show(activity, options, handler);
            } else {
                ResultHandler.sendResult(handler, reason);
            }
        };
        shouldShowCoppaInternal(activity, consumer);
    }

    @Nullable
    public String getAppId() {
        return appId;
    }

    @Nullable
    public String getAppSecret() {
        return appSecret;
    }

    /**
     * Returns null until initStorageOnce has run.
     */
    @Nullable
    public CoppaStorage getEmailStorage() {
        return this.storage;
    }

    @Override
    @NonNull
    public MRGSCOPPAParameters getParameters() {
        return parameters;
    }

    @Override
    public void setOnShowResultListener(@Nullable OnShowResultListener listener) {
        // Takes effect on the next showCoppaFlowIfNeed call; a flow that has already started keeps
        // the listener it copied.
        this.listener = listener;
    }

    @Override
    public void setUp(@NonNull String appId, @NonNull String appSecret) {
        // The values are not validated here; empty ones are rejected later in showCoppaFlowIfNeed.
        this.appId = appId;
        this.appSecret = appSecret;
    }
}
