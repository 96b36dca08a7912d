/*
 * Tests MRGSSettings in two ways: options saved with saveSettings and read back by a fresh
 * instance through latestOptions, and MRGService.xml text fed to its private parse method by
 * reflection. The round trip sets most options away from their defaults, then checks that options
 * left alone come back at their defaults. The XML cases check the options read from the Options
 * element, the ExternalSDK elements kept as attribute maps in getXmlParams, and the platform check
 * that makes parse fail.
 */
package games.my.mrgs.internal.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

@RunWith( RobolectricTestRunner.class )
public class MRGSSettingsTest
{
    /** The options the SDK saved at its start, as a later start reads them back. */
    private static MRGServiceParams saveAndReadBack( final MRGServiceParams params )
    {
        final Context context = RuntimeEnvironment.getApplication();
        final MRGSSettings saved = new MRGSSettings();
        saved.setOptions( params );
        saved.saveSettings( context );
        // Reading through a second MRGSSettings means the options come from what saveSettings
        // stored for this context, not from the first instance.
        return new MRGSSettings().latestOptions( context );
    }

    @Test
    public void savedOptionsReadBackTheSame() throws Exception
    {
        // Most values set below differ from the defaults checked further down, so one dropped in
        // saving would not read back as set.
        final MRGServiceParams params = MRGServiceParams.init( "app", "secret", MRGSPlatform.ANDROID );
        params.setDebuggable( true );
        params.setTestDevice( true );
        params.setCrashReportEnabled( true );
        params.setPushIcon( "icon" );
        params.setPushIconLarge( "large" );
        params.setDeferredPushStart( true );
        params.setClearNotificationTrayEnabled( false );
        params.setBillingSubstitution( "substitute" );
        params.setAutomaticPaymentTracking( false );
        params.setUtmSource( "utm" );
        params.setUserAnonymizationEnabled( true );
        params.setBillingVersionAtFirstRun( 2 );
        final MRGServiceParams read = saveAndReadBack( params );
        assertEquals( "app", read.getAppId() );
        assertEquals( "secret", read.getAppSecret() );
        assertEquals( MRGSPlatform.ANDROID, read.getPlatform() );
        assertTrue( read.isDebuggable() && read.isTestDevice() && read.isCrashReportEnabled() );
        assertEquals( "icon", read.getPushIcon() );
        assertEquals( "large", read.getPushIconLarge() );
        assertTrue( read.isDeferredPushStart() );
        assertFalse( read.isClearNotificationTrayEnabled() );
        assertEquals( "substitute", read.getBillingSubstitution() );
        assertFalse( read.isAutomaticPaymentTracking() );
        assertEquals( "utm", read.getUtmSource() );
        assertTrue( read.isUserAnonymizationEnabled() );
        assertEquals( 2, read.getBillingVersionAtFirstRun() );

        // Options left at their defaults come back at their defaults.
        final MRGServiceParams defaults = saveAndReadBack( MRGServiceParams.init( "app", "secret", MRGSPlatform.ANDROID ) );
        assertFalse( defaults.isDebuggable() || defaults.isDeferredPushStart() || defaults.isUserAnonymizationEnabled() );
        assertTrue( defaults.isClearNotificationTrayEnabled() && defaults.isAutomaticPaymentTracking() );
        assertNull( defaults.getPushIcon() );
        assertNull( defaults.getPushIconLarge() );
        assertNull( defaults.getBillingSubstitution() );
        assertNull( defaults.getUtmSource() );
        assertEquals( MRGServiceParams.DEFAULT_BILLING_VERSION, defaults.getBillingVersionAtFirstRun() );
    }

    /** MRGSSettings reading assets/MRGService.xml with this content. */
    private static boolean parse( final MRGSSettings settings, final String xml ) throws Exception
    {
        // parse is private and takes the XML stream, the app id and the secret; it is reached by
        // reflection and its Boolean result is unboxed.
        final Method parse = MRGSSettings.class.getDeclaredMethod( "parse", InputStream.class, String.class, String.class );
        parse.setAccessible( true );
        // The app id passed here is what getAppId returns afterwards.
        return (Boolean) parse.invoke( settings, new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ), "app", "secret" );
    }

    @Test
    public void xmlGivesTheOptionsAndTheExternalSdks() throws Exception
    {
        final MRGSSettings settings = new MRGSSettings();
        // The XML shows the reading rules: values are trimmed, an unknown option is ignored, and
        // the value 1 leaves clearNotificationTray false.
        assertTrue( parse( settings, "<MRGService>\n"
                + " <Options>\n  <platform>android</platform>\n  <debug>true</debug>\n  <pushIcon> icon </pushIcon>\n"
                + "  <clearNotificationTray>1</clearNotificationTray>\n  <billingVersionAtFirstRun>2</billingVersionAtFirstRun>\n"
                + "  <unknownOption>x</unknownOption>\n </Options>\n"
                + " <ExternalSDK>\n  <AppsFlyer devKey=\" key \" debug=\"false\"/>\n  <Firebase/>\n </ExternalSDK>\n"
                + "</MRGService>" ) );
        final MRGServiceParams options = settings.getOptions();
        assertEquals( "app", options.getAppId() );
        assertEquals( MRGSPlatform.ANDROID, options.getPlatform() );
        assertTrue( options.isDebuggable() );
        assertFalse( options.isTestDevice() );
        assertEquals( "icon", options.getPushIcon() );
        assertFalse( options.isClearNotificationTrayEnabled() );
        // Not in the XML, so it keeps its default, true.
        assertTrue( options.isAutomaticPaymentTracking() );
        assertEquals( 2, options.getBillingVersionAtFirstRun() );
        // Two ExternalSDK children give two entries keyed by element name; attribute values are
        // trimmed, and an element with no attributes gives an empty object.
        assertEquals( 2, settings.getXmlParams().size() );
        assertEquals( "{\"devKey\":\"key\",\"debug\":\"false\"}", settings.getXmlParams().get( "AppsFlyer" ).toString() );
        assertEquals( "{}", settings.getXmlParams().get( "Firebase" ).toString() );
    }

    @Test
    public void xmlWithoutExternalSdksGivesTheOptionsAndAnUnknownPlatformFails() throws Exception
    {
        final MRGSSettings settings = new MRGSSettings();
        // The upper-case platform name is accepted as well as the lower-case one above.
        assertTrue( parse( settings, "<MRGService><Options><platform>ANDROID</platform><testDevice>true</testDevice></Options></MRGService>" ) );
        assertTrue( settings.getOptions().isTestDevice() );
        // Without an ExternalSDK element the map is empty, not null.
        assertEquals( 0, settings.getXmlParams().size() );

        // An unrecognised platform name makes parse return false.
        assertFalse( parse( new MRGSSettings(), "<MRGService><Options><platform>console</platform></Options></MRGService>" ) );
    }
}
