/*
 * Checks three receivers of the game: the install referrer kept by InstallReceiver, the log
 * request that is answered only when it carries the valid sign, and the error report archive from
 * ErrorReportGenerator. Each test starts and finishes its own host, and host.writeFile puts files
 * into the game's storage before they are read back.
 */
package com.sellevan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.GHL.launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith( RobolectricTestRunner.class )
public class ReceiversTest
{
    @Test
    public void installReferrerIsKeptUntilCleared() throws Exception
    {
        final Host host = Host.start();
        final Context game = host.game();
        assertEquals( "", InstallReceiver.getData( game ) );
        // The data is split at "|" into pairs, each split at its first "=", so
        // "referrer=utm_source=news&utm_medium=mail" keeps "utm_source=news&utm_medium=mail" as
        // the value of "referrer".
        host.sendReferrer( "referrer=utm_source=news&utm_medium=mail|extra=1" );
        assertEquals( "{\"referrer\":\"utm_source=news&utm_medium=mail\",\"extra\":\"1\"}", InstallReceiver.getData( game ) );
        InstallReceiver.clearData( game );
        assertEquals( "", InstallReceiver.getData( game ) );
        host.finish();
    }

    @Test
    public void logsGoOnlyToARequestWithTheSign() throws Exception
    {
        final Host host = Host.start();
        host.writeFile( "curr_log.txt", "log" );
        host.writeFile( "profile.json", "{}" );
        final String provider = "content://com.sellevan.defense.android.prod.fileprovider/files/";
        // Of the four names, only the two files that exist come back as file provider URIs;
        // "missing.txt" and the name that leads out of the folder are left out.
        assertEquals( "Success; com.example.tool got [package=com.sellevan.defense.android.prod files=["
                        + provider + "curr_log.txt, " + provider + "profile.json]]",
                host.askForLogs( "rbx.sign.valid", "com.example.tool", "curr_log.txt|missing.txt|../shared_prefs/x.xml|profile.json" ) );
        // A request with another sign is refused.
        assertEquals( "Invalid sign", host.askForLogs( "rbx.sign.wrong", "com.example.tool", "curr_log.txt" ) );
        host.finish();
    }

    @Test
    public void errorReportZipsTheLogsThatExist() throws Exception
    {
        final Host host = Host.start();
        final Context game = host.game();
        // The name is the prefix, an underscore, a four-digit year and five two-digit fields, then
        // ".zip".
        assertTrue( ErrorReportGenerator.generateFileName( "engineer" ).matches( "engineer_\\d{4}(_\\d\\d){5}\\.zip" ) );
        host.writeFile( "curr_log.txt", "current" );
        host.writeFile( "profile.json", "{}" );
        final File zip = new File( game.getCacheDir(), "report.zip" );
        assertTrue( ErrorReportGenerator.writeArchive( game, Uri.fromFile( zip ) ) );
        final List<String> entries = new ArrayList<>();
        try( ZipInputStream in = new ZipInputStream( new FileInputStream( zip ) ) )
        {
            for( ZipEntry e; ( e = in.getNextEntry() ) != null; )
                entries.add( e.getName() + "=" + new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
        // Only the logs that exist are zipped, in this order, each with its content.
        assertEquals( List.of( "curr_log.txt=current", "profile.json={}" ), entries );
        // A destination below a regular file cannot be created, so writeArchive returns false.
        assertFalse( ErrorReportGenerator.writeArchive( game, Uri.fromFile( new File( zip, "no/such/dir.zip" ) ) ) );
        host.finish();
    }
}
