/*
 * Lists the optional SDK modules that may be bundled with the app, each as a package path plus a
 * class name that together give a fully qualified class name for reflective loading. The module
 * manager walks values() in declaration order, so the order of the constants here is the order in
 * which present modules are created, initialised and later notified.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum MRGSModules {
    /**
     * Each pair is the package and the simple class name; only classes that actually exist on the
     * classpath at runtime become modules, so an absent entry is skipped silently.
     */
    MOB_TRACKING("games.my.mrgs.mobtracking", "MRGSMobTrackingModuleProxy"),
    BILLING("games.my.mrgs.billing", "MRGSBillingModule"),
    DIDOMI("games.my.mrgs.didomi.internal", "MRGSDidomiModule"),
    IN_TOUCH_PAY("games.my.mrgs.billing.intouchpay", "MRGSInTouchPayModuleProxy"),
    STORE_BILLING("games.my.mrgs.billing.store", "MRGSBillingStoreModuleProxy"),
    NOTIFICATIONS("games.my.mrgs.notifications.internal", "MRGSNotificationsModule"),
    STORE_NOTIFICATIONS("games.my.mrgs.notifications.store", "MRGSNotificationsStoreModuleProxy"),
    GDPR("games.my.mrgs.gdpr.internal", "MRGSGDPRModule"),
    MY_GAMES_SUPPORT("games.my.mrgs.support.internal", "MRGSMyGamesSupportModule"),
    ANALYTICS("games.my.mrgs.analytics.internal", "MRGSAnalyticsModule"),
    FIREBASE("games.my.mrgs.firebase.internal", "MRGSFirebaseModule"),
    ADVERTISING("games.my.mrgs.advertising.internal", "MRGSAdvertisingModule"),
    IRON_SOURCE("games.my.mrgs.ironsource.internal", "MRGSIronSourceModule"),
    GAME_CENTER("games.my.mrgs.gc", "MRGSGameCenterModule"),

    AUTHENTICATION("games.my.mrgs.authentication.internal", "MRGSAuthenticationModule"),
    AUTHENTICATION_AMAZON("games.my.mrgs.authentication.amazon.internal", "MRGSAuthenticationAmazonModule"),
    AUTHENTICATION_FB("games.my.mrgs.authentication.facebook.internal", "MRGSFacebookAuthenticationModule"),
    AUTHENTICATION_GOOGLE_SIGN_IN("games.my.mrgs.authentication.google.signin.internal", "MRGSGoogleSignInModule"),
    AUTHENTICATION_GOOGLE_PLAY_GAMES("games.my.mrgs.authentication.google.play.internal", "MRGSGooglePlayGameModule"),
    IN_TOUCH("games.my.mrgs.authentication.intouch", "MRGSInTouchModuleProxy"),
    IN_TOUCH_ID("games.my.mrgs.authentication.intouchid", "MRGSInTouchIdModuleProxy"),

    REC_SYS("games.my.mrgs.recsys.internal", "MRGSRecommendationsModule"),
    SHOWCASE("games.my.mrgs.showcase.internal", "MRGSShowcaseModule");


    /**
     * Package part only, without a trailing dot; fullName() supplies the separator.
     */
    @NonNull
    public final String path;
    @NonNull
    public final String moduleName;

    MRGSModules(@NonNull String path, @NonNull String moduleName) {
        this.path = path;
        this.moduleName = moduleName;
    }

    @NonNull
    public String fullName() {
        // Example: BILLING gives "games.my.mrgs.billing" + "." + "MRGSBillingModule" =
        // "games.my.mrgs.billing.MRGSBillingModule", the name passed to class lookup.
        return path + "." + moduleName;
    }

}
