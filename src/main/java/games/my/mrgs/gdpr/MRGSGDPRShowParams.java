/*
 * Mutable settings for showing the GDPR agreement screen: HTML file names for the initial, update,
 * publisher update and PIPA pages, an advertising flag, a packed background color, and whether
 * external links open in a WebView. It also holds the automatic COPPA flow flag and optional
 * localized texts. Fields start at the file-name constants and false flags, and setters overwrite
 * them one at a time. copy gives a separate holder with the same values.
 */
package games.my.mrgs.gdpr;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MRGSGDPRShowParams {
    /**
     * Default file names; the file fields start from these and can later be set to null.
     */
    public static final String DEFAULT_FILE_AGREEMENT_INITIAL = "mrgsgdpr.html";
    public static final String DEFAULT_FILE_AGREEMENT_INITIAL_ADVERTISING = "mrgsgdpr_advertising.html";
    public static final String DEFAULT_FILE_AGREEMENT_UPDATE = "mrgsgdpr_update.html";
    public static final String DEFAULT_FILE_AGREEMENT_UPDATE_ADVERTISING = "mrgsgdpr_update_advertising.html";
    public static final String DEFAULT_FILE_PUBLISHER_UPDATE = "mrgsgdpr_publisher_update.html";

    public static final String DEFAULT_PIPA_FILE_AGREEMENT_INITIAL_ADVERTISING = "mrgspipa_advertising.html";

    @Nullable
    private String initialAgreementFile = DEFAULT_FILE_AGREEMENT_INITIAL;
    @Nullable
    private String updateAgreementFile = DEFAULT_FILE_AGREEMENT_UPDATE;
    @Nullable
    private String publisherUpdateFile = DEFAULT_FILE_PUBLISHER_UPDATE;
    @Nullable
    private String pipaInitialAgreementFile = DEFAULT_PIPA_FILE_AGREEMENT_INITIAL_ADVERTISING;
    private boolean withAdvertising = false;
    /**
     * ARGB packed into one int with alpha in the top byte; the default is opaque white.
     */
    private int backgroundColor = Color.WHITE;
    private boolean isExternalLinksInWebViewAllowed = false;
    private boolean isAutomaticCOPPAFlowEnabled = false;
    @Nullable
    private MRGSGDPRLocalization localization = null;

    public MRGSGDPRShowParams() {
    }

    /**
     * Copies field by field. The localization reference is shared, so both holders read the same
     * MRGSGDPRLocalization and its JSON.
     */
    public MRGSGDPRShowParams(@NonNull MRGSGDPRShowParams params) {
        this.initialAgreementFile = params.initialAgreementFile;
        this.updateAgreementFile = params.updateAgreementFile;
        this.publisherUpdateFile = params.publisherUpdateFile;
        this.pipaInitialAgreementFile = params.pipaInitialAgreementFile;
        this.withAdvertising = params.withAdvertising;
        this.backgroundColor = params.backgroundColor;
        this.isExternalLinksInWebViewAllowed = params.isExternalLinksInWebViewAllowed;
        this.isAutomaticCOPPAFlowEnabled = params.isAutomaticCOPPAFlowEnabled;
        this.localization = params.localization;
    }

    @NonNull
    public MRGSGDPRShowParams copy() {
        return new MRGSGDPRShowParams(this);
    }

    /**
     * Sets the flag that isExternalLinksInWebViewAllowed reads, even though the setter and getter
     * names differ.
     */
    public void setUseWebViewForExternalLinks(boolean value) {
        isExternalLinksInWebViewAllowed = value;
    }

    /**
     * Overloaded with the no-argument withAdvertising below, which reads this value back.
     */
    public void withAdvertising(boolean value) {
        this.withAdvertising = value;
    }

    public void setInitialAgreementFile(@Nullable String initialAgreementFile) {
        this.initialAgreementFile = initialAgreementFile;
    }

    public void setUpdateAgreementFile(@Nullable String updateAgreementFile) {
        this.updateAgreementFile = updateAgreementFile;
    }

    public void setPublisherUpdateFile(@Nullable String publisherUpdateFile) {
        this.publisherUpdateFile = publisherUpdateFile;
    }

    public void setPipaInitialAgreementFile(@Nullable String pipaInitialAgreementFile) {
        this.pipaInitialAgreementFile = pipaInitialAgreementFile;
    }

    public void setBackgroundColor(float red, float green, float blue) {
        // Alpha is fixed at 1, so the color is fully opaque.
        setBackgroundColor(red, green, blue, 1f);
    }

    /**
     * @param alpha 0.0f - 1.0f
     */
    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        // Each 0..1 component is scaled to 0..255 and rounded by adding 0.5 before the int cast;
        // for example 0.5 gives 127.5 + 0.5 = 128. Nothing is clamped, so inputs outside 0..1
        // spill into the neighbouring bytes. (1, 0, 0, 1) packs to 0xFFFF0000, opaque red.
        red *= 255;
        green *= 255;
        blue *= 255;
        alpha *= 255;
        this.backgroundColor = ((int) (red + 0.5f)) << 16
                | ((int) (alpha + 0.5f)) << 24
                | ((int) (green + 0.5f)) << 8
                | ((int) (blue + 0.5f));
    }

    public void setBackgroundColor(int red, int green, int blue) {
        // Color.rgb takes 0..255 components and sets alpha to 0xFF, so this variant is always
        // opaque.
        this.backgroundColor = Color.rgb(red, green, blue);
    }

    @Nullable
    public MRGSGDPRLocalization getLocalization() {
        return localization;
    }

    public boolean withAdvertising() {
        return withAdvertising;
    }

    @Nullable
    public String getInitialAgreementFile() {
        return initialAgreementFile;
    }

    @Nullable
    public String getPipaInitialAgreementFile() {
        return pipaInitialAgreementFile;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Nullable
    public String getPublisherUpdateFile() {
        return publisherUpdateFile;
    }

    @Nullable
    public String getUpdateAgreementFile() {
        return updateAgreementFile;
    }

    public boolean isExternalLinksInWebViewAllowed() {
        return isExternalLinksInWebViewAllowed;
    }

    /**
     * toString prints this flag under the name isCCPAFlowEnabled.
     */
    public boolean isAutomaticCOPPAFlowEnabled() {
        return isAutomaticCOPPAFlowEnabled;
    }

    public void setAutomaticCOPPAFlowEnabled(boolean value) {
        this.isAutomaticCOPPAFlowEnabled = value;
    }

    public void setLocalization(@Nullable MRGSGDPRLocalization localization) {
        this.localization = localization;
    }

    @NonNull
    @Override
    public String toString() {
        // The localization is printed through its own toString, which MRGSGDPRLocalization does
        // not override, so only its class name and hash appear.
        return "MRGSGDPRShowParams{" +
            "initialAgreementFile='" + initialAgreementFile + '\'' +
            ", updateAgreementFile='" + updateAgreementFile + '\'' +
            ", publisherUpdateFile='" + publisherUpdateFile + '\'' +
            ", papInitialAgreementFile='" + pipaInitialAgreementFile + '\'' +
            ", withAdvertising=" + withAdvertising +
            ", backgroundColor=" + backgroundColor +
            ", isExternalLinksInWebViewAllowed=" + isExternalLinksInWebViewAllowed +
            ", isCCPAFlowEnabled=" + isAutomaticCOPPAFlowEnabled +
            ", localization=" + localization +
            '}';
    }
}
