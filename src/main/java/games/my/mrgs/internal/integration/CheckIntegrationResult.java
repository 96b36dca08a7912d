package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

/**
 * The server's part of the integration check, read from the "response" of its answer:
 * {"invalidPlatform": bool, "emptyPaymentsSecret": bool, "invalidPaymentsSettings": text,
 * "applicationId": the bundle id the server has for the app}. A flag may also come as 0/1 or as
 * text; a missing value reads as false or "".
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class CheckIntegrationResult {

    private final boolean invalidPlatform;
    private final boolean emptyPaymentsSecret;
    @NonNull
    private final String invalidPaymentsSettings;
    @NonNull
    private final String applicationId;

    private CheckIntegrationResult(boolean invalidPlatform, boolean emptyPaymentsSecret,
                                   @NonNull String invalidPaymentsSettings, @NonNull String applicationId) {
        this.invalidPlatform = invalidPlatform;
        this.emptyPaymentsSecret = emptyPaymentsSecret;
        this.invalidPaymentsSettings = invalidPaymentsSettings;
        this.applicationId = applicationId;
    }

    @NonNull
    public static CheckIntegrationResult fromMap(@NonNull MRGSMap response) {
        return new CheckIntegrationResult(
                flag(response.get("invalidPlatform")),
                flag(response.get("emptyPaymentsSecret")),
                text(response.get("invalidPaymentsSettings")),
                text(response.get("applicationId")));
    }

    private static boolean flag(@Nullable Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    @NonNull
    private static String text(@Nullable Object value) {
        return value != null ? value.toString() : "";
    }

    public boolean isInvalidPlatform() {
        return invalidPlatform;
    }

    public boolean isEmptyPaymentsSecret() {
        return emptyPaymentsSecret;
    }

    /**
     * What is wrong with the payment settings; never null, empty when nothing is.
     */
    @NonNull
    public String getInvalidPaymentsSettings() {
        return invalidPaymentsSettings;
    }

    @NonNull
    public String getApplicationId() {
        return applicationId;
    }

    @NonNull
    @Override
    public String toString() {
        return "CheckIntegrationResult{invalidPlatform=" + invalidPlatform
                + ", emptyPaymentsSecret=" + emptyPaymentsSecret
                + ", invalidPaymentsSettings='" + invalidPaymentsSettings + '\''
                + ", applicationId='" + applicationId + "'}";
    }
}
