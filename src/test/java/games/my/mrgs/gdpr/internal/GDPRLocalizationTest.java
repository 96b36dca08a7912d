/*
 * Checks the agreement's language. With the device qualifiers set to Russian, the first page is in
 * Russian. After the default locale is switched to German, a fresh GDPR instance is expected to
 * show English text, and the agreement can still be accepted.
 */
package games.my.mrgs.gdpr.internal;

import static games.my.mrgs.gdpr.internal.GDPRShowReasonTest.show;
import static games.my.mrgs.gdpr.internal.GDPRShowReasonTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.GHL.launcher.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "ru-rRU" )
public class GDPRLocalizationTest
{
    @BeforeClass
    public static void inGermany()
    {
        System.setProperty( "sdk.country", "DE" );
    }

    @Test
    public void theAgreementIsInTheDevicesLanguageOrInEnglishForALanguageWithoutTexts() throws Exception
    {
        final Host host = Host.start();
        assertTrue( host.page(), host.page().startsWith( "Ваша конфиденциальность Чтобы начать игру" ) );
        assertTrue( host.page().endsWith( "Принять" ) );
        // Back closes the first agreement so that a fresh one can be shown.
        host.back();

        // Only the JVM default locale changes here, just before the new GDPR instance is set up.
        Locale.setDefault( Locale.GERMANY );
        assertEquals( "AGREEMENT_ACCEPTED", show( host, start( host ), "Your privacy To play", "about:blank?checkboxAgree" ) );
        host.finish();
    }
}
