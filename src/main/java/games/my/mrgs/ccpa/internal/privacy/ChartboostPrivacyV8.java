/*
 * Sends the CCPA choice to Chartboost entirely through reflection, so this code compiles without
 * the SDK. It resolves a CCPA_CONSENT enum constant, wraps it in a new CCPA object, and passes
 * that object with the activity to the static Chartboost.addDataUseConsent. Each step throws if a
 * class, constant or method is missing, and both callers catch and log the failure.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

class ChartboostPrivacyV8 extends BasePrivacy {

    private final static String LIBRARY_CLASS = "com.chartboost.sdk.Chartboost";
    private final static String CCPA_CLASS = "com.chartboost.sdk.Privacy.model.CCPA";
    private final static String CONSENT_ENUM = "com.chartboost.sdk.Privacy.model.CCPA$CCPA_CONSENT";
    private final static String DATA_USE_CONSENT_CLASS = "com.chartboost.sdk.Privacy.model.DataUseConsent";

    public ChartboostPrivacyV8(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    @NonNull
    public String getLibraryName() {
        return LIBRARY_CLASS;
    }

    /**
     * Builds the CCPA model through its one-argument constructor whose parameter type is the
     * consent enum, and returns the raw instance rather than the MRGSReflection wrapper.
     */
    private Object getDataUseConsentObject(Object consentEnum) throws ClassNotFoundException {
        return MRGSReflection.createInstance(
                CCPA_CLASS,
                new Class[]{Class.forName(CONSENT_ENUM)},
                consentEnum
        ).getOriginalInstance();
    }

    private Object getOptInSaleEnum() throws ClassNotFoundException {
        // The raw Class cast lets Enum.valueOf accept a class known only at run time; a missing
        // OPT_IN_SALE constant throws IllegalArgumentException, which the catch in allowShareData
        // logs.
        return Enum.valueOf((Class) Class.forName(CONSENT_ENUM), "OPT_IN_SALE");
    }

    private Object getOptOutSaleEnum() throws ClassNotFoundException {
        return Enum.valueOf((Class) Class.forName(CONSENT_ENUM), "OPT_OUT_SALE");
    }

    @Override
    public void allowShareData() {
        try {

            // The method lookup uses DataUseConsent as the second parameter type, not the CCPA
            // class of the object actually passed.
            Class[] parameterTypes = {Context.class, Class.forName(DATA_USE_CONSENT_CLASS)};
            Object consentEnum = getOptInSaleEnum();
            Object dataUseConsentObject = getDataUseConsentObject(consentEnum);

            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "addDataUseConsent", parameterTypes, activity, dataUseConsentObject);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Class[] parameterTypes = {Context.class, Class.forName(DATA_USE_CONSENT_CLASS)};
            Object consentEnum = getOptOutSaleEnum();
            Object dataUseConsentObject = getDataUseConsentObject(consentEnum);

            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "addDataUseConsent", parameterTypes, activity, dataUseConsentObject);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
