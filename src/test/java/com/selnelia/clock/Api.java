package com.selnelia.clock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Calls the API through the bridge's handleFetch, as the page does. */
final class Api {

    final WebAppInterface bridge;

    Api(WebAppInterface bridge) {
        this.bridge = bridge;
    }

    /** A bridge on the test application, after the page's first call (the licence status). */
    static Api start() throws Exception {
        // Each test gets new app folders in one process: FileProvider's static roots must not outlive them.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Api api = new Api(new WebAppInterface(RuntimeEnvironment.getApplication()));
        api.call("GET", "/api/license");
        return api;
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Waits up to 10 s for the condition, running what the app posts to the main looper meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static JSONObject obj(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    /** The answer {status, body} of method url with a body made of the given keys and values. */
    JSONObject call(String method, String url, Object... keysAndValues) throws Exception {
        return call(method, url, obj(keysAndValues));
    }

    private JSONObject call(String method, String url, JSONObject body) throws Exception {
        JSONObject options = obj("method", method, "body", body.toString());
        return new JSONObject(bridge.handleFetch(url, options.toString()));
    }

    int status(String method, String url, Object... keysAndValues) throws Exception {
        return call(method, url, keysAndValues).getInt("status");
    }

    /** Sets up the administrator and returns its session token. */
    String admin() throws Exception {
        return call("POST", "/api/setup-admin", "username", "admin", "password", "secret")
                .getJSONObject("body").getString("sessionToken");
    }

    /** Creates an employee with the admin token and returns its id. */
    int employee(String token, String name, String password, Object... more) throws Exception {
        JSONObject body = obj(more).put("sessionToken", token).put("name", name).put("password", password);
        return call("POST", "/api/employees", body).getJSONObject("body").getInt("id");
    }
}
