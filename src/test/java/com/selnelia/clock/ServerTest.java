package com.selnelia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** J2 web server: ServerService START / RESTART / STOP, static files, the API over HTTP(S), the client filter. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /** Status and body of a request to the app's server; HTTPS accepts the self-signed certificate. */
    static String[] request(String method, String url, String json) throws Exception {
        // For an https URL, openConnection returns an HttpsURLConnection, and only that case gets
        // the accept-everything trust manager and hostname check below.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn instanceof HttpsURLConnection) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } }, null);
            ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
            ((HttpsURLConnection) conn).setHostnameVerifier((h, s) -> true);
        }
        conn.setRequestMethod(method);
        if (json != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        // For status 400 and above getInputStream throws, so the body comes from the error stream;
        // that stream can be null, which yields an empty body.
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
    }

    /**
     * Tries up to 100 connects 100 ms apart, about ten seconds. A successful connect ends the wait
     * when an open port is wanted, and a ConnectException ends it when a closed port is wanted;
     * otherwise it sleeps and tries again.
     */
    static void awaitListening(int port, boolean listening) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                if (listening)
                    return;
            } catch (ConnectException e) {
                if (!listening)
                    return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("port " + port + (listening ? " not listening" : " still listening"));
    }

    static Intent serverIntent(String action, int port, boolean https) {
        return new Intent(RuntimeEnvironment.getApplication(), ServerService.class).setAction(action)
                .putExtra("port", port).putExtra("enableHttps", https);
    }

    @Test
    public void serviceServesPagesAndApiOverHttpThenHttpsAndStops() throws Exception {
        Api.start(); // the page's first call, as on load
        int port = Api.freePort();
        ServiceController<ServerService> service = Robolectric.buildService(ServerService.class,
                serverIntent(ServerService.ACTION_START, port, false)).create().startCommand(0, 1);
        awaitListening(port, true);
        String base = "http://127.0.0.1:" + port;

        String[] page = request("GET", base + "/", null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("Fichar entrada"));
        assertEquals("404", request("GET", base + "/no-existe.html", null)[0]);
        assertEquals("pong", new JSONObject(request("GET", base + "/api/ping", null)[1]).getString("status"));

        String[] setup = request("POST", base + "/api/setup-admin", "{\"username\":\"admin\",\"password\":\"secret\"}");
        assertEquals("200", setup[0]);
        String admin = new JSONObject(setup[1]).getString("sessionToken");
        // No token gives 401 and an employee's token gives 403, so the two codes separate missing
        // rights from insufficient ones.
        assertEquals("401", request("GET", base + "/api/employees", null)[0]);
        request("POST", base + "/api/employees", "{\"sessionToken\":\"" + admin + "\",\"name\":\"Ana\",\"password\":\"1\",\"username\":\"ana\"}");
        String ana = new JSONObject(request("POST", base + "/api/employee/login", "{\"username\":\"ana\",\"password\":\"1\"}")[1])
                .getString("sessionToken");
        assertEquals("403", request("GET", base + "/api/employees?sessionToken=" + ana, null)[0]);
        assertEquals("401", request("GET", base + "/api/download-log", null)[0]);
        // The log download answers 401 for an employee token too, not 403.
        assertEquals("401", request("GET", base + "/api/download-log?sessionToken=" + ana, null)[0]);
        String[] log = request("GET", base + "/api/download-log?sessionToken=" + admin, null);
        assertEquals("200", log[0]);
        assertTrue(log[1].contains("API FETCH: /api/setup-admin"));
        assertFalse(log[1].contains("secret")); // no password from a request body

        int securePort = Api.freePort();
        // RESTART with a new port and HTTPS on must bring up the secure server and close the old
        // plain port, and both waits check this.
        service.withIntent(serverIntent("com.selnelia.clock.action.RESTART", securePort, true)).startCommand(0, 2);
        awaitListening(securePort, true);
        awaitListening(port, false);
        assertEquals("200", request("GET", "https://127.0.0.1:" + securePort + "/api/ping", null)[0]);

        service.withIntent(serverIntent(ServerService.ACTION_STOP, securePort, true)).startCommand(0, 3);
        awaitListening(securePort, false);
    }

    @Test
    public void aServerThatCannotStartOrIsStoppedAtOnceKeepsNoLocks() throws Exception {
        Api.start();
        try (ServerSocket busy = new ServerSocket(0)) { // the port is taken: every attempt fails
            Robolectric.buildService(ServerService.class, serverIntent(ServerService.ACTION_START, busy.getLocalPort(), false))
                    .create().startCommand(0, 1);
            File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "selnelia_debug_log.txt");
            // The failure shows only in the debug log file, so the test polls the file. A read
            // before the file exists throws and counts as not yet.
            Api.await(() -> {
                try {
                    return Files.readString(log.toPath()).contains("Failed to start server after retries");
                } catch (Exception e) {
                    return false;
                }
            });
            // Robolectric reports the last wake lock created, and it must have been released after
            // the failed start.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }

        int port = Api.freePort();
        // START and STOP are delivered back to back, so the stop can arrive before the start's
        // thread has bound the port.
        Robolectric.buildService(ServerService.class, serverIntent(ServerService.ACTION_START, port, false)).create()
                .startCommand(0, 1).withIntent(serverIntent(ServerService.ACTION_STOP, port, false)).startCommand(0, 2);
        Thread.sleep(2500); // the start's thread has run by now, retries included
        awaitListening(port, false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** A request as NanoHTTPD hands it to serve(), from the given client address. */
    static NanoHTTPD.IHTTPSession session(String uri, String remoteIp) {
        // The dynamic proxy answers only the calls serve is expected to make: the uri, the client
        // address, GET, and empty headers and parameters. Any other method returns null.
        return (NanoHTTPD.IHTTPSession) Proxy.newProxyInstance(ServerTest.class.getClassLoader(),
                new Class<?>[] { NanoHTTPD.IHTTPSession.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getUri": return uri;
                        case "getRemoteIpAddress": return remoteIp;
                        case "getMethod": return NanoHTTPD.Method.GET;
                        case "getHeaders": return new HashMap<String, String>();
                        case "getParms": return new HashMap<String, String>();
                        default: return null;
                    }
                });
    }

    @Test
    public void lanAndInternetClientsAreRefusedWhileThatAccessIsOff() throws Exception {
        AndroidWebServer server = new AndroidWebServer(0, RuntimeEnvironment.getApplication(), Api.start().bridge);
        // With all three flags off, a private-range client is refused with 403 and the LAN
        // message, a public address is refused too, and loopback still gets the JSON ping.
        server.setNetworkFlags(false, false, false);
        NanoHTTPD.Response lan = server.serve(session("/api/ping", "192.168.1.20"));
        assertEquals(NanoHTTPD.Response.Status.FORBIDDEN, lan.getStatus());
        assertTrue(new String(lan.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Red Local (LAN) está desactivado"));
        assertEquals(NanoHTTPD.Response.Status.FORBIDDEN, server.serve(session("/api/ping", "203.0.113.5")).getStatus());
        assertEquals("application/json", server.serve(session("/api/ping", "127.0.0.1")).getMimeType());

        // With the first two flags on, an IPv4-mapped IPv6 private address is handled as LAN and a
        // public address as internet, and both reach the ping.
        server.setNetworkFlags(true, true, false);
        Map<String, NanoHTTPD.Response> allowed = new HashMap<>();
        allowed.put("lan", server.serve(session("/api/ping", "::ffff:10.0.0.7")));
        allowed.put("wan", server.serve(session("/api/ping", "203.0.113.5")));
        for (NanoHTTPD.Response r : allowed.values()) {
            assertEquals(NanoHTTPD.Response.Status.OK, r.getStatus());
            assertEquals("application/json", r.getMimeType());
        }
    }
}
