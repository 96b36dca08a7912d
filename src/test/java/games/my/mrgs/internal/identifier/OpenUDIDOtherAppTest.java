/*
 * Tests how the SDK gets an OpenUDID from another installed app's OpenUDID service through a
 * Messenger binding. otherAppsService installs that app with a service answering ACTION and grants
 * this app the permission to ask it, and Robolectric's shadows decide what each bindService gets.
 * The first test runs the whole SDK and expects the other app's id to be returned and cached; the
 * other two call MRGSOpenUdidClient alone through ask and expect a single answer when a bind
 * fails, and an unbind too when a connection is lost, dies or is null.
 */
package games.my.mrgs.internal.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

/** A new install on a device where another app with the SDK already has an OpenUDID (one start: one test; the other tests ask the client alone). */
@RunWith( RobolectricTestRunner.class )
public class OpenUDIDOtherAppTest
{
    /**
     * The intent action the other app's service answers, registered in otherAppsService.
     */
    private static final String ACTION = "games.my.mrgs.intent.action.OPEN_UDID";

    @Test
    public void theIdIsTakenFromTheOtherAppsService() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        // The other app's OpenUDID service answers with the id it keeps.
        final ComponentName service = otherAppsService( app );
        // The handler replies to each request with the same what and the id in its data under
        // udid, sent to the Messenger the request gave in replyTo.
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
                // A failed send is rethrown so it fails the test instead of leaving the list
                // empty.
                throw new IllegalStateException( e );
            }
            return true;
        } ) );
        // Robolectric connects a bindService for this component to the Messenger's binder instead
        // of a real service.
        shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( new Intent().setComponent( service ), service, binder.getBinder() );

        final Host host = Host.start();
        final List<String> got = new ArrayList<>();
        MRGSDevice.getInstance().getOpenUDID( got::add );
        // One settle may not be enough for the bind and the reply to finish, so it repeats until
        // an answer arrives, at most 50 times.
        for( int i = 0; i < 50 && got.isEmpty(); i++ )
            host.settle();
        assertEquals( List.of( "udid-of-the-other-app" ), got );
        // The answer is also cached in this app's own open_udid_cache under openUdid.
        assertEquals( "udid-of-the-other-app", app.getSharedPreferences( "open_udid_cache", Context.MODE_PRIVATE ).getString( "openUdid", null ) );
        host.finish();
    }

    @Test
    public void aServiceThatCannotBeBoundEndsTheRoundAsAFailure()
    {
        final Application app = RuntimeEnvironment.getApplication();
        // Robolectric's bindService returns false for this component, and the client must answer
        // once with an IllegalStateException.
        shadowOf( app ).declareComponentUnbindable( otherAppsService( app ) );
        final List<Object> got = ask( app );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( 1, got.size() );
        assertTrue( got.get( 0 ) instanceof IllegalStateException );
    }

    @Test
    public void aLostDeadOrNullBindingEndsTheRoundAsAFailureAndIsUnbound()
    {
        final Application app = RuntimeEnvironment.getApplication();
        final ComponentName service = otherAppsService( app );
        // This service takes the request and never replies.
        final Messenger silent = new Messenger( new Handler( Looper.getMainLooper(), msg -> true ) );
        shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( new Intent().setComponent( service ), service, silent.getBinder() );
        // The test reads this list after each ask and takes its last entry as the connection that
        // ask just bound.
        final List<ServiceConnection> bound = shadowOf( app ).getBoundServiceConnections();

        // Connected, then the service's process dies before it replies.
        List<Object> got = ask( app );
        // Robolectric posts the connect callback to the main looper, so idling connects the client
        // before the loss is simulated.
        shadowOf( Looper.getMainLooper() ).idle();
        ServiceConnection call = bound.get( bound.size() - 1 );
        // Called directly, as Android does when the bound service's process dies.
        call.onServiceDisconnected( service );
        assertEquals( 1, got.size() );
        assertTrue( shadowOf( app ).getUnboundServiceConnections().contains( call ) );

        // Android reports a dead binding, and then a null binding, before connecting.
        got = ask( app );
        call = bound.get( bound.size() - 1 );
        call.onBindingDied( service );
        assertEquals( 1, got.size() );
        assertTrue( shadowOf( app ).getUnboundServiceConnections().contains( call ) );
        got = ask( app );
        call = bound.get( bound.size() - 1 );
        call.onNullBinding( service );
        assertEquals( 1, got.size() );
        assertTrue( shadowOf( app ).getUnboundServiceConnections().contains( call ) );
    }

    /** Installs another app with an OpenUDID service and grants this app the permission to ask it. */
    private static ComponentName otherAppsService( final Application app )
    {
        // Android grants the app its own signature permission at install.
        shadowOf( app ).grantPermissions( app.getPackageName() + ".permission.OPEN_UDID" );
        // A package named com.example.othergame with a service of MRGSOpenUDIDService's class name
        // that answers ACTION.
        final PackageInfo other = new PackageInfo();
        other.packageName = "com.example.othergame";
        shadowOf( app.getPackageManager() ).installPackage( other );
        final ComponentName service = new ComponentName( other.packageName, MRGSOpenUDIDService.class.getName() );
        shadowOf( app.getPackageManager() ).addServiceIfNotPresent( service );
        shadowOf( app.getPackageManager() ).addIntentFilterForService( service, new IntentFilter( ACTION ) );
        return service;
    }

    /** Asks a new client for the OpenUDID; the list gets its answer, the udid or the failure. */
    private static List<Object> ask( final Application app )
    {
        final List<Object> got = new ArrayList<>();
        // Either callback adds one entry, so the list's size counts the answers the round gave.
        MRGSOpenUdidClient.getClient( app ).getOpenUDID( new MRGSOpenUdidClient.ResultCallback()
        {
            @Override
            public void onSuccess( final String uuid )
            {
                got.add( uuid );
            }

            @Override
            public void onFailure( final Exception error )
            {
                got.add( error );
            }
        } );
        return got;
    }
}
