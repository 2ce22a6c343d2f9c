package com.selnelia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void pingAnswersAndAssetsAreRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebAppInterface bridge = new WebAppInterface(app);

        JSONObject ping = new JSONObject(bridge.handleFetch("/api/ping", "{\"method\":\"GET\"}"));
        assertEquals(200, ping.getInt("status"));
        assertTrue(bridge.readFile("index.html").contains("<html"));
    }
}
