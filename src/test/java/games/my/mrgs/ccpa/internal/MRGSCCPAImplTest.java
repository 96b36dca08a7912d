/*
 * Checks the user's CCPA choice on a device whose country property is US. A choice set through
 * MRGSGDPR is stored and applied at once to the IAB US privacy preference, IronSource's
 * do_not_sell metadata, AppsFlyer's sharing filter, Facebook's data processing options and a
 * Firebase user property. A new MRGSCCPAImpl applies the stored choice to freshly reset SDK state.
 * resetModule forgets both the choice and the region, and the region comes back only after a
 * fetch. assertShared checks all five settings for one choice.
 */
package games.my.mrgs.ccpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.GHL.launcher.Host;
import com.appsflyer.AppsFlyerLib;
import com.facebook.StandInStore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.gdpr.MRGSGDPR;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The user's choice about the sale of their data, for a user in the US. */
@RunWith( RobolectricTestRunner.class )
public class MRGSCCPAImplTest
{
    @BeforeClass
    public static void inTheUs()
    {
        // Set once for the class, before any Host start in this class.
        System.setProperty( "sdk.country", "US" );
    }

    @Test
    public void theChoiceIsStoredAndGoesToTheAdSdksAtOnceAndAtTheNextStart() throws Exception
    {
        final Host host = Host.start();
        final Activity game = host.game();
        final MRGSGDPR gdpr = MRGSGDPR.getInstance();
        // The US region is what makes the CCPA button show.
        assertTrue( gdpr.shouldShowCCPAButton( game ) );

        gdpr.setUserChangedCCPAPreferences( game, MRGSCCPA.USER_PREFERENCE_NOT_SHARING );
        assertEquals( MRGSCCPA.USER_PREFERENCE_NOT_SHARING, gdpr.getCurrentCCPAUserPreference( game ) );
        assertShared( game, false );

        // A new start of the app applies the stored choice to the SDKs, new in the process.
        AppsFlyerLib.reset();
        StandInStore.reset();
        new MRGSCCPAImpl( game );
        // After the reset, only the constructor, reading the stored "not sharing" choice, can have
        // set the filter to "all".
        assertEquals( List.of( "all" ), AppsFlyerLib.getInstance().getSharingFilter() );

        gdpr.setUserChangedCCPAPreferences( game, MRGSCCPA.USER_PREFERENCE_SHARE );
        assertShared( game, true );

        // A reset forgets the choice, so the SDKs share again, and the region, which the next fetch finds again.
        gdpr.setUserChangedCCPAPreferences( game, MRGSCCPA.USER_PREFERENCE_NOT_SHARING );
        gdpr.resetModule( game );
        assertShared( game, true );
        final MRGSCCPAImpl ccpa = (MRGSCCPAImpl) MRGSCCPA.getInstance( game );
        // The region was forgotten by the reset: isUnderCCPA stays false until the fetch runs with
        // the app id and settle() lets it finish.
        assertFalse( ccpa.isUnderCCPA() );
        ccpa.fetchCountryIfNeeded( game, MRGSApplication.getInstance().getAppId() );
        host.settle();
        assertTrue( ccpa.isUnderCCPA() );
        host.finish();
    }

    private static void assertShared( final Activity game, final boolean shared ) throws Exception
    {
        // The stored value is "1YN-" when data is shared and "1YY-" when it is not.
        assertEquals( shared ? "1YN-" : "1YY-", PreferenceManager.getDefaultSharedPreferences( game ).getString( "IABUSPrivacy_String", null ) );
        // do_not_sell holds the opposite of shared, as a string.
        assertEquals( String.valueOf( !shared ), IronSource.getMetaData().get( "do_not_sell" ) );
        assertEquals( shared ? List.of() : List.of( "all" ), AppsFlyerLib.getInstance().getSharingFilter() );
        // The "LDU" option is listed only when the user does not share.
        assertEquals( shared ? "[]" : "[\"LDU\"]", StandInStore.dataProcessingOptions( game ).getJSONArray( "options" ).toString() );
        // allow_personalized_ads equals shared, as a string.
        assertEquals( String.valueOf( shared ), FirebaseAnalytics.getInstance( game ).getUserProperty( "allow_personalized_ads" ) );
    }
}
