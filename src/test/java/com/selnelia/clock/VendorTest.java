package com.selnelia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VendorStandIn;

/** J27 vendor services, against the vendor's stand-in (stubs/) on this machine. */
@RunWith(RobolectricTestRunner.class)
public class VendorTest {

    private static final Path VERSION = Path.of("stubs/standin/version.json");

    private static VendorStandIn vendor() throws Exception {
        return new VendorStandIn(443, Path.of("target/vendor-standin.p12"), "changeit", VERSION);
    }

    @Test
    public void updateCheckAndPortalGoThroughTheVendorsServer() throws Exception {
        Api api = Api.start();
        String admin = api.admin();
        VendorStandIn vendor = vendor();
        try {
            JSONObject update = api.call("GET", "/api/proxy-check-update", "sessionToken", admin);
            assertEquals(200, update.getInt("status"));
            assertEquals(new JSONObject(Files.readString(VERSION)).getString("version"),
                    update.getJSONObject("body").getString("version"));
            // Compared with the whole file, so fetchExternalUrl must return the body unchanged.
            assertEquals(Files.readString(VERSION), // line breaks kept
                    api.bridge.fetchExternalUrl("https://vendor.example/app/version.json"));

            JSONObject first = api.call("POST", "/api/proxy-portal", "hash", "9f2c4e");
            assertEquals(200, first.getInt("status"));
            assertEquals(api.bridge.getInstallationId(), first.getJSONObject("body").getString("installation_id"));
            JSONObject again = api.call("POST", "/api/proxy-portal", "hash", "9f2c4e");
            assertEquals(409, again.getInt("status"));
            assertTrue(again.getJSONObject("body").getBoolean("duplicate"));
            assertTrue(api.bridge.checkPublicReachability("https://www.vendor.example/app/version.json"));
        } finally {
            vendor.stop();
        }

        // A new hash, so the 500 cannot come from the duplicate rule; the server is stopped, so
        // the connection itself fails.
        JSONObject down = api.call("POST", "/api/proxy-portal", "hash", "77aa01");
        assertEquals(500, down.getInt("status"));
        assertEquals(false, down.getJSONObject("body").getBoolean("success"));
        // Here the body is read as a string, not a JSON object.
        assertTrue(api.call("GET", "/api/proxy-check-update", "sessionToken", admin).getString("body").startsWith("EXCEPTION:"));
        assertEquals(false, api.bridge.checkPublicReachability("https://vendor.example/app/version.json"));
    }
}
