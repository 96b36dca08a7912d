/*
 * Stand-in for the Moloco SDK's MolocoPrivacy: the privacy settings the app hands the SDK (user
 * consent, age restriction, do not sell). Like the SDK, it keeps the last settings in memory for
 * the process.
 */
package com.moloco.sdk.publisher.privacy;

public final class MolocoPrivacy
{
    /** One set of settings, as the app built it. */
    public static final class PrivacySettings
    {
        public final boolean isUserConsent;
        public final boolean isAgeRestrictedUser;
        public final boolean isDoNotSell;

        public PrivacySettings( final boolean isUserConsent, final boolean isAgeRestrictedUser, final boolean isDoNotSell )
        {
            this.isUserConsent = isUserConsent;
            this.isAgeRestrictedUser = isAgeRestrictedUser;
            this.isDoNotSell = isDoNotSell;
        }

        @Override
        public String toString()
        {
            return "PrivacySettings{userConsent=" + isUserConsent + ", ageRestricted=" + isAgeRestrictedUser + ", doNotSell=" + isDoNotSell + "}";
        }
    }

    private static volatile PrivacySettings s_settings;

    private MolocoPrivacy()
    {
    }

    public static void setPrivacy( final PrivacySettings settings )
    {
        if( settings == null )
            throw new IllegalArgumentException( "settings must not be null" );
        s_settings = settings;
    }
}
