/*
 * Robolectric tests of the UPnP path, which aim UpnpHelper at a gateway description URL through a
 * JVM system property. The first test starts ServerService with public access on a free port. It
 * expects RouterStandIn to hold the mapping and the network-info API to report the router's
 * external address and status, then stops the service and expects the mapping gone. The second
 * test aims at a port where nothing listens and expects a failed callback and an error status.
 */
package com.selnelia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class UpnpTest {

    /**
     * A field, not a local, so stopRouter can stop the server even when an assertion fails; it
     * stays null in the test that needs no router.
     */
    private RouterStandIn router;

    @After
    public void stopRouter() {
        // The property is JVM-wide, so it is cleared here, or later tests would read a URL whose
        // server has stopped.
        System.clearProperty(UpnpHelper.GATEWAY_PROPERTY);
        if (router != null)
            router.stop();
    }

    @Test
    public void publicServerMapsItsPortOnTheRouterAndStopRemovesIt() throws Exception {
        // Port 0 lets the system pick a free port, which descriptionUrl reads back; the address is
        // what GetExternalIPAddress answers, checked against routerExternalIp below.
        router = new RouterStandIn(0, "203.0.113.77");
        System.setProperty(UpnpHelper.GATEWAY_PROPERTY, router.descriptionUrl());
        int port = Api.freePort();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ServerService.class)
                .setAction(ServerService.ACTION_START).putExtra("enablePublic", true).putExtra("port", port);
        ServiceController<ServerService> service = Robolectric.buildService(ServerService.class, start).create();
        service.startCommand(0, 1);

        Api.await(() -> router.mappings().containsKey("TCP " + port));
        assertEquals("127.0.0.1:" + port + " (Selnelia Time Control)", router.mappings().get("TCP " + port));
        Api.await(() -> UpnpHelper.getLastStatus().contains(String.valueOf(port)));
        JSONObject info = Api.start().call("GET", "/api/network-info").getJSONObject("body");
        assertEquals("203.0.113.77", info.getString("routerExternalIp"));
        assertTrue(info.getString("upnpStatus").contains(String.valueOf(port)));

        service.withIntent(new Intent(start).setAction(ServerService.ACTION_STOP)).startCommand(0, 2);
        Api.await(() -> router.mappings().isEmpty());
    }

    @Test
    public void unreachableRouterIsReportedThroughCallbackAndStatus() throws Exception {
        System.setProperty(UpnpHelper.GATEWAY_PROPERTY, "http://127.0.0.1:" + Api.freePort() + "/rootDesc.xml");
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array because the lambda can only capture effectively final locals; it
        // starts true, so assertFalse shows the callback wrote false.
        boolean[] ok = { true };
        UpnpHelper.mapPort(RuntimeEnvironment.getApplication(), 8443, "x", (success, msg) -> {
            ok[0] = success;
            done.countDown();
        });
        // The latch waits up to 10 seconds for the callback, and countDown follows the write, so
        // ok[0] is read only after the callback has set it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(ok[0]);
        assertTrue(UpnpHelper.getLastStatus().startsWith("UPnP error"));
    }
}
