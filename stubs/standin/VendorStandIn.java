/*
 * Stand-in for the vendor's server, which can't be had here. HTTPS on this machine with the
 * certificate the build makes for vendor.example and www.vendor.example (target/vendor-standin.p12):
 *   GET  /app/version.json                    serves version.json from the folder beside this file
 *   POST /validation/api/register_hash.php    records the posted "hash" with its "installation_id";
 *                                             200 {"success":true,...} the first time, 409 for a repeat
 * The app's URLs stay as written: the JVM resolves both host names to 127.0.0.1
 * (-Djdk.net.hosts.file=target/hosts) and trusts the certificate (-Djavax.net.ssl.trustStore).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class VendorStandIn {

    private final HttpsServer server;
    private final Path versionFile;
    /** hash -> installation_id */
    private final Map<String, String> hashes = new LinkedHashMap<>();

    public VendorStandIn(int port, Path keystore, String password, Path versionFile) throws Exception {
        this.versionFile = versionFile;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/app/version.json", this::version);
        server.createContext("/validation/api/register_hash.php", this::registerHash);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void version(HttpExchange ex) throws IOException {
        send(ex, 200, Files.readString(versionFile));
    }

    private void registerHash(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "{\"success\": false, \"error\": \"POST only\"}");
            return;
        }
        JSONObject request;
        try {
            request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 400, "{\"success\": false, \"error\": \"invalid JSON\"}");
            return;
        }
        String hash = request.optString("hash", "");
        String installationId = request.optString("installation_id", "");
        if (hash.isEmpty()) {
            send(ex, 400, "{\"success\": false, \"error\": \"missing hash\"}");
            return;
        }
        JSONObject reply = new JSONObject();
        int status;
        synchronized (hashes) {
            String first = hashes.putIfAbsent(hash, installationId);
            try {
                if (first == null) {
                    status = 200;
                    reply.put("success", true).put("hash", hash).put("installation_id", installationId);
                    System.out.println("VENDOR: registered " + hash + " for " + installationId);
                } else {
                    status = 409;
                    reply.put("success", false).put("duplicate", true).put("hash", hash)
                            .put("error", "Hash already registered").put("installation_id", first);
                }
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
        }
        send(ex, status, reply.toString());
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
