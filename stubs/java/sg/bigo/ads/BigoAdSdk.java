/*
 * Stand-in for the Bigo Ads SDK's BigoAdSdk entry point: only the user consent the app gives it.
 * Each kind of consent is kept per install (SharedPreferences), the last call wins.
 */
package sg.bigo.ads;

import android.content.Context;
import android.content.SharedPreferences;

public final class BigoAdSdk
{
    private static final String PREFS = "bigo_ads_standin";
    private static final String KEY_PREFIX = "consent_";

    private BigoAdSdk()
    {
    }

    private static SharedPreferences prefs( final Context context )
    {
        return context.getApplicationContext().getSharedPreferences( PREFS, Context.MODE_PRIVATE );
    }

    public static void setUserConsent( final Context context, final ConsentOptions option, final boolean consent )
    {
        if( context == null || option == null )
            throw new IllegalArgumentException( "context and option must not be null" );
        prefs( context ).edit().putBoolean( KEY_PREFIX + option.name(), consent ).apply();
    }
}
