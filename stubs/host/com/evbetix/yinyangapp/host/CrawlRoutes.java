package com.evbetix.yinyangapp.host;

import com.evbetix.yinyangapp.flightroutes.FlightRouteCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Host stand-in for the route crawler's start command: FlightRouteCache.main logs through
 * android.util.Log, so it runs under Robolectric, with its log printed and FlightAware answered by
 * the web-services stand-in, for crawl.seconds, from the folder the tests run in (run.dir).
 */
@RunWith(RobolectricTestRunner.class)
public class CrawlRoutes {

    @Test
    public void crawl() throws Exception {
        WebStandIn.startAsProxy();
        ShadowLog.stream = System.out;
        FlightRouteCache.main(new String[0]);
        Thread.sleep(1000L * Integer.parseInt(System.getProperty("crawl.seconds", "30")));
    }
}
