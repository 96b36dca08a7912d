/*
 * Checks that an exception left uncaught on the thread that started the SDK is posted to the SDK's
 * server as a crashReport action and is also passed on to the default handler that was in place
 * before. The report goes out in the background, so the test polls with MRGServiceImplTest.until.
 * The report's form params are then checked for the exception class, message, thread name and
 * stack trace.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.GHL.launcher.Host;

import games.my.mrgs.internal.MRGServiceImplTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith( RobolectricTestRunner.class )
public class MRGSCrashReportsTest
{
    @Test
    public void uncaughtExceptionIsSentThenHandedToTheEarlierHandler() throws Exception
    {
        final Host host = Host.start();
        final List<Throwable> handedOn = new ArrayList<>();
        // The runtime's default handler is saved and put back in finally, so the recording handler
        // cannot outlive this test.
        final Thread.UncaughtExceptionHandler runtime = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler( ( thread, e ) -> handedOn.add( e ) );
        final RuntimeException crash = new RuntimeException( "boom" );
        try
        {
            // Uncaught on the thread that started the SDK, handed to the thread's handler as the runtime does.
            final Thread thread = Thread.currentThread();
            thread.getUncaughtExceptionHandler().uncaughtException( thread, crash );
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler( runtime );
        }
        // The same Throwable object reached the earlier default handler, once.
        assertEquals( List.of( crash ), handedOn );

        // The report is sent asynchronously, so this waits until exactly one crashReport has
        // arrived.
        MRGServiceImplTest.until( host, () -> MRGServiceImplTest.actions( host, "crashReport" ).size() == 1 );
        final Map<String, String> report = MRGServiceImplTest.actions( host, "crashReport" ).get( 0 ).formParams();
        assertEquals( "java.lang.RuntimeException", report.get( "exception" ) );
        assertEquals( "boom", report.get( "message" ) );
        assertEquals( Thread.currentThread().getName(), report.get( "thread" ) );
        // The exception was created in this test, so its stack trace text names this class.
        assertTrue( report.get( "stackTrace" ).contains( "MRGSCrashReportsTest" ) );
        host.finish();
    }
}
