package games.my.mrgs.internal.identifier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.GHL.launcher.Host;

import games.my.mrgs.MRGSDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A new install on a device where another app with the SDK already has an OpenUDID (one start: one test). */
@RunWith( RobolectricTestRunner.class )
public class OpenUDIDOtherAppTest
{
    private static final String ACTION = "games.my.mrgs.intent.action.OPEN_UDID";

    @Test
    public void theIdIsTakenFromTheOtherAppsService() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        // Android grants the app its own signature permission at install.
        shadowOf( app ).grantPermissions( app.getPackageName() + ".permission.OPEN_UDID" );
        // The other app and its OpenUDID service, which answers with the id it keeps.
        final PackageInfo other = new PackageInfo();
        other.packageName = "com.example.othergame";
        shadowOf( app.getPackageManager() ).installPackage( other );
        final ComponentName service = new ComponentName( other.packageName, MRGSOpenUDIDService.class.getName() );
        shadowOf( app.getPackageManager() ).addServiceIfNotPresent( service );
        shadowOf( app.getPackageManager() ).addIntentFilterForService( service, new IntentFilter( ACTION ) );
        final Messenger binder = new Messenger( new Handler( Looper.getMainLooper(), msg -> {
            final Message reply = Message.obtain( null, msg.what );
            final Bundle data = new Bundle();
            data.putString( "udid", "udid-of-the-other-app" );
            reply.setData( data );
            try
            {
                msg.replyTo.send( reply );
            }
            catch( RemoteException e )
            {
                throw new IllegalStateException( e );
            }
            return true;
        } ) );
        shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( new Intent().setComponent( service ), service, binder.getBinder() );

        final Host host = Host.start();
        final List<String> got = new ArrayList<>();
        MRGSDevice.getInstance().getOpenUDID( got::add );
        for( int i = 0; i < 50 && got.isEmpty(); i++ )
            host.settle();
        assertEquals( List.of( "udid-of-the-other-app" ), got );
        assertEquals( "udid-of-the-other-app", app.getSharedPreferences( "open_udid_cache", Context.MODE_PRIVATE ).getString( "openUdid", null ) );
        host.finish();
    }
}
