/*
 * Keeps CCPA state in the preferences held by CcpaPreferences and mirrors the user's sharing
 * choice onto external SDKs through PrivacyMediator. Whether the user is under CCPA comes from
 * GDPR's compliance check, whose callback stores the result; the sharing preference is set
 * directly. After construction, each preference change and each reset, updateMediator compares the
 * preference with a stored has_disabled_external_sdks flag. It disables sharing whenever the user
 * has opted out, and re-enables it only if sharing had been disabled before.
 */
package games.my.mrgs.ccpa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.privacy.PrivacyMediator;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.ComplianceInfo;
import games.my.mrgs.gdpr.internal.GDPR;


@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSCCPAImpl extends MRGSCCPA {

    @NonNull private final CcpaPreferences state;
    @NonNull private final PrivacyMediator mediator;
    /**
     * Kept in memory only, so each new process asks for compliance again. It is set by the first
     * non-null compliance result and cleared by reset.
     */
    private volatile boolean isComplianceChecked = false;

    public MRGSCCPAImpl(@NonNull Activity activity) {
        this.state = new CcpaPreferences(activity);
        this.mediator = new PrivacyMediator(activity);
        // Applies the stored preference at startup, so external SDKs reflect a choice made in an
        // earlier session.
        updateMediator(activity);
    }

    public void fetchCountryIfNeeded(@NonNull Context context, @NonNull String projectId) {
        // Once a compliance result has arrived, later calls do not ask GDPR again.
        if (isComplianceChecked) {
            Log.d("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
        } else {
            // Casts the public GDPR singleton to its internal class to reach checkCompliance; the
            // result is delivered to onComplianceChanged.
            GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
            gdpr.checkCompliance(context, projectId, complianceInfo -> onComplianceChanged(complianceInfo));
        }
    }

    @Override
    public int getCCPAUserPreference() {
        // Defaults to sharing when nothing has been stored.
        return state.preferences().getInt("ccpa_user_preference", USER_PREFERENCE_SHARE);
    }

    @Override
    public boolean isUnderCCPA() {
        return state.preferences().getBoolean("is_under_ccpa", false);
    }

    @Override
    public void setCCPAUserPreference(@CCPAPreference int preference) {
        // Values outside 0..1 are stored as USER_PREFERENCE_SHARE, so 5 or -1 become 0, and the
        // mediator is then updated from the stored value.
        state.preferences().edit().putInt("ccpa_user_preference",
                preference < USER_PREFERENCE_SHARE || preference > USER_PREFERENCE_NOT_SHARING
                        ? USER_PREFERENCE_SHARE
                        : preference)
                .apply();
        updateMediator(state.context());
    }

    public void reset(@NonNull Context ctx) {
        // The disabled flag survives the clear, so updateMediator lets SDKs that were told not to
        // share data share again.
        state.preferences().edit().clear()
                .putBoolean("has_disabled_external_sdks", state.preferences().getBoolean("has_disabled_external_sdks", false))
                .apply();
        isComplianceChecked = false;
        updateMediator(ctx);
    }

    private void onComplianceChanged(@Nullable ComplianceInfo complianceInfo) {
        // A null result leaves isComplianceChecked false, so the next fetchCountryIfNeeded tries
        // again.
        if (complianceInfo != null) {
            isComplianceChecked = true;
            Log.d("MRGSGDPR", "isUnderCCPA: " + complianceInfo.isUnderCCPA());

            state.preferences().edit()
                    .putBoolean("is_under_ccpa", complianceInfo.isUnderCCPA())
                    .apply();
        }
    }

    private void updateMediator(@NonNull Context ctx) {
        // The opt-out branch runs on every call and sends preventShareData each time.
        // allowShareData is sent only when the flag shows sharing was disabled before, so a user
        // who never opted out triggers no mediator call.
        if (getCCPAUserPreference() == USER_PREFERENCE_NOT_SHARING) {
            Log.d("MRGSGDPR", "Disabling all external SDKs CCPA settings");
            state.preferences().edit().putBoolean("has_disabled_external_sdks", true).apply();
            mediator.preventShareData(ctx);
        } else if (state.preferences().getBoolean("has_disabled_external_sdks", false)) {
            Log.d("MRGSGDPR", "Enabling all external SDKs CCPA settings");
            state.preferences().edit().putBoolean("has_disabled_external_sdks", false).apply();
            mediator.allowShareData(ctx);
        }
    }
}
