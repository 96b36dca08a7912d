package games.my.mrgs;

import static org.junit.Assert.assertEquals;

import com.GHL.launcher.Host;
import com.GHL.server.SdkServer;

import games.my.mrgs.internal.MRGServiceImplTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith( RobolectricTestRunner.class )
public class MRGSMetricsTest
{
    @Test
    public void fiveMetricsGoTogether() throws Exception
    {
        final Host host = Host.start();
        // The start's own metric may wait for four more: the game's first metric goes with four
        // others either way.
        for( int id = 901; id <= 905; id++ )
            MRGSMetrics.addMetric( id, 1, 2, 3 );
        MRGServiceImplTest.until( host, () -> merged( host ) != null );
        assertEquals( "1", merged( host ).queryParams().get( "multimetrics" ) );
        assertEquals( 5, ( (Map<?, ?>) SdkServer.nest( merged( host ).formParams() ).get( "metrics" ) ).size() );
        host.finish();
    }

    /** The addMetric request with the metric 901. */
    private static SdkServer.Request merged( final Host host )
    {
        return MRGServiceImplTest.actions( host, "addMetric" ).stream().filter( r -> r.formParams().containsValue( "901" ) ).findFirst().orElse( null );
    }
}
