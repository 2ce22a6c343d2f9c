/*
 * Bridges a WebView page to native Android code. Methods marked @JavascriptInterface are called
 * from page scripts on a background bridge thread. handleFetch acts as an in-process HTTP-style
 * API: it routes on method and path suffix to handlers that read and write SQLite through
 * DatabaseHelper. Every API reply is a JSON envelope {"status", "body"} built by jsonResponse,
 * while callbacks into the page (progress, save results, alerts) are posted to the main looper and
 * run as JavaScript in the WebView. Logins create random session tokens held in a static map
 * shared by all instances, saved to the database and reloaded on construction; administrative
 * paths need such a token and a sufficient role. The rest covers file saving and sharing, mail by
 * SMTP or share chooser, printing, PDF signing with BouncyCastle, license and trial checks, and
 * starting or stopping ServerService from stored network settings.
 */
package com.selnelia.clock;

import android.app.Activity;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import androidx.documentfile.provider.DocumentFile;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import javax.net.ssl.SSLException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;
import java.util.UUID;
import org.json.JSONException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import org.json.JSONArray;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebViewClient;
import java.io.FileOutputStream;
import android.provider.DocumentsContract;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Per-instance state is the context, WebView, database helper and automation latch. The session
 * map and cached installation id are static, so every instance sees the same logins and the same
 * id. Handlers return envelope strings rather than throwing, and page callbacks are skipped while
 * no WebView is attached.
 */
public class WebAppInterface {
    /**
     * Relative name of the debug log inside the app's internal files directory. logToFile,
     * handleGetLogs, clearLog, reportProblem and the constructor all resolve it against
     * getFilesDir, so they touch the same file. It is package-visible rather than private.
     */
    static final String LOG_PATH = "selnelia_debug_log.txt";
    /**
     * Holds the resolved ANDROID_ID once known; volatile so a value stored by one thread is seen
     * by the others. getInstallationId never stores its "UNKNOWN_ID" fallback, so null simply
     * means a later call should try the lookup again.
     */
    private static volatile String cachedInstallationId;
    /**
     * Used for files, the content resolver, system services and activity starts. Several bridge
     * methods act only when this is an Activity or a MainActivity, and every startActivity call
     * here adds FLAG_ACTIVITY_NEW_TASK so it also works from a non-Activity context.
     */
    private Context context;
    private AndroidWebServer webServer;

    /**
     * Latch a background worker may wait on while the page produces automated reports.
     * onAutomationFinished counts it down once per call; while it is null, finishing only records
     * the run.
     */
    private CountDownLatch automationLatch;

    /**
     * Attaching a new latch replaces any earlier one without counting that one down. Passing null
     * detaches the current latch silently; only a non-null latch is logged.
     */
    public void setAutomationLatch(CountDownLatch latch) {
        this.automationLatch = latch;
        if (latch != null)
            logToFile("WORKER: Automation Latch attached to Bridge.");
    }

    /**
     * Session token to cached user JSON, shared by every instance. A concurrent map is needed
     * because the constructor's loader thread fills it while bridge calls and injectSystemSession
     * read and write it. Nothing in this class removes an entry, so a token stays usable until the
     * process ends, and saved tokens are loaded again at the next construction.
     */
    private static final Map<String, JSONObject> activeSessions;

    // Replace the platform's stripped-down "BC" provider with the full BouncyCastle one.
    static {
        // Security.addProvider leaves the provider list unchanged when a provider with the same
        // name is already registered, so the platform's "BC" entry has to be removed first for the
        // full provider to take its place.
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());
        activeSessions = new ConcurrentHashMap<>();
        cachedInstallationId = null;
    }

    /**
     * Registers a fixed system user (id 1, role 1) under the given token, so requests carrying it
     * pass the role check for administrative paths. Unlike logins, this session lives in memory
     * only and is not saved to the database, so it is gone after a restart. Calling it again with
     * the same id overwrites the entry.
     */
    public static void injectSystemSession(String sessionId) {
        try {
            JSONObject systemUser = new JSONObject();
            systemUser.put("id", 1);
            systemUser.put("name", "Sistema (Auto)");
            systemUser.put("role", 1);
            activeSessions.put(sessionId, systemUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not final because handleDeleteDatabase replaces it with a fresh helper after removing the
     * database file. Code that kept the reference returned earlier by getDbHelper still holds the
     * old object.
     */
    private DatabaseHelper dbHelper;

    /**
     * Returns -1 for a null, empty or unknown token and the cached role otherwise; a session whose
     * JSON lacks "role" reads as 0, the ordinary employee level. Not exposed to JavaScript. Tokens
     * still being loaded by the constructor's thread also read as -1 until they arrive.
     */
    public int getUserRole(String sessionId) {
        if (sessionId == null || sessionId.isEmpty())
            return -1;
        JSONObject session = activeSessions.get(sessionId);
        if (session != null) {
            return session.optInt("role", 0);
        }
        return -1;
    }

    /**
     * Order matters: context and dbHelper are set before the first logToFile, which needs
     * getFilesDir. The log file is then deleted, the session load starts on its own thread, and
     * the installation id cache is warmed last. Each step catches its own failures, so the bridge
     * is always constructed.
     */
    public WebAppInterface(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseHelper(context);
        logToFile("NATIVE BRIDGE: Initialized WebAppInterface.");

        try {
            // PDFBox on Android needs its resource loader initialized with a Context before
            // documents are loaded, as signPdf does. A failure here is only logged, so it would
            // show up later as a signing error.
            PDFBoxResourceLoader.init(context);
        } catch (Exception e) {
            logToFile("PDFBox Init Error: " + e.getMessage());
        }

        try {
            // Deletes whatever log file exists at this point, so log reads show only lines written
            // after this step.
            File oldLog = new File(context.getFilesDir(), LOG_PATH);
            if (oldLog.exists())
                oldLog.delete();
        } catch (Exception e) {
            Log.e("SELNELIA_DEBUG", "Error cleaning internal log", e);
        }

        // Loading runs off the constructing thread. Until it finishes, tokens from earlier runs
        // are unknown, so early requests using them get 401 from check-session or AUTH_REQUIRED
        // from the admin gate. A malformed entry throws and stops the loop, keeping the sessions
        // added so far.
        new Thread(() -> {
            try {
                JSONObject loaded = dbHelper.loadSessions();
                Iterator<String> keys = loaded.keys();
                while (keys.hasNext()) {
                    String sessionId = keys.next();
                    JSONObject userInfo = loaded.getJSONObject(sessionId);
                    // Cached sessions carry no photo; handleEmployeeLogin strips it the same way
                    // before caching. check-session replaces the entry with the full employee row
                    // when the session id is positive.
                    userInfo.remove("photo");
                    activeSessions.put(sessionId, userInfo);
                }
                // The count is the map size after loading, so it also includes sessions injected
                // or created before the load finished.
                logToFile("STARTUP: Loaded " + activeSessions.size() + " optimized sessions.");
            } catch (Exception e) {
                logToFile("STARTUP SESSION LOAD ERROR: " + e.getMessage());
            }
        }).start();

        try {
            // Called for its side effect of filling cachedInstallationId; the returned value is
            // not needed here.
            getInstallationId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Target for progress, result and alert callbacks. It stays null until setWebView is called,
     * and every method that calls back into the page checks for null and skips.
     */
    private WebView webView;

    /**
     * Until this is called, the optimization, PDF-save and open-file callbacks to the page are
     * dropped without error.
     */
    public void setWebView(WebView view) {
        this.webView = view;
    }

    /**
     * Only an Activity can be finished; with any other context the whole process is ended with
     * System.exit(0).
     */
    @JavascriptInterface
    public void exitApp() {
        logToFile("NATIVE BRIDGE: exitApp called. Closing activity.");
        if (context instanceof Activity) {
            ((Activity) context).finish();
        } else {
            System.exit(0);
        }
    }

    /**
     * Returns at once and runs pruning and vacuum on a new thread, reporting through
     * window.onProgressUpdate and finally window.onOptimizationResult. Each injected script first
     * checks that the callback exists, so a page without them sees nothing.
     */
    @JavascriptInterface
    public void triggerFullOptimization() {
        logToFile("MANUAL OPTIMIZATION: Triggered by user.");
        new Thread(() -> {
            try {
                // The percentages are fixed milestones, not measured progress; each step reports
                // once before and once after its database call.
                updateProgress(10, "Poda de sesiones...");
                dbHelper.pruneSessions(3);
                updateProgress(25, "Sesiones optimizadas.");

                updateProgress(40, "Limpieza de registros...");
                dbHelper.pruneSystemActivity(3);
                updateProgress(50, "Registros limpiados.");

                updateProgress(60, "Compactando base de datos (esto puede tardar)...");
                dbHelper.vacuumDatabase();
                updateProgress(95, "Compactación completada.");

                updateProgress(100, "Optimización finalizada.");
                notifyOptimizationResult(true, "Base de datos optimizada correctamente.");

            } catch (Exception e) {
                // One catch covers all steps, so a failure in an earlier step skips the later
                // ones, including the vacuum, and the page receives success false with the
                // exception message.
                logToFile("MANUAL OPTIMIZATION ERROR: " + e.getMessage());
                notifyOptimizationResult(false, "Error: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Posts to the main looper because WebView methods have to run on the UI thread, and callers
     * here are worker threads. The message is placed between single quotes as is, so it must not
     * contain a single quote, backslash or line break; every caller passes fixed text.
     */
    private void updateProgress(int percent, String message) {
        if (webView == null)
            return;
        new Handler(Looper.getMainLooper()).post(() -> {
            webView.evaluateJavascript(
                    "if(window.onProgressUpdate) window.onProgressUpdate(" + percent + ", '" + message + "');", null);
        });
    }

    /**
     * JSONObject.quote produces a double-quoted, escaped literal that JavaScript also accepts, so
     * arbitrary exception text can be embedded. success prints as true or false, matching the
     * JavaScript literals.
     */
    private void notifyOptimizationResult(boolean success, String message) {
        if (webView == null)
            return;
        new Handler(Looper.getMainLooper()).post(() -> {
            webView.evaluateJavascript(
                    "if(window.onOptimizationResult) window.onOptimizationResult(" + success + ", "
                            + JSONObject.quote(message) + ");",
                    null);
        });
    }

    /**
     * Being public, it can also be called from outside this class. It uses loadUrl with a
     * javascript: URL rather than evaluateJavascript; both run on the main thread through the
     * posted runnable. A null path is sent as an empty string, so the callback always receives
     * three arguments.
     */
    public void notifyJsPdfSaveResult(boolean success, String message, String path) {
        if (webView == null)
            return;
        new Handler(Looper.getMainLooper()).post(() -> {
            String safePath = (path != null) ? path : "";
            webView.loadUrl("javascript:if(window.onPdfSaveResult) window.onPdfSaveResult(" + success + ", "
                    + JSONObject.quote(message) + ", " + JSONObject.quote(safePath) + ");");
        });
    }

    /**
     * Returns immediately; decoding and writing happen on a new thread and the outcome reaches the
     * page later through window.onPdfSaveResult. The folder string is a Storage Access Framework
     * tree URI, and writing needs a write permission on it that is still held.
     */
    @JavascriptInterface
    public void savePdfToLocalFolder(String base64Pdf, String fileName, String folderUriStr) {
        logToFile("PDF SAVE REQUEST: " + fileName + " to " + folderUriStr);
        new Thread(() -> {
            try {
                // getSafeUri may hand back a rebuilt tree URI for external-storage documents, so
                // the folder used can differ in form from the string received.
                Uri folderUri = getSafeUri(folderUriStr);

                // Base64.DEFAULT decoding accepts line breaks in the input; malformed data throws
                // IllegalArgumentException into the catch below, which reports the message to the
                // page.
                byte[] pdfBytes = Base64.decode(base64Pdf, Base64.DEFAULT);

                DocumentFile pickedDir = DocumentFile.fromTreeUri(context, folderUri);
                // canWrite is false when the directory cannot be resolved or its write grant was
                // lost. That branch logs every permission the app still holds, with its write
                // flag, to help tell which grant is missing.
                if (pickedDir != null && pickedDir.canWrite()) {
                    // A file with the same name is deleted first, so the save replaces the earlier
                    // file.
                    DocumentFile existing = pickedDir.findFile(fileName);
                    if (existing != null)
                        existing.delete();

                    DocumentFile pdfFile = pickedDir.createFile("application/pdf", fileName);
                    if (pdfFile != null) {
                        // openOutputStream can return null, which is reported as its own failure;
                        // the stream is closed in finally even if the write throws.
                        OutputStream out = context.getContentResolver().openOutputStream(pdfFile.getUri());
                        if (out != null) {
                            try { out.write(pdfBytes); } finally { out.close(); }
                            logToFile("PDF SAVED successfully: " + pdfFile.getUri().toString());

                            // Spaces are percent-encoded, the same replacement getSafeUri applies
                            // when this string comes back to openLocalFile or shareLocalFile.
                            String uriStr = pdfFile.getUri().toString().replace(" ", "%20");
                            notifyJsPdfSaveResult(true, "PDF guardado en: " + fileName, uriStr);
                        } else {
                            notifyJsPdfSaveResult(false, "No se pudo abrir el stream de salida.", null);
                        }
                    } else {
                        notifyJsPdfSaveResult(false, "No se pudo crear el archivo PDF.", null);
                    }
                } else {
                    logToFile("PDF SAVE ERROR: Cannot write to " + folderUri.toString());
                    List<UriPermission> perms = context.getContentResolver()
                            .getPersistedUriPermissions();
                    // Diagnostic logging only; the count and listed URIs help compare the failing
                    // folder against the grants actually persisted.
                    logToFile("SAF CRITICAL: Persisted count is " + perms.size());
                    for (UriPermission p : perms) {
                        logToFile("SAF CRITICAL: Available: " + p.getUri().toString() + " (W="
                                + p.isWritePermission() + ")");
                    }
                    notifyJsPdfSaveResult(false,
                            "No se puede escribir en la carpeta. Por favor, vuelva a seleccionarla en Configuración.",
                            null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logToFile("PDF Save Local Failed: " + e.getMessage());
                notifyJsPdfSaveResult(false, "Error al guardar localmente: " + e.getMessage(), null);
            }
        }).start();
    }

    /**
     * Blocking GET on the bridge thread, taking up to about 5 s to connect plus 5 s to read. A 2xx
     * or 3xx status counts as reachable; 4xx and 5xx count as unreachable even though a server
     * answered. Example: 200 or 301 gives true, 404 or 503 gives false.
     */
    @JavascriptInterface
    public boolean checkPublicReachability(String urlStr) {
        logToFile("NATIVE REACHABILITY CHECK: " + urlStr);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();
            logToFile("NATIVE REACHABILITY RESULT: " + responseCode);
            return (responseCode >= 200 && responseCode < 400);
        } catch (SSLException e) {
            // A TLS failure still means the host answered, so it counts as reachable.
            logToFile("NATIVE REACHABILITY SSL NOTICE (Reachable): " + e.getMessage());
            return true;
        } catch (Exception e) {
            logToFile("NATIVE REACHABILITY ERROR: " + e.getMessage());
            // Any other failure, such as a malformed URL, a timeout or a refused connection,
            // counts as unreachable.
            return false;
        } finally {
            // disconnect runs on every path, including the early returns above, because it sits in
            // finally.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Waits 3 s on a new thread, then always starts ServerService: with the stored LAN and public
     * flags when either is on, otherwise with both off for local-only use. Missing flags default
     * to true here, as in handleGetNetworkInfo and unlike startServer. If the settings cannot be
     * parsed, nothing is started.
     */
    public void startOnLaunch() {
        new Thread(() -> {
            try {
                // The fixed delay runs on the background thread, so it holds up only this start,
                // not the caller.
                Thread.sleep(3000);
                String settingsStr = dbHelper.getSettingsJson();
                JSONObject config = new JSONObject(settingsStr);

                boolean enableLan = config.optBoolean("enableLan", true);
                boolean enablePublic = config.optBoolean("enablePublic", true);
                boolean enableHttps = config.optBoolean("enableHttps", true);

                logToFile("AUTO-START CHECK: LAN=" + enableLan + " Public=" + enablePublic + " HTTPS=" + enableHttps);

                if (enableLan || enablePublic) {
                    logToFile("Auto-starting ServerService on launch...");
                    // HTTPS and the port (default 8080) come from the same settings in both
                    // branches; only the LAN and public flags differ.
                    startServerService(enableLan, enablePublic, enableHttps, config.optInt("port", 8080));
                } else {
                    logToFile("Auto-starting ServerService (Localhost Only)...");
                    startServerService(false, false, enableHttps, config.optInt("port", 8080));
                }
            } catch (Exception e) {
                logToFile("Auto-start error: " + e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Returns the helper current at the time of the call; after handleDeleteDatabase this is a new
     * object.
     */
    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * Entry point for API calls from the page. It never throws: anything escaping
     * handleFetchInternal becomes a 500 envelope, so the caller always receives a {"status",
     * "body"} string.
     */
    @JavascriptInterface
    public String handleFetch(String urlStr, String optionsStr) {
        String response = "";
        try {
            response = handleFetchInternal(urlStr, optionsStr);
        } catch (Exception e) {
            logToFile("API ERROR: " + urlStr + " | " + e.getMessage());
            // String.valueOf turns a null message into the text "null" before quoting, so the
            // error body is always valid JSON.
            response = jsonResponse(500, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }

        // Only a short sample is logged. A 120-character response logs its first 50 characters
        // followed by "..."; a 40-character one is logged whole.
        String responseSample = response.length() > 50 ? response.substring(0, 50) + "..." : response;
        logToFile("API RESP: " + urlStr + " | Size: " + response.length() + " | Sample: " + responseSample);

        return response;
    }

    // Sessions: Map Token -> session JSON {"id": 1, "role": 1, ...}

    private String handleFetchInternal(String urlStr, String optionsStr) throws JSONException {
        // Dispatch works on the URL before '?', matched with endsWith, so anything in front of
        // /api is ignored: "/api/ping" and a full URL ending in "/api/ping" reach the same branch.
        // Branches are tried in order and the first match returns. Authentication is decided once,
        // before dispatch, and only for administrative paths.
        logToFile("API FETCH: " + urlStr);
        try {
            // optionsStr is parsed as a JSON object; a malformed value throws here and the outer
            // catch turns it into a 500 envelope.
            JSONObject options = new JSONObject(optionsStr);
            // The method is upper-cased, so "post" and "POST" take the same branches. clientType
            // matters only to the ui-permissions route.
            String method = options.optString("method", "GET").toUpperCase();
            String clientType = options.optString("clientType", "local");
            // The body text defaults to "{}" when absent and is parsed as an object below, so a
            // body that is an array or plain text throws and yields 500.
            String body = options.optString("body", "{}");

            logToFile("API METHOD: " + method + " | BODY Size: " + body.length());

            JSONObject bodyJson = new JSONObject(body);
            // Token precedence: a sessionToken in the query string wins, then a string value in
            // the body, then any other body value converted with toString. Example: body token "b"
            // with "?sessionToken=q" uses "q".
            String sessionToken = bodyJson.optString("sessionToken", "");

            // Fall back to a non-string sessionToken value in the body
            if (sessionToken.isEmpty()) {
                if (bodyJson.has("sessionToken")) {
                    sessionToken = bodyJson.opt("sessionToken").toString();
                }
            }
            // A sessionToken in the query string overrides the body
            String qToken = getQueryParam(urlStr, "sessionToken");
            if (qToken != null && !qToken.isEmpty()) {
                sessionToken = qToken;
            }

            // A null urlStr gives an empty path, which matches no branch and ends in the 404
            // reply.
            String path = urlStr != null ? urlStr.split("\\?")[0] : "";
            // session is null for a missing or unknown token. Open routes continue without one;
            // gated routes stop at the check below.
            JSONObject session = (sessionToken != null && !sessionToken.isEmpty()) ? activeSessions.get(sessionToken)
                    : null;

            // --- SPECIAL CASE: CHECK SESSION ---
            if (path.endsWith("/api/check-session")) {
                if (session != null) {
                    int sid = session.optInt("id", -1);
                    if (sid > 0) {
                        // Refresh with full data from DB if possible
                        JSONObject full = dbHelper.getEmployeeById(sid);
                        if (full != null) {
                            // The password column is dropped before the row is cached or sent
                            // back; the token is added so the reply carries sessionToken like a
                            // login reply.
                            full.remove("password");
                            full.put("sessionToken", sessionToken);
                            // Sync back to in-memory for role access
                            activeSessions.put(sessionToken, full);
                            return jsonResponse(200, full.toString());
                        }
                    }
                    return jsonResponse(200, session.toString());
                }
                // A missing or unknown token is the only case that reaches 401 here.
                return jsonResponse(401, "{\"error\": \"Session expired or invalid\"}");
            }

            // Every method on an administrative path needs a session. Role 1 or higher passes;
            // role 0 passes only for the caller's own vacation or sick-leave data, or when
            // isProjectManager reports the caller as a project manager.
            if (isAdministrativePath(path)) {
                if (session == null) {
                    return jsonResponse(401, "{\"error\": \"AUTH_REQUIRED\"}");
                }

                // A session without these keys reads as role 0 and id -1, the most restricted
                // combination.
                int role = session.optInt("role", 0);
                int sid = session.optInt("id", -1);
                boolean isOwnVacation = false;

                // Check if it's own vacation access (query param first, body as fallback)
                if (path.endsWith("/api/vacations") || path.endsWith("/api/vacation-types")
                        || path.endsWith("/api/sick-leaves")) {
                    // Only these three exact suffixes allow own access. Sub-paths such as
                    // /api/vacations/approve are still gated by isAdministrativePath but never
                    // count as own access. Example: session id 7 with ?employeeId=7 passes;
                    // ?employeeId=8 goes on to the project-manager check.
                    String qId = getQueryParam(urlStr, "employeeId");
                    if (qId == null) {
                        // With no employeeId anywhere, qId becomes "-1", which can only equal a
                        // session whose id is also -1.
                        qId = String.valueOf(bodyJson.optInt("employeeId", -1));
                    }
                    // The handlers read the body, so an employeeId there must be the caller's too
                    if (qId.equals(String.valueOf(sid))
                            && (!bodyJson.has("employeeId") || bodyJson.optInt("employeeId", -1) == sid)) {
                        // Own access skips the project-manager lookup below regardless of role.
                        isOwnVacation = true;
                    }
                }

                // If not own vacation, must be Admin or Employee (Role 1)
                if (role < 1 && !isOwnVacation) {
                    // FALLBACK: Check if user is a Project Manager even with Employee role (Role 0)
                    if (!dbHelper.isProjectManager(sid)) {
                        // The isProjectManager lookup uses the session id, -1 when the session has
                        // none.
                        return jsonResponse(403, "{\"error\": \"FORBIDDEN\"}");
                    }
                }
            }
            // --- ANY METHOD ---
            if (path.endsWith("/api/employee-groups")) {
                // Matched for every method, before the GET/POST split, and gated by
                // isAdministrativePath.
                return handleGetAllEmployeeGroups();
            }
            // Fetches a fixed remote file through fetchExternalUrl. That method returns text such
            // as "ERROR:404" or "EXCEPTION:..." instead of throwing, and jsonResponse wraps
            // non-JSON text as a string body, so this reply is 200 even when the fetch failed.
            if (path.endsWith("/api/proxy-check-update")) {
                String targetUrl = "https://vendor.example/app/version.json";
                logToFile("PROXY CHECK UPDATE: " + targetUrl);
                return jsonResponse(200, fetchExternalUrl(targetUrl));
            }
            // --- GET ---
            if (method.equals("GET")) {
                if (path.endsWith("/api/employees")) {
                    // /api/employees is gated, so a session always exists here; the 0 fallback
                    // applies only to a session stored without a role.
                    int role = (session != null) ? session.optInt("role", 0) : 0;
                    return jsonResponse(200, dbHelper.getAllEmployees(role));
                }
                // Not gated: any caller, with or without a session, can read the pause reasons.
                if (path.endsWith("/api/pause-reasons")) {
                    String reasons = dbHelper.getPauseReasons();
                    return jsonResponse(200, reasons);
                }
                // /api/history is exempted in isAdministrativePath, so this list is served without
                // a session.
                if (path.endsWith("/api/history")) {
                    return jsonResponse(200, getHistory());
                }
                // Not gated, because /api/tasks/employee does not end with /api/tasks.
                if (path.endsWith("/api/tasks/employee")) {
                    return handleGetEmployeeTasksRange(urlStr);
                }
                // Gated. A missing qrSecret is generated from the first 16 characters of a random
                // UUID and saved, so later reads see the same value. setupCompleted is computed on
                // every read and never stored.
                if (path.endsWith("/api/settings")) {
                    String json = dbHelper.getSettingsJson();
                    // Inject qrSecret if missing
                    try {
                        JSONObject json_obj = new JSONObject(json);
                        if (!json_obj.has("qrSecret")) {
                            // Example: a UUID starting "123e4567-e89b-12d3" gives the secret
                            // "123e4567-e89b-12", hyphens included.
                            String newSecret = UUID.randomUUID().toString().substring(0, 16);
                            json_obj.put("qrSecret", newSecret);
                            dbHelper.saveSettingsJson(json_obj.toString());
                            json = json_obj.toString();
                        }
                        // Inject setupCompleted flag
                        JSONObject res_obj = new JSONObject(json);
                        // The flag is true once a non-empty adminPassword exists, the same test
                        // setup-admin uses to refuse a second setup.
                        res_obj.put("setupCompleted",
                                res_obj.has("adminPassword") && !res_obj.getString("adminPassword").isEmpty());
                        json = res_obj.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return jsonResponse(200, json);
                }
                // Routes ending in /public are excluded from the admin gate, so they work without
                // a session.
                if (path.endsWith("/api/employees/public")) {
                    return jsonResponse(200, dbHelper.getPublicEmployees());
                }
                // These public routes reuse the gated handlers, so the same employeeId, status and
                // year filters in the query still apply.
                if (path.endsWith("/api/sick-leaves/public")) {
                    return handleGetSickLeaves(urlStr);
                }
                if (path.endsWith("/api/vacations/public")) {
                    return handleGetVacations(urlStr);
                }
                // Same list as /api/history, also served without a session.
                if (path.endsWith("/api/attendance/history/public")) {
                    return jsonResponse(200, getHistory());
                }
                // Returns five fields, each with a default when missing. Like the gated route, it
                // creates and saves qrSecret if absent, so a first read from either route fixes
                // the value.
                if (path.endsWith("/api/settings/public")) {
                    // Return a subset of settings
                    String fullJson = dbHelper.getSettingsJson();
                    try {
                        JSONObject fullObj = new JSONObject(fullJson);
                        // Ensure qrSecret exists
                        if (!fullObj.has("qrSecret")) {
                            // The secret generated here is saved before use, so the value returned
                            // below is the one later reads will see.
                            String newSecret = UUID.randomUUID().toString().substring(0, 16);
                            fullObj.put("qrSecret", newSecret);
                            dbHelper.saveSettingsJson(fullObj.toString());
                        }

                        JSONObject pubObj = new JSONObject();
                        pubObj.put("companyName", fullObj.optString("companyName", "Mi Empresa"));
                        pubObj.put("qrSecret", fullObj.optString("qrSecret", ""));
                        pubObj.put("defaultLanguage", fullObj.optString("defaultLanguage", "en"));
                        pubObj.put("telework_geolocation_required",
                                fullObj.optBoolean("telework_geolocation_required", false));
                        pubObj.put("setupCompleted",
                                fullObj.has("adminPassword") && !fullObj.getString("adminPassword").isEmpty());
                        return jsonResponse(200, pubObj.toString());
                    } catch (Exception e) {
                        // Any failure, including settings text that is not JSON, gives a fixed 500
                        // message without detail.
                        return jsonResponse(500, "{\"error\": \"Error building public settings\"}");
                    }
                }
                // Not gated. Reading license info also saves settings, because
                // handleGetLicenseInfo writes its time anchors on every call.
                if (path.endsWith("/api/license")) {
                    return handleGetLicenseInfo();
                }
                // time is epoch milliseconds from the device clock.
                if (path.endsWith("/api/ping")) {
                    return jsonResponse(200, "{\"status\": \"pong\", \"time\": " + System.currentTimeMillis() + "}");
                }
                // Not gated. The project, task and milestone handlers here call
                // dbHelper.triggerSyncUpdate after successful writes; a client can compare
                // successive lastUpdate values between polls.
                if (path.endsWith("/api/sync-check")) {
                    long lastUpdate = dbHelper.getLastSyncUpdateTime();
                    return jsonResponse(200, "{\"lastUpdate\": " + lastUpdate + "}");
                }
                // Not a pure read: when LAN or public access is enabled, handleGetNetworkInfo also
                // asks ServerService to start.
                if (path.endsWith("/api/network-info")) {
                    return handleGetNetworkInfo();
                }
                // Permissions depend on the clientType sent in the options, not on the session.
                if (path.endsWith("/api/ui-permissions")) {
                    return handleGetUiPermissions(clientType);
                }
                // Gated; role-0 callers get here only for their own employeeId or as project
                // managers.
                if (path.endsWith("/api/vacations"))
                    return handleGetVacations(urlStr);
                if (path.endsWith("/api/vacation-types"))
                    return handleGetVacationTypes(urlStr);
                // handleGetVacationReport builds its envelope by hand instead of through
                // jsonResponse.
                if (path.endsWith("/api/vacation-report"))
                    return handleGetVacationReport(urlStr);
                // Gated, so reading the log needs role 1 or higher, or the project-manager
                // fallback.
                if (path.endsWith("/api/logs"))
                    return handleGetLogs();
                // Receives the token rather than the URL, because the project list depends on the
                // caller's role and id.
                if (path.endsWith("/api/projects"))
                    return handleGetProjects(sessionToken);
                if (path.endsWith("/api/project-employees"))
                    return handleGetProjectEmployees(urlStr);
                if (path.endsWith("/api/project-days"))
                    return handleGetProjectDays(urlStr);
                // projectId is required; a non-numeric value throws NumberFormatException and the
                // outer catch returns 500.
                if (path.endsWith("/api/tasks"))
                    return handleGetTasks(urlStr);
                if (path.endsWith("/api/milestones"))
                    return handleGetMilestones(urlStr);
                if (path.endsWith("/api/employee-day-tasks"))
                    return handleGetEmployeeDayTasks(urlStr);
                if (path.endsWith("/api/groups"))
                    return handleGetGroups(urlStr);
                if (path.endsWith("/api/group-employees"))
                    return handleGetGroupEmployees(urlStr);
                // Not gated, while /api/employee-groups above is; both call
                // handleGetAllEmployeeGroups.
                if (path.endsWith("/api/all-employee-groups"))
                    return handleGetAllEmployeeGroups();
                if (path.endsWith("/api/project-groups"))
                    return handleGetProjectGroups(urlStr);
                if (path.endsWith("/api/projects-by-group"))
                    return handleGetProjectsByGroup(urlStr);
                if (path.endsWith("/api/check-group-tasks"))
                    return handleCheckGroupTasks(urlStr);
                if (path.endsWith("/api/task-comments"))
                    return handleGetTaskComments(urlStr);
                if (path.endsWith("/api/kanban-columns"))
                    return handleGetKanbanColumns(urlStr);
                if (path.endsWith("/api/task-time-details"))
                    return handleGetTaskTimeDetails(urlStr);
                if (path.endsWith("/api/sick-leaves"))
                    return handleGetSickLeaves(urlStr);
                if (path.endsWith("/api/is-on-sick-leave"))
                    return handleIsOnSickLeave(urlStr);
                if (path.endsWith("/api/is-on-vacation"))
                    return handleIsOnVacation(urlStr);

                // Gated, like the POST and DELETE routes for this path.
                if (path.endsWith("/api/validation-history")) {
                    return jsonResponse(200, dbHelper.getValidatedReportsHistory());
                }
                // Not gated. limit defaults to 50; a non-numeric limit throws and the outer catch
                // returns 500. A missing category is passed as null.
                if (path.endsWith("/api/system-activity")) {
                    String category = getQueryParam(urlStr, "category");
                    String limitStr = getQueryParam(urlStr, "limit");
                    int limit = limitStr != null ? Integer.parseInt(limitStr) : 50;
                    return jsonResponse(200, dbHelper.getSystemActivity(category, limit));
                }
                // The stats object is turned into text here and parsed back by jsonResponse when
                // it starts with '{' or '['.
                if (path.endsWith("/api/database/stats")) {
                    return jsonResponse(200, dbHelper.getDatabaseStats().toString());
                }
            }

            // --- POST ---
            if (method.equals("POST")) {
                // Opens the device mail chooser. The reply is 200 once the chooser activity is
                // started; it says nothing about whether mail is sent.
                if (path.endsWith("/api/open-email")) {
                    String to = bodyJson.optString("to", "");
                    String bcc = bodyJson.optString("bcc", "");
                    String subject = bodyJson.optString("subject", "");
                    String emailBody = bodyJson.optString("body", "");
                    return openEmail(to, bcc, subject, emailBody);
                }
                // Reads the clipboard on the bridge thread through getClipboard, unlike the
                // JavaScript-facing getClipboardText, which reads it on the main thread.
                if (path.endsWith("/api/get-clipboard"))
                    return getClipboard();
                // The session is already created and saved inside handleEmployeeLogin; on success
                // the same token is saved again here from the cached entry.
                if (path.endsWith("/api/employee/login")) {
                    String loginResult = handleEmployeeLogin(bodyJson);
                    // Persist the session created by a successful login
                    try {
                        JSONObject loginRes = new JSONObject(loginResult);
                        if (loginRes.optInt("status") == 200) {
                            // The token is read back out of the envelope's body. Failed logins
                            // carry a status other than 200, so nothing is saved for them.
                            String token = new JSONObject(loginRes.getString("body")).optString("sessionToken");
                            if (!token.isEmpty()) {
                                dbHelper.saveSession(token, activeSessions.get(token).toString());
                            }
                        }
                    } catch (Exception e) {
                        // Persisting is best effort; the login result is returned regardless
                    }
                    return loginResult;
                }
                // Matched by suffix without /api, so any path ending in /clock-in works. These
                // routes are not gated; the employee's own password in the body is the check.
                if (path.endsWith("/clock-in"))
                    return handleClockIn(bodyJson);
                if (path.endsWith("/clock-out"))
                    return handleClockOut(bodyJson);
                if (path.endsWith("/pause"))
                    return handlePause(bodyJson);
                // Activation is not gated; the key must validate against this device's
                // installation id.
                if (path.endsWith("/api/license"))
                    return handleActivateLicense(bodyJson.optString("licenseKey", ""));
                // Returns 200 as soon as printing is scheduled on the main thread; print errors
                // only reach the log.
                if (path.endsWith("/api/print-html"))
                    return printHtml(bodyJson.optString("html", ""));
                if (path.endsWith("/api/test-email"))
                    return handleTestEmail(bodyJson);
                if (path.endsWith("/api/download-pdf"))
                    return downloadBase64Pdf(bodyJson.optString("pdfBase64", ""),
                            bodyJson.optString("filename", "document.pdf"));
                // mimeType defaults to application/octet-stream, which is also the type MediaStore
                // receives for the entry.
                if (path.endsWith("/api/download-file"))
                    return downloadBase64File(bodyJson.optString("base64", ""),
                            bodyJson.optString("filename", "file"),
                            bodyJson.optString("mimeType", "application/octet-stream"));
                // useIntent true skips SMTP and goes straight to the share chooser.
                if (path.endsWith("/api/email-image")) {
                    return emailBase64Image(bodyJson.optString("imgBase64", ""),
                            bodyJson.optString("filename", "image.png"),
                            bodyJson.optString("to", ""),
                            bodyJson.optString("subject", ""),
                            bodyJson.optString("body", ""),
                            bodyJson.optBoolean("useIntent", false));
                }
                // Saved as PNG in Pictures whatever the file name's extension.
                if (path.endsWith("/api/download-image"))
                    return downloadBase64Image(bodyJson.optString("imgBase64", ""),
                            bodyJson.optString("filename", "image.png"));
                // Gated; role-0 callers may add only their own entries, since the body's
                // employeeId must match the session id.
                if (path.endsWith("/api/vacations"))
                    return handleAddVacation(bodyJson);
                // Approve and deny paths contain /api/vacations and are gated, but they never
                // count as own access, so role-0 callers need the project-manager fallback.
                if (path.endsWith("/api/vacations/approve"))
                    return handleApproveVacation(bodyJson);
                if (path.endsWith("/api/vacations/deny"))
                    return handleDenyVacation(bodyJson);
                // Same rule as vacation approvals: role 1 or higher, or a project manager.
                if (path.endsWith("/api/sick-leaves/approve"))
                    return handleApproveSickLeave(bodyJson);
                if (path.endsWith("/api/sick-leaves/deny"))
                    return handleDenySickLeave(bodyJson);
                // Gated, with the own-access rule applied to the employeeId in the query or body.
                if (path.endsWith("/api/vacation-types"))
                    return handleSaveVacationType(bodyJson);
                if (path.endsWith("/api/start-task"))
                    return handleStartTask(bodyJson);
                // A vacuum that reports false gives 500 with success false. It runs on the bridge
                // thread, so the caller waits for it to finish.
                if (path.endsWith("/api/database/vacuum")) {
                    boolean ok = dbHelper.vacuumDatabase();
                    return jsonResponse(ok ? 200 : 500, "{\"success\": " + ok + "}");
                }
                // A negative count from pruneSystemActivity is treated as failure; zero deleted
                // rows is still success.
                if (path.endsWith("/api/database/prune")) {
                    int deleted = dbHelper.pruneSystemActivity(3);
                    return jsonResponse(deleted >= 0 ? 200 : 500, "{\"success\": " + (deleted >= 0) + ", \"deleted\": " + deleted + "}");
                }
                // Task comment and kanban column routes are not in the administrative list.
                if (path.endsWith("/api/task-comments"))
                    return handleAddTaskComment(bodyJson);
                if (path.endsWith("/api/kanban-columns"))
                    return handleAddKanbanColumn(bodyJson);

                // Works only once: after a non-empty adminPassword exists, it answers 403. The
                // password is hashed before saving, and the caller is logged in at once as admin
                // (id -1, role 2) with a new token that is also persisted.
                if (path.endsWith("/api/setup-admin")) {
                    String nuser = bodyJson.optString("username", "");
                    String npass = bodyJson.optString("password", "");
                    if (nuser.isEmpty() || npass.isEmpty()) {
                        return jsonResponse(400, "{\"error\": \"Usuario y contraseña requeridos\"}");
                    }
                    // Save and Login
                    try {
                        String json = dbHelper.getSettingsJson();
                        JSONObject settings = new JSONObject(json);
                        if (settings.has("adminPassword") && !settings.optString("adminPassword", "").isEmpty()) {
                            return jsonResponse(403, "{\"error\": \"Administrador ya configurado\"}");
                        }
                        settings.put("adminUsername", nuser);
                        // Only the hash is stored; verify-admin checks later attempts with
                        // DatabaseHelper.passwordMatches.
                        settings.put("adminPassword", DatabaseHelper.hashPassword(npass));
                        // Also save language choice if provided
                        String lang = bodyJson.optString("defaultLanguage", "");
                        // An empty or missing language leaves the stored defaultLanguage
                        // unchanged.
                        if (!lang.isEmpty()) {
                            settings.put("defaultLanguage", lang);
                        }
                        dbHelper.saveSettingsJson(settings.toString());

                        // Log them in immediately
                        String token = UUID.randomUUID().toString();
                        // This session shape (id -1, role 2, username) is the same one
                        // verify-admin creates, so check-session returns it as cached.
                        JSONObject user = new JSONObject();
                        user.put("id", -1);
                        user.put("role", 2);
                        user.put("username", nuser);
                        activeSessions.put(token, user);
                        dbHelper.saveSession(token, user.toString()); // Persist

                        JSONObject res = new JSONObject();
                        res.put("success", true);
                        res.put("sessionToken", token);
                        return jsonResponse(200, res.toString());
                    } catch (Exception e) {
                        return jsonResponse(500, "{\"error\": \"Error guardando configuración\"}");
                    }
                }

                // The password is compared against the stored hash with passwordMatches. The
                // username is compared only when one is stored, so an installation without
                // adminUsername accepts any name with the right password.
                if (path.endsWith("/api/verify-admin")) {
                    String pass = bodyJson.optString("password", "");
                    String user = bodyJson.optString("username", "");

                    String json = dbHelper.getSettingsJson();
                    String storedPass = "";
                    String storedUser = "";
                    try {
                        JSONObject settings = new JSONObject(json);
                        if (settings.has("adminPassword"))
                            storedPass = settings.getString("adminPassword");
                        if (settings.has("adminUsername"))
                            storedUser = settings.getString("adminUsername");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Before setup there is no stored password, so admin login is refused with
                    // 401.
                    if (storedPass.isEmpty())
                        return jsonResponse(401, "{\"success\": false, \"error\": \"Administrador no configurado\"}");

                    boolean passOk = DatabaseHelper.passwordMatches(storedPass, pass);
                    boolean userOk = true;
                    if (storedUser != null && !storedUser.isEmpty()) {
                        userOk = storedUser.equals(user);
                    }

                    // Both checks must pass; the reply does not say which one failed.
                    if (passOk && userOk) {
                        // Generate Session for Admin
                        String token = UUID.randomUUID().toString();
                        try {
                            JSONObject adminSess = new JSONObject();
                            adminSess.put("id", -1); // Special ID for Admin
                            adminSess.put("role", 2); // Role Admin
                            // With no stored username, the session is labelled "admin".
                            adminSess.put("username", storedUser.isEmpty() ? "admin" : storedUser);

                            activeSessions.put(token, adminSess);
                            dbHelper.saveSession(token, adminSess.toString()); // Persist

                            JSONObject successRes = new JSONObject();
                            successRes.put("success", true);
                            successRes.put("sessionToken", token);
                            return jsonResponse(200, successRes.toString());
                        } catch (Exception e) {
                            return jsonResponse(500, "{\"error\": \"Session Error\"}");
                        }
                    } else {
                        return jsonResponse(401, "{\"success\": false, \"error\": \"Credenciales inválidas\"}");
                    }
                }

                // The key is compared as plain text with equals, not through passwordMatches like
                // the admin password. While no inspectionKey is stored, every attempt is refused.
                if (path.endsWith("/api/verify-inspection")) {
                    String pass = bodyJson.optString("password", "");
    
                    String json = dbHelper.getSettingsJson();
                    String storedPass = "";
                    String storedUser = "";
                    try {
                        JSONObject settings = new JSONObject(json);
                        if (settings.has("inspectionKey"))
                            storedPass = settings.getString("inspectionKey");
                        if (settings.has("inspectionUsername"))
                            storedUser = settings.getString("inspectionUsername");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (storedPass.isEmpty())
                        return jsonResponse(401, "{\"success\": false, \"error\": \"Inspecciones no configurado\"}");

                    // Only the inspection key is checked; the username is not compared
                    if (storedPass.equals(pass)) {
                        // Generate Session for Inspector
                        String token = UUID.randomUUID().toString();
                        try {
                            JSONObject inspSess = new JSONObject();
                            inspSess.put("id", -2); // Special ID for Inspector
                            inspSess.put("role", 1); // Treated locally as Employee/User level
                            inspSess.put("username", storedUser.isEmpty() ? "inspector" : storedUser);

                            activeSessions.put(token, inspSess);
                            dbHelper.saveSession(token, inspSess.toString()); // Persist

                            JSONObject successRes = new JSONObject();
                            successRes.put("success", true);
                            successRes.put("sessionToken", token);
                            return jsonResponse(200, successRes.toString());
                        } catch (Exception e) {
                            return jsonResponse(500, "{\"error\": \"Session Error\"}");
                        }
                    } else {
                        return jsonResponse(401, "{\"success\": false, \"error\": \"Credenciales inválidas\"}");
                    }
                }

                // Gated; creating an employee needs role 1 or the project-manager fallback.
                if (path.endsWith("/api/employees")) {
                    return handleCreateEmployee(bodyJson);
                }
                // Gated. The merge is shallow: a nested object in the body replaces the whole
                // stored value under that key. Example: stored {"a":1,"b":2} with body {"b":3}
                // saves {"a":1,"b":3}.
                if (path.endsWith("/api/settings")) {
                    // MERGE LOGIC: incoming keys overwrite, other existing keys are kept
                    try {
                        String currentJson = dbHelper.getSettingsJson();
                        JSONObject current = new JSONObject(currentJson);

                        Iterator<String> keys = bodyJson.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            current.put(k, bodyJson.get(k));
                        }

                        // Save MERGED object
                        boolean ok = dbHelper.saveSettingsJson(current.toString());

                        // Automatically perform data cleanup based on new settings
                        if (ok && bodyJson.has("retentionYears")) {
                            // Cleanup runs only after a successful save and only when this request
                            // carries retentionYears. A non-numeric value falls back to 4; zero or
                            // less makes performDataCleanup return without deleting.
                            performDataCleanup(bodyJson.optInt("retentionYears", 4));
                        }

                        return ok ? jsonResponse(200, "{\"success\": true}") : jsonResponse(500, "{\"error\": \"DB Error\"}");
                    } catch (Exception e) {
                        return jsonResponse(500, "{\"error\": " + JSONObject.quote("Merge Error: " + e.getMessage()) + "}");
                    }
                }
                // Not gated. An empty or missing reason is refused before touching the database.
                if (path.endsWith("/api/pause-reasons")) {
                    String reason = bodyJson.optString("reason", "");
                    if (reason.isEmpty())
                        return jsonResponse(400, "{\"error\": \"Empty reason\"}");
                    if (dbHelper.addPauseReason(reason))
                        return jsonResponse(200, "{\"success\": true}");
                    return jsonResponse(500, "{\"error\": \"Failed to save\"}");
                }
                // Clears the stored key; not in the administrative list.
                if (path.endsWith("/api/deactivate-license"))
                    return handleDeactivateLicense();
                // Replaces the stored network flags and port with this request's values: a flag
                // not sent becomes false and a missing port 8080, rather than keeping what was
                // stored.
                if (path.endsWith("/api/network-settings")) {
                    // 'allowExternal' is used as 'enableLan' when neither enableLan nor enablePublic is given
                    boolean lan = bodyJson.optBoolean("enableLan", false);
                    boolean pub = bodyJson.optBoolean("enablePublic", false);
                    boolean https = bodyJson.optBoolean("enableHttps", false);

                    // Example: a body with only {"allowExternal": true} enables LAN and leaves
                    // public access off.
                    if (!bodyJson.has("enableLan") && !bodyJson.has("enablePublic") && bodyJson.has("allowExternal")) {
                        lan = bodyJson.getBoolean("allowExternal");
                    }

                    int port = bodyJson.optInt("port", 8080);

                    // The null fallback keeps absent keys null, which handleSetNetworkSettings
                    // reads as leave the stored object alone. A nested object value comes back
                    // from optString as its JSON text and is parsed again there.
                    String remoteUi = bodyJson.optString("remoteUiSettings", null);
                    String appUi = bodyJson.optString("appUiSettings", null);
                    String wifiUi = bodyJson.optString("wifiUiSettings", null);
                    String internetUi = bodyJson.optString("internetUiSettings", null);

                    // This also saves the settings and asks ServerService to start with the new
                    // values.
                    return handleSetNetworkSettings(lan, pub, https, port, remoteUi, appUi, wifiUi, internetUi);
                }
                if (path.endsWith("/api/reset-server-id"))
                    return handleResetServerID();
                if (path.endsWith("/api/attendance"))
                    return handleCreateAttendance(bodyJson);
                if (path.endsWith("/api/projects"))
                    return handleCreateProject(bodyJson);
                if (path.endsWith("/api/project-employees"))
                    return handleToggleProjectEmployee(bodyJson);
                if (path.endsWith("/api/project-days"))
                    return handleToggleProjectDay(bodyJson);
                if (path.endsWith("/api/tasks"))
                    return handleCreateTask(bodyJson);
                if (path.endsWith("/api/milestones"))
                    return handleCreateMilestone(bodyJson);
                if (path.endsWith("/api/groups"))
                    return handleCreateGroup(bodyJson);
                if (path.endsWith("/api/group-employees"))
                    return handleToggleGroupEmployee(bodyJson);
                if (path.endsWith("/api/project-groups"))
                    return handleToggleProjectGroup(bodyJson);
                if (path.endsWith("/api/finish-task"))
                    return handleFinishTask(bodyJson);
                if (path.endsWith("/api/start-task"))
                    return handleStartTask(bodyJson);
                if (path.endsWith("/api/sick-leaves"))
                    return handleAddSickLeave(bodyJson);
                // The PDF may arrive as base64 or pdfBase64. The body's sessionToken is passed as
                // the mode argument: a token starting with "AUTO_" makes emailBase64Pdf refuse the
                // share-chooser fallback when SMTP fails.
                if (path.endsWith("/api/email-pdf")) {
                    String base64 = bodyJson.optString("base64", "");
                    if (base64.isEmpty()) {
                        base64 = bodyJson.optString("pdfBase64", ""); 
                    }
                    String filename = bodyJson.optString("filename", "document.pdf");
                    String to = bodyJson.optString("to", "");
                    String subject = bodyJson.optString("subject", "");
                    String emailBody = bodyJson.optString("body", "");
                    boolean useIntent = bodyJson.optBoolean("useIntent", false);
                    String token = bodyJson.optString("sessionToken", "");
                    return emailBase64Pdf(base64, filename, to, subject, emailBody, token, useIntent);
                }
                // Only the PDF and certificate are required; an empty password is passed on and
                // used to open the keystore.
                if (path.endsWith("/api/sign-pdf")) {
                    String pdf = bodyJson.optString("pdfBase64", "");
                    String cert = bodyJson.optString("certBase64", "");
                    String pass = bodyJson.optString("password", "");
                    if (pdf.isEmpty() || cert.isEmpty())
                        return jsonResponse(400, "{\"error\": \"PDF and Certificate (base64) required\"}");
                    return signPdf(pdf, cert, pass);
                }

                // Synchronous counterpart of savePdfToLocalFolder: it reports through the envelope
                // instead of a page callback, and it needs all three fields.
                if (path.endsWith("/api/save-pdf")) {
                    String pdfBase64 = bodyJson.optString("pdfBase64", "");
                    String filename = bodyJson.optString("filename", "");
                    String treeUriStr = bodyJson.optString("treeUri", "");

                    if (pdfBase64.isEmpty() || filename.isEmpty() || treeUriStr.isEmpty())
                        return jsonResponse(400, "{\"error\": \"Missing parameters\"}");

                    try {
                        // Use helper to get URI from character string
                        Uri treeUri = getSafeUri(treeUriStr);

                        // Decoding errors throw IllegalArgumentException and end in the 500 reply
                        // carrying the exception message.
                        byte[] decoded = Base64.decode(pdfBase64, Base64.DEFAULT);
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);

                        // An unresolvable folder or a lost write grant gives 500 with a fixed
                        // message.
                        if (pickedDir != null && pickedDir.canWrite()) {
                            DocumentFile existing = pickedDir.findFile(filename);
                            if (existing != null)
                                existing.delete();

                            DocumentFile newFile = pickedDir.createFile("application/pdf", filename);
                            if (newFile != null) {
                                OutputStream out = context.getContentResolver().openOutputStream(newFile.getUri());
                                if (out != null) {
                                    try { out.write(decoded); } finally { out.close(); }
                                    return jsonResponse(200,
                                            "{\"success\": true, \"uri\": \"" + newFile.getUri().toString().replace(" ", "%20") + "\"}");
                                }
                            }
                            // Reached when createFile returns null or no output stream opens; both
                            // report the same message.
                            return jsonResponse(500, "{\"error\": \"Write failed\"}");
                        } else {
                            return jsonResponse(500, "{\"error\": \"Cannot write to destination folder\"}");
                        }
                    } catch (Exception e) {
                        return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
                    }
                }

                // Forwards the body to a fixed remote endpoint; see handleProxyPortal.
                if (path.endsWith("/api/proxy-portal"))
                    return handleProxyPortal(bodyJson);
                // Gated. An absent or JSON-null employeeId is stored as null rather than 0. The
                // installation id is recorded with each report.
                if (path.endsWith("/api/validation-history")) {
                    Integer eid = bodyJson.has("employeeId") && !bodyJson.isNull("employeeId")
                            ? Integer.valueOf(bodyJson.getInt("employeeId"))
                            : null;
                    long id = dbHelper.addValidatedReport(
                            bodyJson.optString("csv", ""),
                            bodyJson.optString("hash", ""),
                            bodyJson.optString("employeeName", ""),
                            bodyJson.optString("date", ""),
                            bodyJson.optString("filePath", ""),
                            bodyJson.optString("fileName", ""),
                            bodyJson.optInt("reportMonth", 0),
                            bodyJson.optInt("reportYear", 0),
                            eid,
                            getInstallationId());
                    // A -1 from addValidatedReport is read as a failed insert.
                    return id != -1 ? jsonResponse(200, "{\"success\": true, \"id\": " + id + "}")
                            : jsonResponse(500, "{\"error\": \"DB Error\"}");
                }
            }

            // --- PUT ---
            if (method.equals("PUT")) {
                // Routes below match only PUT. Updating employees is gated like creating them.
                if (path.endsWith("/api/employees")) {
                    return handleUpdateEmployee(bodyJson);
                }
                if (path.endsWith("/api/attendance"))
                    return handleUpdateAttendance(bodyJson);
                // Projects and tasks receive the URL too, because their handlers fall back to
                // query parameters for fields missing from the body.
                if (path.endsWith("/api/projects"))
                    return handleUpdateProject(bodyJson, urlStr);
                if (path.endsWith("/api/tasks"))
                    return handleUpdateTask(bodyJson, urlStr);
                if (path.endsWith("/api/kanban-columns"))
                    return handleUpdateKanbanColumn(bodyJson);
                if (path.endsWith("/api/groups"))
                    return handleUpdateWorkGroup(bodyJson);
                // Gated through the contains rule; role-0 callers get own access only when the
                // query or body employeeId is their own.
                if (path.endsWith("/api/sick-leaves"))
                    return handleUpdateSickLeave(bodyJson);
            }

            // --- DELETE ---
            if (method.equals("DELETE")) {
                // Routes below match only DELETE. The id goes to the delete as text; an id that
                // matches no row gives 404.
                if (path.endsWith("/api/employees")) {
                    String id = getQueryParam(urlStr, "id");
                    if (id != null)
                        return handleDeleteEmployee(id);
                    return jsonResponse(400, "{\"error\": \"Missing ID\"}");
                }
                // Same id rule as employees: a missing id gives 400, no matching row gives 404.
                if (path.endsWith("/api/attendance")) {
                    String id = getQueryParam(urlStr, "id");
                    if (id != null)
                        return handleDeleteAttendance(id);
                    return jsonResponse(400, "{\"error\": \"Missing ID\"}");
                }
                // Removes the whole database file and recreates the helper; see
                // handleDeleteDatabase.
                if (path.endsWith("/api/database")) {
                    return handleDeleteDatabase();
                }
                // The reason comes from the query, already decoded by getQueryParam, and has to
                // match a stored reason for the delete to report success.
                if (path.endsWith("/api/pause-reasons")) {
                    String reason = getQueryParam(urlStr, "reason");
                    if (reason == null)
                        return jsonResponse(400, "{\"error\": \"Missing reason param\"}");
                    if (dbHelper.deletePauseReason(reason))
                        return jsonResponse(200, "{\"success\": true}");
                    return jsonResponse(500, "{\"error\": \"Failed to delete\"}");
                }
                // Deletes by id or by employeeId plus date; see handleDeleteVacation.
                if (path.endsWith("/api/vacations")) {
                    return handleDeleteVacation(urlStr);
                }
                if (path.endsWith("/api/vacation-types")) {
                    return handleDeleteVacationType(urlStr);
                }
                if (path.endsWith("/api/projects"))
                    return handleDeleteProject(urlStr);
                // Gated. A non-numeric id throws in parseInt and the outer catch returns 500.
                if (path.endsWith("/api/tasks")) {
                    String id = getQueryParam(urlStr, "id");
                    if (id == null)
                        return jsonResponse(400, "{\"error\": \"Missing ID\"}");
                    return handleTaskAction(Integer.parseInt(id), "DELETE");
                }
                // Gated. A missing milestone gives 404, unlike tasks, which always reply 200 with
                // a success flag.
                if (path.endsWith("/api/milestones")) {
                    String id = getQueryParam(urlStr, "id");
                    if (id == null)
                        return jsonResponse(400, "{\"error\": \"Missing ID\"}");
                    return dbHelper.deleteMilestone(Integer.parseInt(id)) ? jsonResponse(200, "{\"success\": true}")
                            : jsonResponse(404, "{\"error\": \"Not found\"}");
                }
                if (path.endsWith("/api/groups"))
                    return handleDeleteGroup(urlStr);
                if (path.endsWith("/api/kanban-columns"))
                    return handleDeleteKanbanColumn(urlStr);
                if (path.endsWith("/api/sick-leaves"))
                    return handleDeleteSickLeave(urlStr);
                // Gated. The report row is read first because its filePath is needed to find the
                // stored file; the row is deleted afterwards.
                if (path.endsWith("/api/validation-history")) {
                    String idStr = getQueryParam(urlStr, "id");
                    if (idStr == null) return jsonResponse(400, "{\"error\": \"Missing ID\"}");
                    // A non-numeric id throws here and the outer catch answers 500.
                    int id = Integer.parseInt(idStr);
                    
                    // 1. Get report info to find file path
                    JSONObject report = dbHelper.getValidatedReportById(id);
                    // The file delete is best effort: a missing row, empty path, missing file or
                    // error only skips it, and the row delete below still runs.
                    if (report != null) {
                        String filePath = report.optString("filePath", "");
                        if (!filePath.isEmpty()) {
                            try {
                                // filePath is treated as a URI string and passed through
                                // getSafeUri, which may rebuild an external-storage document URI.
                                Uri uri = getSafeUri(filePath);
                                DocumentFile docFile = DocumentFile.fromSingleUri(context, uri);
                                if (docFile != null && docFile.exists()) {
                                    boolean deleted = docFile.delete();
                                    logToFile("PHYSICAL DELETE: " + (deleted ? "Success" : "Failed") + " for " + filePath);
                                }
                            } catch (Exception e) {
                                logToFile("PHYSICAL DELETE ERROR: " + e.getMessage());
                            }
                        }
                    }
                    
                    // 2. Delete from DB
                    return dbHelper.deleteValidatedReport(id) ? jsonResponse(200, "{\"success\": true}")
                            : jsonResponse(404, "{\"error\": \"Not found or already deleted\"}");
                }
                // Gated. Clearing only deletes the file; the next logToFile call starts a new one.
                if (path.endsWith("/api/logs")) {
                    clearLog();
                    return jsonResponse(200, "{\"success\": true}");
                }
            }

            // --- LOGS (any other method) ---
            if (path.endsWith("/api/logs")) {
                // Any other method on /api/logs, such as POST or PUT, returns the log like GET.
                return handleGetLogs();
            }

            // Reached when no branch matched, including a known path under a method it doesn't
            // support, such as PUT /api/ping.
            return jsonResponse(404, "{\"error\": \"Not Found logic: " + path + " [" + method + "]\"}");
        } catch (Exception e) {
            // Catches exceptions thrown by handlers, such as JSONException from a missing required
            // field or NumberFormatException from a bad id, and turns them into 500.
            logToFile("API INTERNAL ERROR: " + e.getMessage());
            return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String handleGetLogs() {
        try {
            File logFile = new File(context.getFilesDir(), LOG_PATH);
            // A missing file is not an error: the reply is 200 with a message in place of log
            // text.
            if (!logFile.exists())
                return jsonResponse(200, "{\"logs\": \"No log file found\"}");

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new FileReader(logFile));

            // Keep only the last 100 lines
            java.util.LinkedList<String> lastLines = new java.util.LinkedList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lastLines.add(line);
                if (lastLines.size() > 100) {
                    lastLines.removeFirst();
                }
            }
            reader.close();

            for (String l : lastLines) {
                sb.append(l).append("\n");
            }

            // The text goes through JSONObject so quotes and newlines in log lines are escaped.
            JSONObject res = new JSONObject();
            res.put("logs", sb.toString());
            return jsonResponse(200, res.toString());
        } catch (Exception e) {
            return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    /**
     * Reads a text asset from assets/www as UTF-8 and returns it with each line ending in a
     * newline. Returns null for a rejected name or any read error.
     */
    @JavascriptInterface
    public String readFile(String filename) {
        StringBuilder sb = new StringBuilder();
        try {
            // Files are read from assets/www/
            if (!isInsideAssetFolder(filename)) {
                // Names that would leave the www folder are refused before the asset manager sees
                // them.
                return null;
            }
            // The www/ prefix is added here, so callers pass names relative to that folder.
            InputStream is = context.getAssets().open("www/" + filename);
            BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
            String line;
            // readLine drops line terminators, so "\r\n" and "\n" both come back as "\n".
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Walks the segments split on '/' or '\', tracking depth below the www root: a normal segment
     * adds one, '..' removes one, and empty or '.' segments are skipped. The name is rejected as
     * soon as depth goes below zero. Examples: "a/../b.js" gives 1, 0, 1 and passes; "../x" fails
     * at once; "a/../../x" fails at the second '..'.
     */
    private static boolean isInsideAssetFolder(String filename) {
        if (filename == null) {
            return false;
        }
        int depth = 0;
        for (String segment : filename.split("[/\\\\]")) {
            if (segment.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                depth++;
            }
        }
        return true;
    }

    /**
     * Deletion errors are only printed; the next logToFile call recreates the file.
     */
    public void clearLog() {
        try {
            File logFile = new File(context.getFilesDir(), LOG_PATH);
            if (logFile.exists())
                logFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exposed to page scripts and used throughout this class. Each line is prefixed with a UTC
     * timestamp from getIsoDate. The file is opened and closed for every message, and the same
     * text also goes to logcat.
     */
    @JavascriptInterface
    public void logToFile(String message) {
        try {
            File logFile = new File(context.getFilesDir(), LOG_PATH);

            // Limit log file to 2MB
            if (logFile.exists() && logFile.length() > 2 * 1024 * 1024) {
                // Once the file exceeds 2 MB (2,097,152 bytes) it is deleted before this message
                // is appended, so the log starts over rather than being trimmed.
                logFile.delete();
                Log.d("SELNELIA_DEBUG", "Log reached 2MB limit and was cleared.");
            }

            // Append mode adds to the existing file or creates it when absent, including right
            // after the delete above.
            java.io.FileWriter fw = new java.io.FileWriter(logFile, true);
            fw.write(getIsoDate() + " | " + message + "\n");
            fw.close();
            Log.d("SELNELIA_DEBUG", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the current debug log through a chooser with the given subject, body and title. With
     * no log file yet, it only logs that fact and returns.
     */
    @JavascriptInterface
    public void reportProblem(String subject, String body, String chooserTitle) {
        try {
            File sourceFile = new File(context.getFilesDir(), LOG_PATH);
            if (!sourceFile.exists()) {
                logToFile("REPORT: Log file not found for reporting.");
                return;
            }

            // The cache copy keeps the same name, so each report overwrites the previous copy.
            File cacheDir = new File(context.getCacheDir(), "logs");
            cacheDir.mkdirs();
            File tempFile = new File(cacheDir, LOG_PATH);

            // Copy the log into the cache directory shared through the FileProvider
            InputStream in = new java.io.FileInputStream(sourceFile);
            OutputStream out = new FileOutputStream(tempFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
            in.close();
            out.close();

            // The authority string has to match the FileProvider declared for this app; otherwise
            // getUriForFile throws and the catch logs the error.
            Uri uri = FileProvider.getUriForFile(
                    context, "com.selnelia.clock.fileprovider", tempFile);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The recipient is fixed; the caller supplies only subject, body and chooser title.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the chosen app open the content URI passed in EXTRA_STREAM.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(intent, chooserTitle);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            logToFile("REPORT ERROR: " + e.getMessage());
        }
    }

    /**
     * Returns the clipboard's first text item, or "" when there is none. ClipboardManager is read
     * on the main thread while this thread waits up to 2 s on a latch. This must not be called on
     * the main thread: the posted task would queue behind the waiting call, so it would always
     * time out and return "".
     */
    @JavascriptInterface
    public String getClipboardText() {
        // A one-element array lets the lambda store its result, since captured locals must be
        // effectively final.
        final String[] text = { "" };
        final CountDownLatch latch = new CountDownLatch(1);

        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ClipboardManager clipboard = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    // Only the first item of the primary clip is read.
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    if (item != null && item.getText() != null) {
                        text[0] = item.getText().toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // countDown runs even after an exception, so the waiting thread is released without
            // sitting out the timeout.
            latch.countDown();
        });

        try {
            // Wait up to 2 seconds for the UI thread
            latch.await(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // After a timeout the posted task may still run later, but its result is no longer read.
        return text[0];
    }

    /**
     * Opens a mail app chooser prefilled with recipients, subject and body. to and bcc are split
     * on commas only, so spaces after the commas stay in the addresses.
     */
    private String openEmail(String to, String bcc, String subject, String body) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a bare mailto: URI limits the choice to apps that handle mail.
            intent.setData(Uri.parse("mailto:"));

            if (to != null && !to.isEmpty()) {
                intent.putExtra(Intent.EXTRA_EMAIL, to.split(","));
            }
            if (bcc != null && !bcc.isEmpty()) {
                intent.putExtra(Intent.EXTRA_BCC, bcc.split(","));
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent chooser = Intent.createChooser(intent, "Enviar Email");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);

            // Success means only that the chooser was started.
            return jsonResponse(200, "{\"success\":true}");
        } catch (Exception e) {
            return jsonResponse(500, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    /**
     * Hands any URI Uri.parse accepts to ACTION_VIEW. If no app can handle it, startActivity
     * throws and the error is only logged.
     */
    @JavascriptInterface
    public void openExternalUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            logToFile("Error opening external URL: " + e.getMessage());
        }
    }

    /**
     * name is required; without it getString throws JSONException and the router replies 500.
     * Other fields get defaults, including role 0.
     */
    private String handleCreateEmployee(JSONObject body) throws JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", body.getString("name"));
        values.put("dni", body.optString("dni", ""));
        values.put("nss", body.optString("nss", ""));
        values.put("email", body.optString("email", ""));
        // The password is trimmed and hashed even when empty, so an employee created without one
        // still has a hash stored.
        values.put("password", DatabaseHelper.hashPassword(body.optString("password", "").trim()));
        values.put("workHours", body.optString("workHours", ""));
        // optInt falls back to 30 only when the key is absent or not a number.
        values.put("vacationDays", body.optInt("vacationDays", 30));
        values.put("photo", body.optString("photo", ""));
        String username = body.optString("username", "");
        // An empty username is stored as NULL, not "", so employees without a login share no
        // username value; handleEmployeeLogin looks employees up by this column.
        values.put("username", username.isEmpty() ? null : username);
        values.put("role", body.optInt("role", 0));
        values.put("teletrabajo", body.optInt("teletrabajo", 0));

        try {
            // insertOrThrow is used instead of insert so a constraint violation surfaces as an
            // exception whose message goes back to the caller with status 400.
            long id = db.insertOrThrow("employees", null, values);
            return jsonResponse(200, "{\"success\": true, \"id\": " + id + "}");
        } catch (Exception e) {
            logToFile("CREATE EMPLOYEE ERROR: " + e.getMessage());
            return jsonResponse(400, "{\"error\": " + JSONObject.quote("Error al crear empleado: " + e.getMessage()) + "}");
        }
    }

    /**
     * Partial update: only keys present in the body are written. A rename is carried over to
     * attendance rows, which store the employee by name.
     */
    private String handleUpdateEmployee(JSONObject body) throws JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // id is required; without it getInt throws and the router replies 500.
        int id = body.getInt("id");

        String oldName = null;
        String newName = null;

        if (body.has("name")) {
            newName = body.getString("name");
            values.put("name", newName);
        }
        if (body.has("dni"))
            values.put("dni", body.optString("dni", ""));
        if (body.has("nss"))
            values.put("nss", body.optString("nss", ""));
        if (body.has("email"))
            values.put("email", body.optString("email", ""));
        // A password in the body replaces the stored hash; as on creation, it is trimmed first.
        if (body.has("password"))
            values.put("password", DatabaseHelper.hashPassword(body.optString("password", "").trim()));
        if (body.has("workHours"))
            values.put("workHours", body.optString("workHours", ""));
        // optInt without a fallback gives 0 for a value that is not a number.
        if (body.has("vacationDays"))
            values.put("vacationDays", body.optInt("vacationDays"));
        if (body.has("photo"))
            values.put("photo", body.optString("photo", ""));
        if (body.has("username")) {
            String username = body.optString("username", "");
            values.put("username", username.isEmpty() ? null : username);
        }
        if (body.has("role"))
            values.put("role", body.optInt("role"));
        // This flag is what clock-in, clock-out, pause and login read; 0 blocks all of them.
        if (body.has("active"))
            values.put("active", body.optInt("active", 1));
        if (body.has("teletrabajo"))
            values.put("teletrabajo", body.optInt("teletrabajo", 0));

        // Compensation is stored as a JSON object keyed by month and updated only when both keys
        // are sent. Example: stored {"A":"2"}, body month "B" with compensation "3" saves
        // {"A":"2","B":"3"}; sending month "A" again replaces "2".
        if (body.has("compensation") && body.has("month")) {
            String compDelta = body.getString("compensation");
            String month = body.getString("month");

            String currentCompStr = "";
            // Read before the update, so the merge starts from the current stored value.
            Cursor compCursor = db.rawQuery(
                    "SELECT compensation FROM employees WHERE id = ?",
                    new String[] { String.valueOf(id) });
            if (compCursor.moveToFirst()) {
                currentCompStr = compCursor.getString(0);
            }
            compCursor.close();

            JSONObject compObj = new JSONObject();
            // A stored value that begins with '{' but fails to parse is replaced by an object
            // holding only this month.
            if (currentCompStr != null && currentCompStr.startsWith("{")) {
                try {
                    compObj = new JSONObject(currentCompStr);
                } catch (Exception e) {
                }
            } else if (currentCompStr != null && !currentCompStr.isEmpty()) {
                // Non-JSON values are dropped
            }

            // The month key is used as sent, with no format check.
            compObj.put(month, compDelta);
            values.put("compensation", compObj.toString());
        }

        // The old name is read before the update; read afterwards, it would already be the new
        // name and the rows still holding the old one could not be found.
        if (newName != null) {
            Cursor oldNameCursor = db.rawQuery(
                    "SELECT name FROM employees WHERE id=?",
                    new String[] { String.valueOf(id) });
            if (oldNameCursor.moveToFirst()) {
                oldName = oldNameCursor.getString(0);
            }
            oldNameCursor.close();
        }

        // Zero updated rows, for example an unknown id, gives 404. A body with only id sends no
        // columns, and SQLiteDatabase.update then throws, reaching the router's catch.
        int rows = db.update("employees", values, "id = ?",
                new String[] { String.valueOf(id) });

        if (rows > 0) {
            try {
                // Names are compared trimmed, so adding spaces around a name does not touch
                // attendance. Attendance rows are matched by equality with the trimmed old name.
                if (newName != null && oldName != null && !newName.trim().equals(oldName.trim())) {
                    String cleanOld = oldName.trim();
                    String cleanNew = newName.trim();
                    logToFile("Renaming employee " + id + " CASCADE: [" + cleanOld + "] -> [" + cleanNew + "]");
                    ContentValues attValues = new ContentValues();
                    attValues.put("employeeName", cleanNew);
                    int attRows = db.update("attendance", attValues,
                            "employeeName=?",
                            new String[] { cleanOld });
                    logToFile("Updated attendance rows: " + attRows);
                } else {
                    logToFile("Update Employee: Name unchanged or null. New: " + newName + ", Old: " + oldName);
                }
            } catch (Exception e) {
                logToFile("Error during cascade update: " + e.getMessage());
                e.printStackTrace();
            }
            // Errors while updating attendance are logged but still answered with success, since
            // the employee row has already changed.
            return jsonResponse(200, "{\"success\": true}");
        }
        return jsonResponse(404, "{\"error\": \"Employee not found\"}");
    }

    /**
     * Deletes only the employees row; attendance rows, which store the name rather than the id,
     * stay in place.
     */
    private String handleDeleteEmployee(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The id is bound as text; no matching row gives 404.
        int rows = db.delete("employees", "id = ?", new String[] { id });
        if (rows > 0)
            return jsonResponse(200, "{\"success\": true}");
        return jsonResponse(404, "{\"error\": \"Employee not found\"}");
    }

    /**
     * Checks in order: password; then, when the name maps to an employee id, the active flag and a
     * sick leave covering today; then that no record is open. Every refusal returns before
     * anything is written. The new record has a UTC start time and stays open until clock-out.
     */
    private String handleClockIn(JSONObject body) throws JSONException {
        String name = body.getString("employeeName");
        String password = body.optString("password", "");

        // Security check: Verify password
        if (!dbHelper.validateEmployeePassword(name, password)) {
            return jsonResponse(401, "{\"error\": \"Contraseña inválida\"}");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Fetch ID to perform sick leave validation
        int empId = dbHelper.getEmployeeIdByName(name);
        if (empId != -1) {
            // Check if employee is inactive
            SQLiteDatabase readDb = dbHelper.getReadableDatabase();
            Cursor cursor = readDb.rawQuery(
                    "SELECT active FROM employees WHERE id = ?",
                    new String[] { String.valueOf(empId) });
            if (cursor.moveToFirst() && cursor.getInt(0) == 0) {
                cursor.close();
                return jsonResponse(403, "{\"error\": \"index.login_error_inactive\"}");
            }
            cursor.close();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String today = sdf.format(new Date());

            if (dbHelper.isEmployeeOnSickLeave(empId, today)) {
                return jsonResponse(403, "{\"error\": \"No puedes fichar: Estás de baja laboral\"}");
            }
        }

        // Check if already clocked in
        Cursor cursor = db.rawQuery("SELECT id, isRemote, isPaused FROM attendance"
                + " WHERE employeeName = ? COLLATE NOCASE AND endTime IS NULL",
                new String[] { name.trim() });
        if (cursor.moveToFirst()) {
            int remoteMode = cursor.getInt(1);
            boolean isPaused = cursor.getInt(2) == 1;
            cursor.close();
            String errorMsg = (remoteMode == 1) ? "personal_area.teletrabajo.error_teleworking"
                    : "personal_area.teletrabajo.error_office";
            return jsonResponse(400,
                    "{\"error\": \"" + errorMsg + "\", \"isPaused\": " + isPaused + "}");
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("employeeName", name);
        values.put("startTime", getIsoDate());
        values.put("isPaused", 0);

        // Store remote status of the session
        int isRemote = body.optInt("isRemote", 0);
        values.put("isRemote", isRemote);

        // Store location in dedicated columns
        if (body.has("latitude") && body.has("longitude")) {
            values.put("lat_in", body.optDouble("latitude", 0.0));
            values.put("lon_in", body.optDouble("longitude", 0.0));
        }

        long id = db.insert("attendance", null, values);
        return jsonResponse(200, "{\"success\": true, \"id\": " + id + "}");
    }

    private String handleClockOut(JSONObject body) throws JSONException {
        String name = body.getString("employeeName");
        String password = body.optString("password", "");
        int targetOfficeMode = body.optInt("isRemote", 0);

        // Security check: Verify password
        if (!dbHelper.validateEmployeePassword(name, password)) {
            return jsonResponse(401, "{\"error\": \"Contraseña inválida\"}");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Fetch ID to perform sick leave validation
        int empId = dbHelper.getEmployeeIdByName(name);
        if (empId != -1) {
            // Check if employee is inactive
            SQLiteDatabase readDb = dbHelper.getReadableDatabase();
            Cursor cursor = readDb.rawQuery(
                    "SELECT active FROM employees WHERE id = ?",
                    new String[] { String.valueOf(empId) });
            if (cursor.moveToFirst() && cursor.getInt(0) == 0) {
                cursor.close();
                return jsonResponse(403, "{\"error\": \"index.login_error_inactive\"}");
            }
            cursor.close();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String today = sdf.format(new Date());

            if (dbHelper.isEmployeeOnSickLeave(empId, today)) {
                return jsonResponse(403, "{\"error\": \"index.status_on_sick_leave\"}");
            }
        }

        // 1. Get current active entry details for isRemote, id and isPaused check
        Cursor cursor = db.rawQuery(
                "SELECT id, isPaused, isRemote" +
                        " FROM attendance" +
                        " WHERE employeeName" +
                        " = ? COLLATE NOCASE AND endTime IS NULL",
                new String[] { name.trim() });

        if (!cursor.moveToFirst()) {
            cursor.close();
            return jsonResponse(400, "{\"error\": \"personal_area.teletrabajo.error_no_active_session\"}");
        }
        int activeId = cursor.getInt(0);
        boolean isPaused = cursor.getInt(1) == 1;
        int activeIsRemote = cursor.getInt(2);
        cursor.close();

        // Mixed office check
        if (targetOfficeMode != activeIsRemote) {
            String errorMsg = (activeIsRemote == 1) ? "personal_area.teletrabajo.error_teleworking"
                    : "personal_area.teletrabajo.error_office";
            return jsonResponse(400, "{\"error\": \"" + errorMsg + "\"}");
        }

        // 2. If paused, close the current pause
        if (isPaused) {
            cursor = db.rawQuery(
                    "SELECT id FROM pauses" +
                            " WHERE attendanceId = ? AND endTime"
                            + " IS NULL",
                    new String[] { String.valueOf(activeId) });
            if (cursor.moveToFirst()) {
                int pauseId = cursor.getInt(0);
                ContentValues pv = new ContentValues();
                pv.put("endTime", getIsoDate());
                db.update("pauses", pv,
                        "id = ?", new String[] { String.valueOf(pauseId) });
            }
            cursor.close();
        }

        // 3. Close the main attendance session
        ContentValues values = new ContentValues();
        values.put("endTime", getIsoDate());
        values.put("isPaused", 0);

        // Store location in dedicated columns
        if (body.has("latitude") && body.has("longitude")) {
            values.put("lat_out", body.optDouble("latitude", 0.0));
            values.put("lon_out", body.optDouble("longitude", 0.0));
        }

        db.update("attendance", values,
                "id = ?", new String[] { String.valueOf(activeId) });

        return jsonResponse(200, "{\"success\": true}");
    }

    /**
     * Toggles a pause on the employee's open attendance record: one open, one closed per call.
     * Fails with 401 on a bad password, 403 for an inactive employee, and 400 with no open record
     * or a remote/office mismatch.
     */
    private String handlePause(JSONObject data) throws JSONException {
        String employeeName = data.getString("employeeName");
        String reason = data.optString("reason", "");
        String password = data.optString("password", "");

        if (!dbHelper.validateEmployeePassword(employeeName, password)) {
            return jsonResponse(401, "{\"error\": \"index.invalid_password\"}");
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int employeeId = dbHelper.getEmployeeIdByName(employeeName);
        // When the name has no employee row (id -1), the active check is skipped and the call goes
        // on to the attendance lookup.
        if (employeeId != -1) {
            Cursor ce = dbHelper.getReadableDatabase().rawQuery("SELECT active FROM employees WHERE id = ?", new String[]{String.valueOf(employeeId)});
            if (ce.moveToFirst() && ce.getInt(0) == 0) {
                ce.close();
                return jsonResponse(403, "{\"error\": \"index.login_error_inactive\"}");
            }
            ce.close();
        }
        // The lookup is by trimmed name, case-insensitive, and only matches a record with no
        // endTime, so a finished shift counts as not working.
        Cursor c = db.rawQuery("SELECT id, isPaused, isRemote FROM attendance WHERE employeeName = ? COLLATE NOCASE AND endTime IS NULL", 
            new String[]{employeeName.trim()});
        
        if (!c.moveToFirst()) {
            c.close();
            return jsonResponse(400, "{\"error\": \"index.status_not_working\"}");
        }
        
        int attId = c.getInt(0);
        boolean isPaused = c.getInt(1) == 1;
        int workingRemotely = c.getInt(2);
        int clientIsRemote = data.optInt("isRemote", 0);
        c.close();

        // The client's isRemote (default 0) must match the open record. The error names the mode
        // the record is actually in, not the one the client sent.
        if (clientIsRemote != workingRemotely) {
            if (workingRemotely == 1) {
                return jsonResponse(400, "{\"error\": \"personal_area.teletrabajo.error_teleworking\"}");
            } else {
                return jsonResponse(400, "{\"error\": \"personal_area.teletrabajo.error_office\"}");
            }
        }
        
        // Ending a pause: the open pause row is closed if one exists, but isPaused is cleared
        // either way, so a flag with no matching open pause still resets.
        if (isPaused) {
            Cursor cp = db.rawQuery("SELECT id FROM pauses WHERE attendanceId = ? AND endTime IS NULL", new String[]{String.valueOf(attId)});
            if(cp.moveToFirst()) {
                int pId = cp.getInt(0);
                ContentValues pv = new ContentValues();
                pv.put("endTime", getIsoDate());
                // Coordinates are stored only when both keys are present. A non-numeric value
                // falls back to 0.0.
                if (data.has("latitude") && data.has("longitude")) {
                    pv.put("lat_end", data.optDouble("latitude", 0.0));
                    pv.put("lon_end", data.optDouble("longitude", 0.0));
                }
                db.update("pauses", pv, "id = ?", new String[]{String.valueOf(pId)});
            }
            cp.close();
            
            ContentValues av = new ContentValues();
            av.put("isPaused", 0);
            db.update("attendance", av, "id = ?", new String[]{String.valueOf(attId)});
            return jsonResponse(200, "{\"success\": true, \"isPaused\": false}");
        } else {
            ContentValues cv = new ContentValues();
            cv.put("attendanceId", attId);
            cv.put("startTime", getIsoDate());
            cv.put("reason", reason);
            // Start coordinates follow the same both-or-neither rule as the end coordinates above.
            if (data.has("latitude") && data.has("longitude")) {
                cv.put("lat_start", data.optDouble("latitude", 0.0));
                cv.put("lon_start", data.optDouble("longitude", 0.0));
            }
            db.insert("pauses", null, cv);
            
            ContentValues av = new ContentValues();
            av.put("isPaused", 1);
            db.update("attendance", av, "id = ?", new String[]{String.valueOf(attId)});
            return jsonResponse(200, "{\"success\": true, \"isPaused\": true}");
        }
    }

    private String handleCreateAttendance(JSONObject data) throws JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("employeeName", data.getString("employeeName"));
        cv.put("startTime", data.getString("startTime"));
        if (data.has("endTime") && !data.isNull("endTime")) cv.put("endTime", data.getString("endTime"));
        cv.put("isPaused", 0); 
        
        long inserted = db.insert("attendance", null, cv);
        if (inserted != -1) {
            return jsonResponse(200, "{\"success\": true, \"id\": " + inserted + "}");
        } else {
            return jsonResponse(500, "{\"error\": \"DB Insert failed\"}");
        }
    }

    private String handleUpdateAttendance(JSONObject data) throws JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Attendance and pause changes commit together. Any exception, including a pause missing
        // startTime, skips setTransactionSuccessful, so endTransaction in finally rolls everything
        // back.
        db.beginTransaction();
        try {
            int id = data.getInt("id");
            ContentValues cv = new ContentValues();
            cv.put("startTime", data.getString("startTime"));
            // An absent or null endTime writes NULL, which reopens the record as an active shift.
            if (data.has("endTime") && !data.isNull("endTime")) cv.put("endTime", data.getString("endTime"));
            else cv.putNull("endTime");
            
            db.update("attendance", cv, "id = ?", new String[]{String.valueOf(id)});
            
            // Sync pauses
            if (data.has("pauses")) {
                db.delete("pauses", "attendanceId = ?", new String[]{String.valueOf(id)});
                JSONArray pauses = data.getJSONArray("pauses");
                for (int i = 0; i < pauses.length(); i++) {
                    JSONObject p = pauses.getJSONObject(i);
                    ContentValues pcv = new ContentValues();
                    pcv.put("attendanceId", id);
                    pcv.put("startTime", p.getString("startTime"));
                    if (p.has("endTime") && !p.isNull("endTime")) pcv.put("endTime", p.getString("endTime"));
                    pcv.put("reason", p.optString("reason", ""));
                    db.insert("pauses", null, pcv);
                }
            }
            
            db.setTransactionSuccessful();
            return jsonResponse(200, "{\"success\": true}");
        } catch (Exception e) {
            e.printStackTrace();
            return jsonResponse(500, "{\"error\": " + JSONObject.quote("Error al actualizar registo: " + e.getMessage()) + "}");
        } finally {
            db.endTransaction();
        }
    }

    private String handleDeleteAttendance(String idStr) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleted = db.delete("attendance", "id = ?", new String[]{idStr});
        if (deleted > 0) return jsonResponse(200, "{\"success\": true}");
        else return jsonResponse(404, "{\"error\": \"Record not found\"}");
    }

    private String getHistory() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only the newest 500 records by id are returned. The join is an exact name match, so a
        // name that matches no employee reports employeeId -1.
        Cursor cursor = db.rawQuery("SELECT a.*, e.id as employeeId FROM attendance a LEFT JOIN employees e ON a.employeeName = e.name ORDER BY a.id DESC LIMIT 500", null);
        JSONArray array = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                int attId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                obj.put("id", attId);
                
                int empIdCol = cursor.getColumnIndex("employeeId");
                if (!cursor.isNull(empIdCol)) {
                    obj.put("employeeId", cursor.getInt(empIdCol));
                } else {
                    obj.put("employeeId", -1);
                }
                
                obj.put("employeeName", cursor.getString(cursor.getColumnIndexOrThrow("employeeName")));
                obj.put("startTime", cursor.getString(cursor.getColumnIndexOrThrow("startTime")));
                obj.put("endTime", cursor.getString(cursor.getColumnIndexOrThrow("endTime")));
                obj.put("lat_in", cursor.getDouble(cursor.getColumnIndexOrThrow("lat_in")));
                obj.put("lon_in", cursor.getDouble(cursor.getColumnIndexOrThrow("lon_in")));
                obj.put("lat_out", cursor.getDouble(cursor.getColumnIndexOrThrow("lat_out")));
                obj.put("lon_out", cursor.getDouble(cursor.getColumnIndexOrThrow("lon_out")));
                obj.put("isPaused", cursor.getInt(cursor.getColumnIndexOrThrow("isPaused")) == 1);
                obj.put("isRemote", cursor.getInt(cursor.getColumnIndexOrThrow("isRemote")) == 1);
                
                // Fetch pauses for this record
                Cursor pc = db.rawQuery("SELECT * FROM pauses WHERE attendanceId = ?", new String[]{String.valueOf(attId)});
                JSONArray pausesArr = new JSONArray();
                while(pc.moveToNext()) {
                    JSONObject p = new JSONObject();
                    p.put("startTime", pc.getString(pc.getColumnIndexOrThrow("startTime")));
                    p.put("endTime", pc.getString(pc.getColumnIndexOrThrow("endTime")));
                    p.put("reason", pc.getString(pc.getColumnIndexOrThrow("reason")));
                    p.put("lat_start", pc.getDouble(pc.getColumnIndexOrThrow("lat_start")));
                    p.put("lon_start", pc.getDouble(pc.getColumnIndexOrThrow("lon_start")));
                    p.put("lat_end", pc.getDouble(pc.getColumnIndexOrThrow("lat_end")));
                    p.put("lon_end", pc.getDouble(pc.getColumnIndexOrThrow("lon_end")));
                    pausesArr.put(p);
                }
                pc.close();
                obj.put("pauses", pausesArr);
                
                array.put(obj);
            }
        } catch (Exception e) { e.printStackTrace(); } finally { cursor.close(); }
        return array.toString();
    }

    /**
     * Deletes attendance started more than `years` years ago. Zero or negative means no cleanup.
     */
    private void performDataCleanup(int years) {
        if (years <= 0) return;
        try {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -years);
            
            // The cutoff uses the same fixed-width UTC format as getIsoDate. That keeps the string
            // comparison below chronological only while stored startTime values share this format.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String cutoffDate = sdf.format(cal.getTime());
            
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int deleted = db.delete("attendance", "startTime < ?", new String[]{cutoffDate});
            logToFile("Retention Cleanup: Deleted " + deleted + " records older than " + cutoffDate + " (" + years + " years)");
        } catch (Exception e) {
            e.printStackTrace();
            logToFile("Retention Cleanup Error: " + e.getMessage());
        }
    }

    /**
     * Each field is read from the JSON body first and then from the URL query. An id of -1 is
     * treated as missing.
     */
    private String handleUpdateProject(JSONObject data, String fullUrl) throws JSONException {
        int id = data.optInt("id", -1);
        if (id == -1) {
            // Try to get ID from query param if body failed
            String idStr = getQueryParam(fullUrl, "id");
            if (idStr != null) {
                try { id = Integer.parseInt(idStr); } catch (Exception e) {}
            }
        }

        if (id == -1) return jsonResponse(400, "{\"error\": \"No project ID provided in body or URL\"}");
        
        String name = data.optString("name", null);
        if (name == null) name = getQueryParam(fullUrl, "name");
        if (name == null) return jsonResponse(400, "{\"error\": \"No value for name (checked body and URL)\"}");

        String color = data.optString("color", null);
        if (color == null) color = getQueryParam(fullUrl, "color");
        // The color defaults when absent in both places. A bare hex value gets a leading '#', so
        // "3b82f6" becomes "#3b82f6".
        if (color == null) color = "#3b82f6";
        if (!color.startsWith("#")) color = "#" + color;

        String startDate = data.optString("start_date", null);
        if (startDate == null) startDate = getQueryParam(fullUrl, "start_date");
        if (startDate == null) startDate = "";

        String endDate = data.optString("end_date", null);
        if (endDate == null) endDate = getQueryParam(fullUrl, "end_date");
        if (endDate == null) endDate = "";

        String managers = data.optString("project_managers", null);
        // Unlike the other fields, managers has no default and may reach updateProject as null.
        if (managers == null) managers = getQueryParam(fullUrl, "project_managers");

        if (dbHelper.updateProject(id, name, color, startDate, endDate, managers)) {
            return jsonResponse(200, "{\"success\": true}");
        } else {
            return jsonResponse(500, "{\"error\": \"Error updating project\"}");
        }
    }

    /**
     * Wraps a reply as {"status": n, "body": ...}. For example, (404, "{\"error\":\"x\"}") becomes
     * {"status":404,"body":{"error":"x"}}, with body nested rather than as an escaped string.
     */
    private String jsonResponse(int status, String jsonBody) {
        try {
            JSONObject res = new JSONObject();
            res.put("status", status);
            
            // Try to parse if it's already an object or array to avoid double escaping
            Object bodyObj = jsonBody;
            try {
                if (jsonBody.trim().startsWith("[")) {
                    bodyObj = new JSONArray(jsonBody);
                } else if (jsonBody.trim().startsWith("{")) {
                    bodyObj = new JSONObject(jsonBody);
                }
            } catch (Exception e) {
                // Not valid JSON, treat as string
            }
            
            res.put("body", bodyObj);
            return res.toString();
        } catch (Exception e) {
            return "{\"status\": 500, \"body\": \"JSON Error\"}";
        }
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe. The 'Z' is a
     * literal, correct only because the zone is set to UTC.
     */
    private String getIsoDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    private String handleGetVacationReport(String fullUrl) {
        String yearStr = getQueryParam(fullUrl, "year");
        // A missing, empty or unparseable year falls back to the current year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        if (yearStr != null && !yearStr.isEmpty()) {
            try { year = Integer.parseInt(yearStr); } catch (Exception e) {}
        }
        try {
            String report = dbHelper.getVacationReport(year);
            // The report is spliced in raw, so it must already be valid JSON. This reply is built
            // by hand rather than with jsonResponse.
            return "{\"status\": 200, \"body\": " + report + "}";
        } catch (Exception e) {
            return "{\"status\": 500, \"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    /**
     * Returns null when the parameter is absent or the URL cannot be parsed.
     */
    private String getQueryParam(String fullUrl, String param) {
        try {
            Uri uri = Uri.parse(fullUrl);
            return uri.getQueryParameter(param);
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public int getPersistedPermissionCount() {
        try {
            return context.getContentResolver().getPersistedUriPermissions().size();
        } catch (Exception e) {
            return 0;
        }
    }

    @JavascriptInterface
    public void triggerExport() {
        // Does nothing unless the interface was created with MainActivity as its context.
        if (context instanceof MainActivity) {
            ((MainActivity) context).launchExportPicker();
        }
    }

    @JavascriptInterface
    public void pickValidationFolder() {
        if (context instanceof MainActivity) {
            ((MainActivity) context).launchDirectoryPicker();
        }
    }

    private String handleGetVacations(String fullUrl) {
        logToFile("API GET Vacations: " + fullUrl);
        String yearStr = getQueryParam(fullUrl, "year");
        String employeeIdStr = getQueryParam(fullUrl, "employeeId");
        String queryAll = getQueryParam(fullUrl, "all");
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        // "WHERE 1=1" lets every optional filter append " AND ..." unconditionally. Args are added
        // in the same order as their placeholders.
        String query = "SELECT v.*, vt.name as typeName FROM vacations v LEFT JOIN vacation_types vt ON v.typeId = vt.id WHERE 1=1";
        List<String> args = new ArrayList<>();
        
        // all=true disables only the year filter. A year matches dates that begin with that year
        // followed by a dash.
        if (!"true".equals(queryAll) && yearStr != null && !yearStr.isEmpty()) {
            query += " AND v.date LIKE ?";
            args.add(yearStr + "-%");
        }
        
        if (employeeIdStr != null && !employeeIdStr.isEmpty()) {
            query += " AND v.employeeId = ?";
            args.add(employeeIdStr);
        }
        
        String statusStr = getQueryParam(fullUrl, "status");
        if (statusStr != null && !statusStr.isEmpty()) {
            query += " AND v.status = ?";
            args.add(statusStr);
        }

        Cursor c = db.rawQuery(query, args.toArray(new String[0]));
        JSONArray array = new JSONArray();
        try {
            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("id", c.getInt(c.getColumnIndexOrThrow("id")));
                obj.put("employeeId", c.getInt(c.getColumnIndexOrThrow("employeeId")));
                obj.put("date", c.getString(c.getColumnIndexOrThrow("date")));
                
                try {
                    obj.put("typeId", c.getInt(c.getColumnIndexOrThrow("typeId")));
                } catch (Exception e) {
                    obj.put("typeId", 0);
                }

                try {
                    int typeId = c.getInt(c.getColumnIndexOrThrow("typeId"));
                    String typeName = c.getString(c.getColumnIndexOrThrow("typeName"));
                    if (typeName != null) {
                        obj.put("typeName", typeName);
                    } else {
                        // Fallback name when the type is not in the database
                        if (typeId < 0) {
                            // A negative typeId with no matching type shows its magnitude, e.g. -3
                            // gives "Vacaciones (3)".
                            obj.put("typeName", "Vacaciones (" + (-typeId) + ")");
                        } else {
                            obj.put("typeName", "Vacaciones");
                        }
                    }
                } catch (Exception e) {
                    obj.put("typeName", "Vacaciones");
                }

                array.put(obj);
                // Status is set after the object is added to the array; it still appears because
                // the array holds the same object. A missing column defaults to 1.
                try {
                    obj.put("status", c.getInt(c.getColumnIndexOrThrow("status")));
                } catch (Exception e) { obj.put("status", 1); }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logToFile("Error Fetching Vacations: " + e.getMessage());
        } finally {
            c.close();
        }
        return jsonResponse(200, array.toString());
    }

    private String handleAddVacation(JSONObject data) throws JSONException {
        logToFile("API ADD Vacation Body: " + data.toString());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // A missing employeeId or date throws JSONException out of this method before the
        // duplicate check. typeId defaults to 0 and status to 1.
        values.put("employeeId", data.getInt("employeeId"));
        values.put("date", data.getString("date"));
        if (data.has("typeId")) {
            values.put("typeId", data.getInt("typeId"));
        } else {
            values.put("typeId", 0);
        }
        if (data.has("status")) {
            values.put("status", data.getInt("status"));
        } else {
            values.put("status", 1);
        }
        try {
            // Only one vacation per employee and date is allowed; a repeat returns 400 without
            // inserting.
            Cursor c = db.rawQuery("SELECT id FROM vacations WHERE employeeId = ? AND date = ?", 
                new String[]{String.valueOf(data.getInt("employeeId")), data.getString("date")});
            boolean exists = c.moveToFirst();
            c.close();
            if (exists) {
                logToFile("Vacation already exists.");
                return jsonResponse(400, "{\"error\": \"Already exists\"}");
            }
            long res = db.insert("vacations", null, values);
            if (res != -1) {
                logToFile("Vacation Inserted ID: " + res);
                return jsonResponse(200, "{\"success\": true, \"id\": " + res + "}");
            } else {
                logToFile("Vacation Insert Failed (db.insert returned -1)");
                return jsonResponse(500, "{\"error\": \"DB Error\"}");
            }
        } catch (Exception e) { 
            logToFile("Vacation Exception: " + e.getMessage());
            e.printStackTrace(); 
            try {
                // The message is put through JSONObject so quotes in it are escaped before it is
                // wrapped.
                JSONObject err = new JSONObject();
                err.put("error", e.getMessage());
                return jsonResponse(500, err.toString());
            } catch (JSONException je) {
                return jsonResponse(500, "{\"error\": \"Unknown Error Building Response\"}");
            }
        }
    }

        // --- API: Vacation Types ---
    private String handleGetVacationTypes(String query) {
            String eid = getQueryParam(query, "employeeId");
            String yearStr = getQueryParam(query, "year");

            if (eid != null && !eid.isEmpty()) {
                try {
                    int empId = Integer.parseInt(eid);
                    int year = Calendar.getInstance().get(Calendar.YEAR);
                    if (yearStr != null && !yearStr.isEmpty()) {
                        year = Integer.parseInt(yearStr);
                    }

                    String types = dbHelper.getVacationTypes(empId, year);
                    return jsonResponse(200, types);
                } catch (Exception e) {
                    return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
                }
            } else {
                return jsonResponse(400, "{\"error\": \"Missing employeeId\"}");
            }
    }

    private String handleSaveVacationType(JSONObject json) {
            try {
                int empId = json.getInt("employeeId");
                String name = json.getString("name");
                int limit = json.getInt("daysLimit");
                int year = json.optInt("year", Calendar.getInstance().get(Calendar.YEAR)); // Use param or current

                if (dbHelper.addVacationType(empId, name, limit, year)) {
                    return jsonResponse(200, "{\"success\": true}");
                } else {
                    return jsonResponse(500, "{\"error\": \"DB Error\"}");
                }
            } catch (Exception e) {
                return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            }
    }

    private String handleDeleteVacationType(String query) {
            String id = getQueryParam(query, "id");
            if (id != null) {
                try {
                    if (dbHelper.deleteVacationType(Integer.parseInt(id))) {
                        return jsonResponse(200, "{\"success\": true}");
                    } else {
                        return jsonResponse(404, "{\"error\": \"Not Found\"}");
                    }
                } catch (Exception e) {
                    return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
                }
            }
            return jsonResponse(400, "{\"error\": \"Missing id\"}");
    }

    private String handleDeleteVacation(String query) {
            logToFile("API DELETE Vacation: " + query);
            String idParam = getQueryParam(query, "id"); // By ID
            String empIdParam = getQueryParam(query, "employeeId"); // By Details
            String dateParam = getQueryParam(query, "date");

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int rows = 0;
            try {
                if (idParam != null) {
                    rows = db.delete("vacations", "id = ?", new String[]{idParam});
                } else if (empIdParam != null && dateParam != null) {
                    rows = db.delete("vacations", "employeeId = ? AND date = ?", new String[]{empIdParam, dateParam});
                } else {
                    return jsonResponse(400, "{\"error\": \"Missing params\"}");
                }
            } catch (Exception e) {
                logToFile("Delete Vacation Error: " + e.getMessage());
                return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            }
            logToFile("Deleted Rows: " + rows);
            return rows > 0
                ? jsonResponse(200, "{\"success\": true}")
                : jsonResponse(404, "{\"error\": \"Not found\"}");
    }

    // --- API: Vacation Approvals ---
    private String handleApproveVacation(JSONObject json) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("status", 1);

                // Check if it's a single record or bulk
                if (json.has("ids")) {
                    JSONArray ids = json.getJSONArray("ids");
                    int updated = 0;
                    for (int i = 0; i < ids.length(); i++) {
                        updated += db.update("vacations", values, "id = ?", new String[]{String.valueOf(ids.getInt(i))});
                    }
                    return jsonResponse(200, "{\"success\": true, \"count\": " + updated + "}");
                } else if (json.has("id")) {
                    int id = json.getInt("id");
                    int rows = db.update("vacations", values, "id = ?", new String[]{String.valueOf(id)});
                    return rows > 0
                        ? jsonResponse(200, "{\"success\": true}")
                        : jsonResponse(404, "{\"error\": \"Not found\"}");
                }
                return jsonResponse(400, "{\"error\": \"Missing id or ids\"}");
            } catch (Exception e) {
                return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            }
    }

    private String handleDenyVacation(JSONObject json) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Check if it's a single record or bulk
                if (json.has("ids")) {
                    JSONArray ids = json.getJSONArray("ids");
                    int deleted = 0;
                    for (int i = 0; i < ids.length(); i++) {
                        deleted += db.delete("vacations", "id = ?", new String[]{String.valueOf(ids.getInt(i))});
                    }
                    return jsonResponse(200, "{\"success\": true, \"count\": " + deleted + "}");
                } else if (json.has("id")) {
                    int id = json.getInt("id");
                    int rows = db.delete("vacations", "id = ?", new String[]{String.valueOf(id)});
                    return rows > 0
                        ? jsonResponse(200, "{\"success\": true}")
                        : jsonResponse(404, "{\"error\": \"Not found\"}");
                }
                return jsonResponse(400, "{\"error\": \"Missing id or ids\"}");
            } catch (Exception e) {
                return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            }
    }

    @JavascriptInterface
    public void triggerImport() {
        if (context instanceof MainActivity) {
            ((MainActivity) context).launchImportPicker();
        }
    }

    private String handleResetServerID() {
        try {
            // The installation ID is not changed; the reset is only reported.
            String body = "{\"success\": true, \"message\": \"ID Reset (Virtual)\"}";
            return jsonResponse(200, body);
        } catch (Exception e) {
            return jsonResponse(500, "{\"error\": \"Error resetting\"}");
        }
    }

        private String handleDeleteDatabase() {
            try {
                    logToFile("Deleting Database...");
                    dbHelper.close(); // Release lock

                    boolean result = context.deleteDatabase(DatabaseHelper.DATABASE_NAME);

                    // Force delete WAL and SHM files if they exist
                    File db = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
                    File wal = new File(db.getPath() + "-wal");
                    File shm = new File(db.getPath() + "-shm");
                    if (wal.exists()) wal.delete();
                    if (shm.exists()) shm.delete();

                    if (!result && db.exists()) {
                        logToFile("Failed to delete database file.");
                        return jsonResponse(500, "{\"error\": \"Could not delete file\"}");
                    }

                    logToFile("Database Deleted Successfully.");

                    // Re-initialize
                    dbHelper = new DatabaseHelper(context);

                    return jsonResponse(200, "{\"success\": true}");
            } catch (Exception e) {
                    e.printStackTrace();
                    logToFile("Delete DB Exception: " + e.getMessage());
                    return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            }
    }

    @JavascriptInterface
    public String getInstallationId() {
            // 1. Return cached identity if available
            if (cachedInstallationId != null && !cachedInstallationId.equals("UNKNOWN_ID")) {
                    return cachedInstallationId;
            }

            // 2. Safely try to resolve identity
            try {
                    String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                                     android.provider.Settings.Secure.ANDROID_ID);
                    if (androidId != null && !androidId.isEmpty()) {
                            cachedInstallationId = androidId;
                            return cachedInstallationId;
                    }
            } catch (Exception e) {
                    // Falls back to the unknown ID below
            }

            return "UNKNOWN_ID";
    }

    private boolean isValidLicense(String serverId, String signature) {
            if (serverId == null || signature == null) return false;
            try {
                    // Key format: "BASE64ENCODEDDATE|MD5SIGNATURE"

                    if (signature.contains("|")) {
                            String[] parts = signature.split("\\|");
                            if (parts.length != 2) return false;
                            String datePart64 = parts[0];
                            String sig = parts[1];

                            // md5(ID + Base64Date + salt)
                            String validSig = md5(serverId + datePart64 + "LICENSE_SALT_PLACEHOLDER");

                            if (!sig.equalsIgnoreCase(validSig)) {
                            logToFile("License Sig Mismatch. ID=" + serverId + " DateB64=" + datePart64);
                            return false;
                            }

                            // Decode Date
                    byte[] dateBytes = android.util.Base64.decode(datePart64, android.util.Base64.DEFAULT);
                    String dateStr = new String(dateBytes, "UTF-8");

                    SimpleDateFormat checkSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date exp = checkSdf.parse(dateStr);
                    Date now = new Date();
                    if (exp.before(now)) {
                    logToFile("License Expired. Exp=" + dateStr + " Now=" + now.toString());
                    return false;
                    }
                    return true;
                    } else {
                    // Keys without a signed expiry date are rejected.
                    logToFile("Old License Format Rejected: " + signature);
                    return false;
                    }

            } catch (Exception e) {
                    e.printStackTrace();
            }

            return false;
    }

    private String md5(String s) {
            try {
                    java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                    md.update(s.getBytes());
                    byte[] digest = md.digest();
                    StringBuilder sb = new StringBuilder();
                    for (byte b : digest) sb.append(String.format("%02x", b));
                    return sb.toString();
            } catch (java.security.NoSuchAlgorithmException e) {
                    e.printStackTrace();
            }
            return "";
    }

    private String handleGetLicenseInfo() {
            try {
                    String serverId = getInstallationId();
                    String settingsJson = dbHelper.getSettingsJson();
                    JSONObject inner = new JSONObject(settingsJson);
                    String key = inner.optString("licenseKey", "");

                    boolean isLicensed = isValidLicense(serverId, key);

                    // --- SOFT TIME ANCHORING (Anti-Tamper) ---
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date now = new Date();
                    String currentSysDate = sdf.format(now);

                    // Retrieve security anchors (fall back to the older trial_ keys)
                    String installDate = inner.optString("sys_install_date", inner.optString("trial_start_date", ""));
                    String lastValidDate = inner.optString("sys_last_valid_date", inner.optString("trial_last_valid_date", ""));

                    // Stays empty while the clock checks pass
                    String tamperMsg = "";

                    if (installDate.isEmpty() && dbHelper.hasData()) {
                            // No install anchor but user data present: settings were reset (Ghost Protection)
                            logToFile("SECURITY: Reset Detected (Ghost Data found). Blocking clock move.");
                            tamperMsg = "Error: Instalación no válida";
                    } else {
                            // Initialize if empty (New Install)
                            if (installDate.isEmpty()) {
                            installDate = currentSysDate;
                            inner.put("sys_install_date", installDate);
                            inner.put("trial_start_date", installDate); // Transition compat
                            }
                            if (lastValidDate.isEmpty()) {
                            lastValidDate = currentSysDate;
                            inner.put("sys_last_valid_date", lastValidDate);
                            inner.put("trial_last_valid_date", lastValidDate); // Transition compat
                            }

                    try {
                    Date curD = sdf.parse(currentSysDate);
                    Date insD = sdf.parse(installDate);
                    Date lasD = sdf.parse(lastValidDate);

                    // 1. Re-install check: Now < Install
                    if (curD.before(insD)) {
                    logToFile("SECURITY: System clock [" + currentSysDate + "] is BEFORE Install date [" + installDate + "]. Forgery detected.");
                    tamperMsg = "Error: Fecha de sistema inválida";
                    } else if (curD.getTime() < lasD.getTime() - 86400000L) {
                            // 2. Significant Rollback check: Now < LastValid (allow 1 day difference)
                            logToFile("SECURITY: System clock [" + currentSysDate + "] is significantly BEFORE Last Valid date [" + lastValidDate + "]. Rollback detected.");
                            tamperMsg = "Error: Cambio de fecha detectado";
                    } else if (curD.after(lasD)) {
                    // Advance anchor
                    inner.put("sys_last_valid_date", currentSysDate);
                    inner.put("trial_last_valid_date", currentSysDate); // Keep compat
                    }
                    } catch (Exception e) {
                    tamperMsg = "Time Error";
                    }
                    }

                    int daysRemaining = 0;
                    String expiry;
                    boolean isTrial = false;

                    if (!tamperMsg.isEmpty()) {
                            // Tampering blocks any license or trial
                            expiry = tamperMsg;
                            isLicensed = false;
                    } else if (isLicensed) {
                            // 1. Try to parse License Key as priority
                            if (key.contains("|")) {
                                    String[] keyParts = key.split("\\|");
                                    String datePart = keyParts[0];
                                    try {
                                            byte[] dateBytes = android.util.Base64.decode(datePart, android.util.Base64.DEFAULT);
                                            String dateStr = new String(dateBytes, "UTF-8");
                                            try {
                                                    SimpleDateFormat sdfParse = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                                    Date expiryDate = sdfParse.parse(dateStr);
                                                    if (expiryDate != null) {
                                                            long diff = expiryDate.getTime() - new Date().getTime();
                                                            daysRemaining = (int) Math.ceil(diff / (1000.0 * 60 * 60 * 24));
                                                            if (daysRemaining < 0) daysRemaining = 0;
                                                    }
                                            } catch (Exception e) {
                                                    logToFile("Error parsing expiry date: " + e.getMessage());
                                            }
                                            expiry = dateStr;
                                    } catch (Exception e) {
                                            expiry = "Error Decoding Date";
                                    }
                            } else {
                            // Legacy without date? Assume legacy validation passed
                            expiry = "LEGACY_UNLIMITED";
                            }
                    } else {
                    // 2. Only if NO valid license, check internal trial
                    SimpleDateFormat trialSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    try {
                            Date start = trialSdf.parse(currentSysDate);
                            Date installD = trialSdf.parse(installDate);
                            long diff = start.getTime() - installD.getTime();
                            long daysPassed = diff / (1000 * 60 * 60 * 24);
                            daysRemaining = 30 - (int)daysPassed;
                            if (daysRemaining > 0) {
                            isLicensed = true;
                            isTrial = true;
                            expiry = "Trial (" + daysRemaining + " days left)";
                            } else {
                            expiry = "Trial Expired";
                            }
                            } catch (Exception e) {
                            expiry = "Trial Error";
                            }
                            }

                            String status = isLicensed ? (isTrial ? "trial" : "active") : "invalid";

                            // Persist any healing of respective fields
                            dbHelper.saveSettingsJson(inner.toString());

                            org.json.JSONObject output = new org.json.JSONObject();
                                    output.put("serverID", serverId);
                            output.put("status", status);
                            output.put("isTrial", isTrial);
                            output.put("daysRemaining", daysRemaining);
                            output.put("licenseType", isTrial ? "Licencia de Prueba" : (isLicensed ? "Licencia Activa" : "Sin Licencia"));
                            output.put("expiry", expiry);
                            output.put("expiration", expiry);

                            return jsonResponse(200, output.toString());
            } catch (Exception e) {
                    return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
            }
    }


    private String getClipboard() {
            try {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null && clipboard.hasPrimaryClip()) {
                            ClipData clip = clipboard.getPrimaryClip();
                            if (clip != null && clip.getItemCount() > 0) {
                                    CharSequence text = clip.getItemAt(0).getText();
                            return jsonResponse(200,
                                    "{\"text\": \"" + (text != null ? text.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") : "") + "\"}");
                            }
                    }
                    return jsonResponse(200, "{\"text\": \"\"}");
            } catch (Exception e) {
                    return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            }
    }

    private String handleActivateLicense(String query) {
            try {
                    String key = query; // Param is raw key

                    if (isValidLicense(getInstallationId(), key)) {
                    // Save key in settings
                    String settingsJson = dbHelper.getSettingsJson();
                    JSONObject inner = new JSONObject(settingsJson);
                    inner.put("licenseKey", key);
                    dbHelper.saveSettingsJson(inner.toString());

                    return jsonResponse(200, "{\"success\": true}");
                    } else {
                    return jsonResponse(400, "{\"error\": \"Clave inválida para este ID.\"}");
                    }
            } catch (Exception e) {
                    return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
            }
    }

    private String handleDeactivateLicense() {
            try {
                    // Save empty key in settings
                    String settingsJson = dbHelper.getSettingsJson();
                    JSONObject inner = new JSONObject(settingsJson);
                    inner.put("licenseKey", "");
                    dbHelper.saveSettingsJson(inner.toString());

                    return jsonResponse(200, "{\"success\": true}");
            } catch (Exception e) {
                    return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
            }
    }


    private String handleFinishTask(JSONObject json) {
            try {
                    int taskId = json.getInt("taskId");

                    // Resolve Employee ID (Robust)
                    int empId = -1;
                    if (json.has("employeeId")) {
                    try {
                    empId = json.getInt("employeeId");
                    } catch (Exception e) {
                    String rawVal = json.getString("employeeId");
                    try { empId = Integer.parseInt(rawVal); }
                    catch (Exception e2) {
                    // if NOT a number, try find by name
                    empId = dbHelper.getEmployeeIdByName(rawVal);
                    }
                    }
                    }

                    boolean completed = json.getBoolean("completed");

                    if (dbHelper.setTaskCompletion(taskId, empId, completed)) {
                    boolean globalFinished = dbHelper.checkAndEnforceGlobalStatus(taskId);

                    // Trigger standard updates
                            dbHelper.triggerSyncUpdate();

                            return jsonResponse(200, "{\"success\": true, \"global_completed\": " + globalFinished + "}");
                    } else {
                            return jsonResponse(500, "{\"error\": \"Failed to update task status\"}");
                    }
            } catch (Exception e) {
                    e.printStackTrace();
                    return jsonResponse(400, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            }
    }

        private String handleStartTask(JSONObject json) {
            try {
                    int taskId = json.getInt("taskId");

                    int empId = -1;
                    if (json.has("employeeId")) {
                            try {
                                    empId = json.getInt("employeeId");
                            } catch (Exception e) {
                                    String raw = json.getString("employeeId");
                                    try { empId = Integer.parseInt(raw); }
                                    catch(Exception ex) { empId = dbHelper.getEmployeeIdByName(raw); }
                            }
                    }

                    if (dbHelper.setTaskStarted(taskId, empId)) {
                    dbHelper.triggerSyncUpdate();
                    return jsonResponse(200, "{\"success\": true}");
                    } else {
                    return jsonResponse(500, "{\"error\": \"Failed\"}");
                    }
            } catch (Exception e) {
                    return jsonResponse(400, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
            }
    }

    public File getDatabaseFile() {
            try {
                    // Force WAL Checkpoint to flush data to main DB file
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    Cursor c = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
                    if (c.moveToFirst()) {
                            c.close();
                    }
            } catch (Exception e) {
                    e.printStackTrace();
            }
            return context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
    }

    /** The WebView of the last print-html, held so that it outlives its page load. */
    private WebView printWebView;

    private String printHtml(String htmlContent) {
        // The WebView is created and used on the main looper. @JavascriptInterface calls arrive on
        // a background thread. The response below is returned before the page even loads, so
        // failures inside this block reach only the log.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView webView = new WebView(context);
                    printWebView = webView;
                    // Printing waits for onPageFinished because the print adapter renders whatever
                    // the WebView holds at that moment. Started earlier, it would print an empty
                    // page.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            try {
                                PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                                String jobName = "Selnelia_Print_Job";
                                
                                PrintAttributes.Builder builder = new PrintAttributes.Builder();

                                printManager.print(jobName, view.createPrintDocumentAdapter(jobName), builder.build());
                            } catch (Exception e) {
                                logToFile("Print Manager Error: " + e.getMessage());
                            }
                        }
                    });
                    // With a null base URL, relative links and images in the HTML have nothing to
                    // resolve against.
                    webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
                } catch (Exception e) {
                    logToFile("WebView Print Initialization Error: " + e.getMessage());
                }
            }
        });
        return jsonResponse(200, "{\"success\": true, \"message\": \"Print job started\"}");
    }

    private String emailBase64Pdf(String base64Pdf, String fileName, String to, String subject, String body, String mode, boolean bypassSmtp) {
        try {
            if (base64Pdf == null || base64Pdf.isEmpty()) {
                return jsonResponse(400, "{\"error\": \"Empty content\"}");
            }

            byte[] pdfBytes;
            try {
                pdfBytes = Base64.decode(base64Pdf, Base64.DEFAULT);
            } catch (OutOfMemoryError oom) {
                logToFile("OOM decoding PDF for email");
                return jsonResponse(500, "{\"error\": \"Memoria insuficiente para procesar el PDF\"}");
            }
            
            // 1. Try Internal SMTP first (Silent background sending)
            String settingsJson = dbHelper.getSettingsJson();
            JSONObject settings = new JSONObject(settingsJson);
            String host = settings.optString("smtpHost", "");
            String user = settings.optString("smtpUser", "");
            
            // The internal SMTP path is used only when it is not bypassed and both host and user
            // are configured. An SMTP exception is logged and then falls through to the mode check
            // below instead of being returned.
            if (!bypassSmtp && !host.isEmpty() && !user.isEmpty()) {
                // An explicit recipient wins over smtpDefaultTo. If both are empty, SMTP is
                // skipped entirely.
                String targetRecipient = (to != null && !to.isEmpty()) ? to : settings.optString("smtpDefaultTo", "");
                if (!targetRecipient.isEmpty()) {
                    try {
                        sendSmtpEmail(targetRecipient, subject, body, pdfBytes, fileName, "application/pdf");
                        return jsonResponse(200, "{\"success\": true, \"mode\": \"internal\"}");
                    } catch (Exception e) {
                        logToFile("SMTP: Internal delivery failed: " + e.getMessage());
                    }
                }
            }

            // In automatic mode the Intent fallback would open the user's app, so it is not used
            if (mode != null && mode.startsWith("AUTO_")) {
                logToFile("SMTP: Automation mode detected. Skipping Intent fallback.");
                return jsonResponse(500, "{\"error\": \"SMTP falló y no se puede usar Intent en modo automático.\"}");
            }
            
            // 2. Fallback to Android Intent (Opens user's email app)
            File cacheDir = new File(context.getCacheDir(), "documents");
            // The mkdirs result is ignored. If the directory cannot be made, FileOutputStream
            // throws and the outer catch returns 500.
            cacheDir.mkdirs();
            File file = new File(cacheDir, fileName);
            // The name is checked before anything is written, so a name that escapes the cache
            // directory creates no file.
            if (!isInsideDir(cacheDir, file)) {
                return jsonResponse(400, "{\"error\": \"Invalid file name\"}");
            }
            
            // Writing to an existing name replaces the earlier file.
            FileOutputStream fos = new FileOutputStream(file);
            try { fos.write(pdfBytes); } finally { fos.close(); }

            // Get URI through FileProvider
            Uri pdfUri = FileProvider.getUriForFile(
                    context,
                    "com.selnelia.clock.fileprovider",
                    file
            );

            // Create email intent
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The FileProvider authority string below must match the provider declared for this
            // app, or getUriForFile throws.
            emailIntent.setType("application/pdf");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            // Without this grant, the receiving mail app cannot open the content URI passed in
            // EXTRA_STREAM.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            Intent chooser = Intent.createChooser(emailIntent, "Enviar correo...");
            // NEW_TASK is needed because context is not guaranteed to be an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);

            return jsonResponse(200, "{\"success\": true, \"mode\": \"intent\"}");
        } catch (Exception e) {
            e.printStackTrace();
            return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    /**
     * The settings passed in are used, not the stored ones, so a configuration can be tested
     * before it is saved. The recipient is smtpDefaultTo, then the login user.
     */
    private String handleTestEmail(JSONObject settings) {
        try {
            String to = settings.optString("smtpDefaultTo", "");
            if (to.isEmpty()) to = settings.optString("smtpUser", "");
            if (to.isEmpty()) return jsonResponse(400, "{\"error\": \"No recipient for test\"}");
            
            sendSmtpEmailExternal(to, "Test Email - Selnelia Clock", "This is a test email to verify your SMTP configuration.", "Test Content".getBytes(), "test.txt", "text/plain", settings);
            return jsonResponse(200, "{\"success\": true}");
        } catch (Exception e) {
            e.printStackTrace();
            return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    /**
     * Settings are re-read from the database on every send, so a saved change takes effect on the
     * next email.
     */
    private void sendSmtpEmail(String to, String subject, String body, byte[] attachment, String fileName, String mimeType) throws Exception {
        String settingsJson = dbHelper.getSettingsJson();
        JSONObject settings = new JSONObject(settingsJson);
        sendSmtpEmailExternal(to, subject, body, attachment, fileName, mimeType, settings);
    }

    /**
     * This throws on any failure instead of returning a response, so callers decide whether to
     * fall back. The defaults are port 587 with STARTTLS.
     */
    private void sendSmtpEmailExternal(String to, String subject, String body, byte[] attachment, String fileName, String mimeType, JSONObject settings) throws Exception {
        String host = settings.optString("smtpHost", "");
        int port = settings.optInt("smtpPort", 587);
        String user = settings.optString("smtpUser", "");
        String pass = settings.optString("smtpPass", "");
        String enc = settings.optString("smtpEncryption", "tls");

        if (host.isEmpty() || user.isEmpty()) {
            logToFile("SMTP: Configuration missing host or user.");
            throw new Exception("SMTP not configured");
        }

        logToFile("SMTP: Connecting to " + host + ":" + port + " (User: " + user + ", Enc: " + enc + ")");

        java.util.Properties props = new java.util.Properties();
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        
        // Timeouts to prevent hangs
        props.put("mail.smtp.connectiontimeout", "10000");
        // Both values are in milliseconds: 10 s to connect and 10 s per socket read. Without them,
        // an unreachable server can block the calling thread indefinitely.
        props.put("mail.smtp.timeout", "10000");

        // "tls" upgrades a plain connection with STARTTLS and fails without it. "ssl" wraps the socket in TLS from the
        // start. Any other value sets neither, and the session proceeds unencrypted.
        if ("tls".equalsIgnoreCase(enc)) {
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
        } else if ("ssl".equalsIgnoreCase(enc)) {
            props.put("mail.smtp.socketFactory.port", String.valueOf(port));
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }

        javax.mail.Session session = javax.mail.Session.getInstance(props, new javax.mail.Authenticator() {
            @Override
            protected javax.mail.PasswordAuthentication getPasswordAuthentication() {
                return new javax.mail.PasswordAuthentication(user, pass);
            }
        });

        javax.mail.Message message = new javax.mail.internet.MimeMessage(session);
        // The sender address is always the login account, not a separate from-address setting.
        message.setFrom(new javax.mail.internet.InternetAddress(user));
        // InternetAddress.parse accepts a comma-separated list, so several recipients can be given
        // in one string. A malformed address throws.
        message.setRecipients(javax.mail.Message.RecipientType.TO, javax.mail.internet.InternetAddress.parse(to));
        message.setSubject(subject);

        javax.mail.internet.MimeBodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();
        messageBodyPart.setText(body);

        javax.mail.Multipart multipart = new javax.mail.internet.MimeMultipart();
        multipart.addBodyPart(messageBodyPart);

        // A null attachment sends only the text part.
        if (attachment != null) {
            javax.mail.internet.MimeBodyPart attachmentPart = new javax.mail.internet.MimeBodyPart();
            javax.activation.DataSource source = new javax.mail.util.ByteArrayDataSource(attachment, mimeType);
            attachmentPart.setDataHandler(new javax.activation.DataHandler(source));
            attachmentPart.setFileName(fileName);
            multipart.addBodyPart(attachmentPart);
        }

        message.setContent(multipart);
        javax.mail.Transport.send(message);
        logToFile("SMTP: Email sent successfully to " + to);
    }

    private String downloadBase64File(String base64Data, String fileName, String mimeType) {
        try {
            if (base64Data == null || base64Data.isEmpty()) {
                return jsonResponse(400, "{\"error\": \"Empty content\"}");
            }

            byte[] bytes;
            try {
                bytes = Base64.decode(base64Data, Base64.DEFAULT);
            } catch (OutOfMemoryError oom) {
                logToFile("OOM decoding file for download");
                return jsonResponse(500, "{\"error\": \"Memoria insuficiente para procesar el archivo\"}");
            }
            
            // On Android 10 and later, the file goes through MediaStore with RELATIVE_PATH, which
            // does not exist on older versions. Older versions write straight into the public
            // directory, which needs external-storage write permission.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, 
                        android.os.Environment.DIRECTORY_DOWNLOADS);

                android.content.ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                if (uri != null) {
                    OutputStream os = resolver.openOutputStream(uri);
                    os.write(bytes);
                    os.close();
                    // The returned path is a display label built from fileName, not a filesystem
                    // path. MediaStore may store the entry under a different name if one already
                    // exists.
                    return jsonResponse(200, "{\"success\": true, \"path\": " + JSONObject.quote("Descargas/" + fileName) + "}");
                } else {
                    return jsonResponse(500, "{\"error\": \"Failed to create MediaStore entry\"}");
                }
            } else {
                // On this branch the directory comes from a public path, so the containment check
                // below guards against names that climb out of it.
                File downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs();
                }
                File file = new File(downloadsDir, fileName);
                if (!isInsideDir(downloadsDir, file)) {
                    return jsonResponse(400, "{\"error\": \"Invalid file name\"}");
                }
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bytes);
                fos.close();
                // Unlike the MediaStore branch, this returns the real absolute path.
                return jsonResponse(200, "{\"success\": true, \"path\": \"" + file.getAbsolutePath() + "\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return jsonResponse(500, "{\"error\": " + JSONObject.quote("Download failed: " + e.getMessage()) + "}");
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator stops a sibling directory from matching. For example,
        // "/cache/documents2/a.pdf" does not start with "/cache/documents/". Canonical paths
        // resolve "..", so a name like "../x.pdf" lands outside dir and returns false.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private String downloadBase64Pdf(String base64Pdf, String fileName) {
        return downloadBase64File(base64Pdf, fileName, "application/pdf");
    }

    /**
     * There is no automatic-mode check here. A failed SMTP send always falls back to the share
     * sheet.
     */
    private String emailBase64Image(String base64Image, String fileName, String to, String subject, String body, boolean bypassSmtp) {
        try {
            byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
            
            // 1. Try Internal SMTP first
            String settingsJson = dbHelper.getSettingsJson();
            JSONObject settings = new JSONObject(settingsJson);
            String host = settings.optString("smtpHost", "");
            String user = settings.optString("smtpUser", "");
            
            if (!bypassSmtp && !host.isEmpty() && !user.isEmpty()) {
                // The recipient rule matches the PDF path: explicit `to` first, then
                // smtpDefaultTo.
                String targetRecipient = (to != null && !to.isEmpty()) ? to : settings.optString("smtpDefaultTo", "");
                if (!targetRecipient.isEmpty()) {
                    try {
                        sendSmtpEmail(targetRecipient, subject, body, bytes, fileName, "image/png");
                        return jsonResponse(200, "{\"success\": true, \"mode\": \"internal\"}");
                    } catch (Exception e) {
                        logToFile("Internal SMTP Image failed, falling back to Intent: " + e.getMessage());
                    }
                }
            }
            
            // 2. Fallback to Android Intent (Opens user's email app)
            File cacheDir = new File(context.getCacheDir(), "images");
            cacheDir.mkdirs();
            File file = new File(cacheDir, fileName);
            if (!isInsideDir(cacheDir, file)) {
                return jsonResponse(400, "{\"error\": \"Invalid file name\"}");
            }
            
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.close();

            Uri imageUri = FileProvider.getUriForFile(
                    context,
                    "com.selnelia.clock.fileprovider",
                    file
            );

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("image/png");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            Intent chooser = Intent.createChooser(emailIntent, "Enviar Imagen...");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);

            return jsonResponse(200, "{\"success\": true, \"mode\": \"intent\"}");
        } catch (Exception e) {
            e.printStackTrace();
            return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String downloadBase64Image(String base64Image, String fileName) {
        logToFile("DEBUG: downloadBase64Image called for: " + fileName);
        try {
            if (base64Image == null || base64Image.isEmpty()) {
                logToFile("DEBUG: base64 string is empty!");
                return jsonResponse(400, "{\"error\": \"Empty image data\"}");
            }

            byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
            logToFile("DEBUG: decoded bytes length: " + bytes.length);
            
            // The version split is the same as in downloadBase64File. The target is Pictures
            // instead of Downloads, and the MIME type is fixed to PNG.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
                values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, 
                        android.os.Environment.DIRECTORY_PICTURES);

                android.content.ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                if (uri != null) {
                    OutputStream os = resolver.openOutputStream(uri);
                    os.write(bytes);
                    os.close();
                    return jsonResponse(200, "{\"success\": true, \"path\": \"Imágenes/" + fileName + "\"}");
                } else {
                    return jsonResponse(500, "{\"error\": \"Failed to create MediaStore entry\"}");
                }
            } else {
                File picturesDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }
                File file = new File(picturesDir, fileName);
                if (!isInsideDir(picturesDir, file)) {
                    return jsonResponse(400, "{\"error\": \"Invalid file name\"}");
                }
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bytes);
                fos.close();
                return jsonResponse(200, "{\"success\": true, \"path\": \"" + file.getAbsolutePath() + "\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return jsonResponse(500, "{\"error\": " + JSONObject.quote("Download failed: " + e.getMessage()) + "}");
        }
    }

    /**
     * This is exposed to page scripts and returns nothing, so errors are only printed. The image
     * always goes to the fixed name temp_qr.png, overwriting the previous one. fileName is used
     * only as the name handed to the picker.
     */
    @JavascriptInterface
    public void triggerImageSave(String base64Image, String fileName) {
        try {
            byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
            
            // Save to a temporary file in cache
            File cacheDir = new File(context.getCacheDir(), "images");
            cacheDir.mkdirs();
            // The picker is launched only after this file is fully written and closed. If context
            // is not MainActivity, the file is still written but no picker opens.
            File tempFile = new File(cacheDir, "temp_qr.png");
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(bytes);
            fos.close();

            // Tell MainActivity to launch the picker now that we have the file
            if (context instanceof MainActivity) {
                ((MainActivity) context).launchSaveImagePicker(fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Settings travel as intent extras. All exceptions are caught and logged, so callers cannot
     * tell whether the start succeeded.
     */
    private void startServerService(boolean enableLan, boolean enablePublic, boolean enableHttps, int port) {
        try {
            logToFile("Attempting to start ServerService: LAN=" + enableLan + " Public=" + enablePublic + " HTTPS=" + enableHttps);
            Intent intent = new Intent(context, ServerService.class);
            intent.setAction("com.selnelia.clock.action.START");
            intent.putExtra("enableLan", enableLan);
            intent.putExtra("enablePublic", enablePublic);
            intent.putExtra("enableHttps", enableHttps);
            intent.putExtra("port", port);
            // From Android O on, a plain startService from the background can be refused, so the
            // foreground variant is used. The service must then promote itself to foreground
            // promptly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try {
                    context.startForegroundService(intent);
                    logToFile("startForegroundService called successfully.");
                } catch (Exception e) {
                    logToFile("CRITICAL: Foreground service start failed (Prohibited from background?): " + e.getMessage());
                }
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logToFile("Failed to prepare service start: " + e.getMessage());
        }
    }

    /**
     * From Android O on, getRunningServices reports only this app's own services. That is enough
     * here because ServerService belongs to this app.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        android.app.ActivityManager manager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        for (android.app.ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void stopServerService() {
        try {
            Intent intent = new Intent(context, ServerService.class);
            // Stopping is requested by sending a STOP action through startService, not by
            // stopService. The service has to handle this action itself.
            intent.setAction("com.selnelia.clock.action.STOP");
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing keys default to everything off and port 8080. If the stored JSON cannot be parsed,
     * the service is still started with those defaults.
     */
    public void startServer() {
        try {
            String settingsJson = dbHelper.getSettingsJson();
            JSONObject settingsObj = new JSONObject(settingsJson);
            boolean enableLan = settingsObj.optBoolean("enableLan", false);
            boolean enablePublic = settingsObj.optBoolean("enablePublic", false);
            boolean enableHttps = settingsObj.optBoolean("enableHttps", false);
            int port = settingsObj.optInt("port", 8080);
            
            startServerService(enableLan, enablePublic, enableHttps, port);
        } catch (Exception e) {
            startServerService(false, false, false, 8080);
        }
    }

    public void stopServer() {
        stopServerService();
    }

    /**
     * Each UI settings string is optional. null leaves the stored object unchanged, and
     * unparseable JSON is silently skipped, keeping the previous value.
     */
    private String handleSetNetworkSettings(boolean enableLan, boolean enablePublic, boolean enableHttps, int port, 
                                            String remoteUi, String appUi, String wifiUi, String internetUi) {
        try {
            String settingsJson = dbHelper.getSettingsJson();
            JSONObject settingsObj = new JSONObject(settingsJson);
            
            settingsObj.put("enableLan", enableLan);
            settingsObj.put("enablePublic", enablePublic);
            settingsObj.put("enableHttps", enableHttps);
            settingsObj.put("port", port);

            if (remoteUi != null) {
                try { settingsObj.put("remoteUiSettings", new JSONObject(remoteUi)); } catch (Exception e) {}
            }
            if (appUi != null) {
                try { settingsObj.put("appUiSettings", new JSONObject(appUi)); } catch (Exception e) {}
            }
            if (wifiUi != null) {
                try { settingsObj.put("wifiUiSettings", new JSONObject(wifiUi)); } catch (Exception e) {}
            }
            if (internetUi != null) {
                try { settingsObj.put("internetUiSettings", new JSONObject(internetUi)); } catch (Exception e) {}
            }
            
            // allowExternal is always derived from the two flags, never taken from the caller.
            settingsObj.put("allowExternal", enableLan || enablePublic);
            // The settings are saved before the service is started with the same values.
            dbHelper.saveSettingsJson(settingsObj.toString());
            
            startServerService(enableLan, enablePublic, enableHttps, port);
            
            return jsonResponse(200, "{\"success\": true}");
        } catch (Exception e) {
            return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    /**
     * Missing flags default to true here, unlike startServer. Every call also (re)starts the
     * service when LAN or public access is enabled.
     */
    private String handleGetNetworkInfo() {
        try {
            String settingsJson = dbHelper.getSettingsJson();
            JSONObject settingsObj = new JSONObject(settingsJson);
            
            boolean enableLan = settingsObj.optBoolean("enableLan", true);
            boolean enablePublic = settingsObj.optBoolean("enablePublic", true);
            boolean enableHttps = settingsObj.optBoolean("enableHttps", true);
            
            JSONObject remoteUi = settingsObj.optJSONObject("remoteUiSettings");
            JSONObject appUi = settingsObj.optJSONObject("appUiSettings");
            JSONObject wifiUi = settingsObj.optJSONObject("wifiUiSettings");
            JSONObject internetUi = settingsObj.optJSONObject("internetUiSettings");
            
            boolean shouldBeRunning = enableLan || enablePublic;
            if (shouldBeRunning) {
                int port = settingsObj.optInt("port", 8080);
                startServerService(enableLan, enablePublic, enableHttps, port);
            }

            String ip = getWifiIPAddress();
            String activeHost = shouldBeRunning ? "0.0.0.0" : "localhost";

            JSONObject res = new JSONObject();
            res.put("ip", ip);
            res.put("activeHost", activeHost);
            res.put("port", settingsObj.optInt("port", 8080));
            // Starting the service is asynchronous, so right after the start request above this
            // can still read false.
            res.put("isServerRunning", isServiceRunning(ServerService.class));
            res.put("enableLan", enableLan);
            res.put("enablePublic", enablePublic);
            res.put("enableHttps", enableHttps);
            res.put("upnpStatus", UpnpHelper.getLastStatus());
            res.put("routerExternalIp", UpnpHelper.getLastExternalIp());
            
            if (remoteUi != null) res.put("remoteUiSettings", remoteUi);
            if (appUi != null) res.put("appUiSettings", appUi);
            if (wifiUi != null) res.put("wifiUiSettings", wifiUi);
            if (internetUi != null) res.put("internetUiSettings", internetUi);
            
            return jsonResponse(200, res.toString());
        } catch (Exception e) {
            return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String getWifiIPAddress() {
        try {
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                int ipAddress = wm.getConnectionInfo().getIpAddress();
                if (ipAddress == 0) return "127.0.0.1";
                return String.format(Locale.getDefault(), "%d.%d.%d.%d",
                    (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
            }
        } catch (Exception e) {
            // Fallback
        }
        return "127.0.0.1";
    }

    private String handleGetProjectGroups(String url) {
        String pIdStr = getQueryParam(url, "projectId");
        if (pIdStr == null) return jsonResponse(400, "{\"error\": \"Missing projectId\"}");
        return jsonResponse(200, dbHelper.getProjectGroups(Integer.parseInt(pIdStr)));
    }

    private String handleToggleProjectGroup(JSONObject body) {
        int projectId = body.optInt("projectId");
        int groupId = body.optInt("groupId");
        boolean add = body.optBoolean("add", true);
        boolean cleanup = body.optBoolean("cleanupTasks", false);
        
        if (!add && cleanup) {
            dbHelper.deleteTasksForGroupInProject(projectId, groupId);
        }

        boolean success = dbHelper.toggleProjectGroup(projectId, groupId, add);
        if (success) dbHelper.triggerSyncUpdate();
        return jsonResponse(200, "{\"success\": " + success + "}");
    }

    private String handleCheckGroupTasks(String url) {
        String pIdStr = getQueryParam(url, "projectId");
        String gIdStr = getQueryParam(url, "groupId");
        if (pIdStr == null || gIdStr == null) return jsonResponse(400, "{\"error\": \"Missing params\"}");
        
        int count = dbHelper.countTasksForGroupInProject(Integer.parseInt(pIdStr), Integer.parseInt(gIdStr));
        return jsonResponse(200, "{\"count\": " + count + "}");
    }

    private String handleGetProjects(String sessionId) {
        JSONObject user = activeSessions.get(sessionId);
        if (user != null && user.optInt("role", 0) == 0) {
            return jsonResponse(200, dbHelper.getProjects(user.optInt("id", -1)));
        }
        return jsonResponse(200, dbHelper.getProjects());
    }

    private String handleCreateProject(JSONObject body) throws JSONException {
        String name = body.getString("name");
        String color = body.optString("color", "#000000");
        String start = body.optString("start_date", null);
        String end = body.optString("end_date", null);
        String projectManagers = body.optString("project_managers", null);
        long id = dbHelper.addProject(name, color, projectManagers);
        if (id != -1 && (start != null || end != null)) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            if (start != null) cv.put("start_date", start);
            if (end != null) cv.put("end_date", end);
            db.update("sys_projects", cv, "id=?", new String[]{String.valueOf(id)});
            dbHelper.triggerSyncUpdate();
        }
        if (id != -1) return jsonResponse(200, "{\"success\": true, \"id\": " + id + "}");
        return jsonResponse(500, "{\"error\": \"Failed to create project\"}");
    }

    private String handleDeleteProject(String url) {
        String idStr = getQueryParam(url, "id");
        if (idStr == null) return jsonResponse(400, "{\"error\": \"Missing ID\"}");
        boolean success = dbHelper.deleteProject(Integer.parseInt(idStr));
        if (success) dbHelper.triggerSyncUpdate();
        return success ? jsonResponse(200, "{\"success\": true}") : jsonResponse(404, "{\"error\": \"Not found\"}");
    }

    private String handleGetProjectEmployees(String url) {
        String pIdStr = getQueryParam(url, "projectId");
        if (pIdStr == null || pIdStr.isEmpty()) {
            return jsonResponse(400, "{\"error\": \"Missing projectId\"}");
        }
        try {
            return jsonResponse(200, dbHelper.getProjectEmployees(Integer.parseInt(pIdStr)));
        } catch (NumberFormatException e) {
            return jsonResponse(400, "{\"error\": \"Invalid projectId format\"}");
        }
    }

    private String handleToggleProjectEmployee(JSONObject body) {
        int projectId = body.optInt("projectId");
        int employeeId = body.optInt("employeeId");
        boolean add = body.optBoolean("add", true);
        boolean success = dbHelper.toggleProjectEmployee(projectId, employeeId, add);
        if (success) {
            dbHelper.triggerSyncUpdate();
        }
        return jsonResponse(200, "{\"success\": " + success + "}");
    }

    private String handleGetProjectDays(String url) {
        String pIdStr = getQueryParam(url, "projectId");
        String yearStr = getQueryParam(url, "year");
        if (pIdStr == null || yearStr == null) return jsonResponse(400, "{\"error\": \"Missing params\"}");
        return jsonResponse(200, dbHelper.getProjectDays(Integer.parseInt(pIdStr), Integer.parseInt(yearStr)));
    }

    private String handleToggleProjectDay(JSONObject body) {
        int projectId = body.optInt("projectId");
        String date = body.optString("date");
        boolean add = body.optBoolean("add", true);
        boolean success = dbHelper.toggleProjectDay(projectId, date, add);
        if (success) dbHelper.triggerSyncUpdate();
        return jsonResponse(200, "{\"success\": " + success + "}");
    }

    private String handleGetTasks(String url) {
        String pIdStr = getQueryParam(url, "projectId");
        if (pIdStr == null) return jsonResponse(400, "{\"error\": \"Missing projectId\"}");
        return jsonResponse(200, dbHelper.getProjectTasks(Integer.parseInt(pIdStr)));
    }

    private String handleGetTaskTimeDetails(String url) {
        String taskIdStr = getQueryParam(url, "taskId");
        if (taskIdStr == null) return jsonResponse(400, "{\"error\": \"Missing taskId\"}");
        try {
            int taskId = Integer.parseInt(taskIdStr);
            return jsonResponse(200, dbHelper.getTaskTimeDetails(taskId));
        } catch (Exception e) {
            return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String handleCreateTask(JSONObject body) throws JSONException {
        int pid = body.getInt("projectId");
        String name = body.getString("name");
        String desc = body.optString("description", "");
        String status = body.optString("priority", "medium");
        String projStatus = body.optString("status", "pending");
        String startDate = body.optString("startDate", null);
        String dueDate = body.optString("dueDate", null);
        String color = body.optString("color", "#3b82f6");
        Integer assignee = (body.has("assigneeId") && !body.isNull("assigneeId")) ? body.getInt("assigneeId") : 0;
        String assigneeIds = body.optString("assigneeIds", null);

        long id = dbHelper.addTask(pid, name, desc, assignee, status, projStatus, startDate, dueDate, color, assigneeIds);
        if (id != -1) dbHelper.triggerSyncUpdate();
        else return jsonResponse(500, "{\"error\": \"DB Error\"}");
        return jsonResponse(200, "{\"success\": true, \"id\": " + id + "}");
    }

    private String handleUpdateTask(JSONObject body, String url) throws JSONException {
        int id = body.optInt("id", -1);
        if (id == -1) {
            String idStr = getQueryParam(url, "id");
            if (idStr != null) {
                try { id = Integer.parseInt(idStr); } catch (Exception e) {}
            }
        }
        
        if (id == -1) return jsonResponse(400, "{\"error\": \"No value for id\"}");

        // Fields missing from the body fall back to query params
        String name = body.optString("name", null); if (name == null) name = getQueryParam(url, "name");
        String description = body.optString("description", null); if (description == null) description = getQueryParam(url, "description");
        String priority = body.optString("priority", null); if (priority == null) priority = getQueryParam(url, "priority");
        String status = body.optString("status", null); if (status == null) status = getQueryParam(url, "status");
        String startDate = body.optString("startDate", null); if (startDate == null) startDate = getQueryParam(url, "startDate");
        String dueDate = body.optString("dueDate", null); if (dueDate == null) dueDate = getQueryParam(url, "dueDate");
        String color = body.optString("color", null); if (color == null) color = getQueryParam(url, "color");
        if (color != null && !color.startsWith("#")) color = "#" + color;
        
        Integer assigneeId = null;
        if (body.has("assigneeId")) {
            assigneeId = body.isNull("assigneeId") ? 0 : body.getInt("assigneeId");
        } else {
            String ei = getQueryParam(url, "assigneeId");
            if (ei != null) { try { assigneeId = Integer.parseInt(ei); } catch(Exception e){} }
        }
        
        String assigneeIds = body.optString("assigneeIds", null); if (assigneeIds == null) assigneeIds = getQueryParam(url, "assigneeIds");
        String trashedAt = body.optString("trashedAt", null); if (trashedAt == null) trashedAt = getQueryParam(url, "trashedAt");
        String completedAt = body.optString("completedAt", null); if (completedAt == null) completedAt = body.optString("completed_at", null);
        if (completedAt == null) completedAt = getQueryParam(url, "completedAt");

        boolean resetCompletions = body.optBoolean("resetCompletions", false);

        boolean success = dbHelper.updateTask(id, name, description, assigneeId, priority, status, startDate, dueDate, color, assigneeIds, trashedAt, completedAt, resetCompletions);
        if (success) dbHelper.triggerSyncUpdate();
        return jsonResponse(200, "{\"success\": " + success + "}");
    }

    private String handleTaskAction(int id, String method) {
        if (method.equals("DELETE")) {
            boolean success = dbHelper.deleteTask(id);
            if (success) dbHelper.triggerSyncUpdate();
            return jsonResponse(200, "{\"success\": " + success + "}");
        }
        return jsonResponse(400, "{\"error\":\"Unknown action\"}");
    }

    private String handleGetMilestones(String url) {
        String pIdStr = getQueryParam(url, "projectId");
        if (pIdStr == null) return jsonResponse(400, "{\"error\": \"Missing projectId\"}");
        return jsonResponse(200, dbHelper.getProjectMilestones(Integer.parseInt(pIdStr)));
    }

    private String handleGetEmployeeTasksRange(String url) {
        String eids = getQueryParam(url, "employeeId");
        String ename = getQueryParam(url, "employeeName");
        String sDate = getQueryParam(url, "startDate");
        String eDate = getQueryParam(url, "endDate");
        
        if (sDate == null || eDate == null) return jsonResponse(400, "{\"error\": \"Missing dates\"}");
        
        int eid = -1;
        if (eids != null) {
            try { eid = Integer.parseInt(eids); } catch (Exception e) { eid = dbHelper.getEmployeeIdByName(eids); }
        }
        
        if (eid == -1 && ename != null) {
            eid = dbHelper.getEmployeeIdByName(ename);
        }

        if (eid == -1) return jsonResponse(400, "{\"error\": \"Employee not found\"}");
        
        return jsonResponse(200, "{\"body\": " + dbHelper.getTasksForEmployeeDateRange(eid, sDate, eDate) + "}");
    }

    private String handleGetEmployeeDayTasks(String url) {
        String eids = getQueryParam(url, "employeeId");
        String ename = getQueryParam(url, "employeeName");
        String date = getQueryParam(url, "date");
        
        if (date == null) return jsonResponse(400, "{\"error\": \"Missing date\"}");
        
        int eid = -1;
        if (eids != null) {
            try {
                eid = Integer.parseInt(eids);
            } catch (Exception e) {
                eid = dbHelper.getEmployeeIdByName(eids);
            }
        }
        
        if (eid == -1 && ename != null) {
            eid = dbHelper.getEmployeeIdByName(ename);
        }

        if (eid == -1) return jsonResponse(400, "{\"error\": \"Employee not found or missing identifier\"}");
        
        String tasks = dbHelper.getTasksForEmployeeDate(eid, date);
        String debugInfo = "";
        if (tasks.length() <= 5) { // Empty or null
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Debug 1: Check visibility ignoring date
                Cursor cAll = db.rawQuery("SELECT count(*) FROM sys_tasks t LEFT JOIN sys_kanban_columns kc ON (t.project_id = kc.project_id AND t.status = kc.title) WHERE (t.assignee_id=? OR t.assignee_ids LIKE ?) AND (kc.system_key IN ('pending', 'in_progress', 'in_review') OR t.status='pending' OR t.status='in_progress')", new String[]{String.valueOf(eid), "%" + eid + "%"});
                cAll.moveToFirst();
                int allCount = cAll.getInt(0);
                cAll.close();
                
                debugInfo = "User " + eid + " has " + allCount + " active tasks (ignoring date). ";
                
                // Debug 2: Check date logic for one task if any
                if (allCount > 0) {
                    Cursor cSample = db.rawQuery("SELECT start_date, due_date FROM sys_tasks WHERE (assignee_id=? OR assignee_ids LIKE ?) LIMIT 1", new String[]{String.valueOf(eid), "%" + eid + "%"});
                    if (cSample.moveToFirst()) {
                        debugInfo += "Sample Date: Start=" + cSample.getString(0) + " Due=" + cSample.getString(1);
                    }
                    cSample.close();
                }
            } catch (Exception e) {
                debugInfo = "Error: " + e.getMessage();
            }
        }
        if (!debugInfo.isEmpty()) {
            return jsonResponse(200, "{\"body\": " + tasks + ", \"debug_info\": \"" + debugInfo.replace("\"", "'") + "\"}");
        }
        return jsonResponse(200, "{\"body\": " + tasks + "}");
    }

    private String handleCreateMilestone(JSONObject body) throws JSONException {
        int pid = body.getInt("projectId");
        String name = body.getString("name");
        String date = body.getString("date");
        long id = dbHelper.addMilestone(pid, name, date);
        if (id != -1) dbHelper.triggerSyncUpdate();
        else return jsonResponse(500, "{\"error\": \"DB Error\"}");
        return jsonResponse(200, "{\"success\": true, \"id\": " + id + "}");
    }

    private String handleGetGroups(String sessionId) {
        return jsonResponse(200, dbHelper.getWorkGroups());
    }

    private String handleCreateGroup(JSONObject body) throws JSONException {
        String name = body.getString("name");
        String color = body.getString("color");
        return jsonResponse(200, "{\"success\": true, \"id\": " + dbHelper.addWorkGroup(name, color) + "}");
    }

    private String handleUpdateWorkGroup(JSONObject body) throws JSONException {
        int id = body.getInt("id");
        String name = body.getString("name");
        String color = body.getString("color");
        return jsonResponse(200, "{\"success\": " + dbHelper.updateWorkGroup(id, name, color) + "}");
    }

    private String handleDeleteGroup(String url) {
        String idStr = getQueryParam(url, "id");
        if (idStr == null) return jsonResponse(400, "{\"error\": \"Missing ID\"}");
        int id = Integer.parseInt(idStr);
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM sys_project_groups WHERE group_id=?", new String[]{String.valueOf(id)});
        if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
            cursor.close();
            return jsonResponse(400, "{\"success\": false, \"error\": \"msg_group_assigned_error\"}");
        }
        cursor.close();

        return jsonResponse(200, "{\"success\": " + dbHelper.deleteWorkGroup(id) + "}");
    }

    private String handleGetProjectsByGroup(String url) {
        String g = getQueryParam(url, "groupId");
        if (g == null) return jsonResponse(400, "{\"error\": \"Missing groupId\"}");
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(
            "SELECT p.id, p.name FROM sys_projects p " +
            "JOIN sys_project_groups pg ON p.id = pg.project_id " +
            "WHERE pg.group_id = ?", new String[]{g});

        JSONArray array = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("id", cursor.getInt(0));
                obj.put("name", cursor.getString(1));
                array.put(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return jsonResponse(200, array.toString());
    }

    private String handleGetGroupEmployees(String url) {
        String gIdStr = getQueryParam(url, "groupId");
        if (gIdStr == null) return jsonResponse(400, "{\"error\": \"Missing groupId\"}");
        return jsonResponse(200, dbHelper.getWorkGroupEmployees(Integer.parseInt(gIdStr)));
    }

    private String handleToggleGroupEmployee(JSONObject body) {
        int gId = body.optInt("groupId");
        int eId = body.optInt("employeeId");
        boolean add = body.optBoolean("add");
        return jsonResponse(200, "{\"success\": " + dbHelper.toggleWorkGroupEmployee(gId, eId, add) + "}");
    }

    private String handleGetAllEmployeeGroups() {
        return jsonResponse(200, dbHelper.getAllEmployeeGroups());
    }

    private String handleGetTaskComments(String url) {
        try {
            Uri uri = Uri.parse(url);
            String taskId = uri.getQueryParameter("taskId");
            if (taskId == null) return jsonResponse(400, "{\"error\": \"taskId required\"}");
            int id = Integer.parseInt(taskId);
            return jsonResponse(200, dbHelper.getTaskComments(id));
        } catch (Exception e) {
            return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String handleAddTaskComment(JSONObject body) {
        try {
            int taskId = body.getInt("taskId");
            String comment = body.getString("comment");
            String authorName = body.optString("authorName", "Admin");
            Integer employeeId = (body.has("employeeId") && !body.isNull("employeeId")) ? Integer.valueOf(body.getInt("employeeId")) : null;
            
            boolean success = dbHelper.addTaskComment(taskId, employeeId, authorName, comment);
            if (success) {
                return jsonResponse(200, "{\"success\": true}");
            } else {
                return jsonResponse(500, "{\"error\": \"Failed to add comment\"}");
            }
        } catch (Exception e) {
            return jsonResponse(400, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String handleGetKanbanColumns(String url) {
        try {
            Uri uri = Uri.parse(url);
            String projectIdStr = uri.getQueryParameter("projectId");
            if (projectIdStr == null) return jsonResponse(400, "{\"error\": \"projectId required\"}");
            int projectId = Integer.parseInt(projectIdStr);
            return jsonResponse(200, dbHelper.getKanbanColumns(projectId).toString());
        } catch (Exception e) {
            return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String handleAddKanbanColumn(JSONObject json) {
        try {
            int projectId = json.getInt("projectId");
            String title = json.getString("title");
            int wip = json.optInt("wipLimit", 0);
            int isFixed = json.optInt("isFixed", 0);
            String systemKey = json.optString("systemKey", null);
            
            long id = dbHelper.addKanbanColumn(projectId, title, wip, isFixed, systemKey);
            if (id != -1) return jsonResponse(200, "{\"id\": " + id + "}");
            return jsonResponse(500, "{\"error\": \"Failed to add column\"}");
        } catch (Exception e) { return jsonResponse(400, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}"); }
    }

    private String handleUpdateKanbanColumn(JSONObject json) {
        try {
            int id = json.getInt("id");
            String title = json.getString("title");
            int wip = json.optInt("wipLimit", 0);
            int order = json.optInt("orderIndex", 0);
            
            if (dbHelper.updateKanbanColumn(id, title, wip, order)) return jsonResponse(200, "{\"success\": true}");
            return jsonResponse(500, "{\"error\": \"Failed to update column\"}");
        } catch (Exception e) { return jsonResponse(400, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}"); }
    }

    private String handleDeleteKanbanColumn(String url) {
        try {
            Uri uri = Uri.parse(url);
            String idStr = uri.getQueryParameter("id");
            if (idStr == null) return jsonResponse(400, "{\"error\": \"id required\"}");
            int id = Integer.parseInt(idStr);
            dbHelper.getKanbanColumns(-1);
            
            // Protección: No borrar columnas de sistema
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT is_fixed FROM sys_kanban_columns WHERE id=?", new String[]{idStr});
            if (c.moveToFirst() && c.getInt(0) == 1) {
                c.close();
                return jsonResponse(403, "{\"error\": \"No se puede eliminar una columna del sistema\"}");
            }
            c.close();

            if (dbHelper.deleteKanbanColumn(id)) return jsonResponse(200, "{\"success\": true}");
            return jsonResponse(500, "{\"error\": \"Failed to delete column\"}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}"); }
    }

    // --- Sick Leaves CRUD ---
    private String handleGetSickLeaves(String query) {
        // query params: employeeId, status
        String empIdStr = getQueryParam(query, "employeeId");
        String statusStr = getQueryParam(query, "status");
        
        try {
            Integer empId = (empIdStr != null && !empIdStr.isEmpty()) ? Integer.parseInt(empIdStr) : null;
            Integer status = (statusStr != null && !statusStr.isEmpty()) ? Integer.parseInt(statusStr) : null;
            String json = dbHelper.getSickLeaves(empId, status);
            return jsonResponse(200, json);
        } catch (Exception e) {
            return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String handleAddSickLeave(JSONObject json) {
        try {
            int empId = json.getInt("employeeId");
            String start = json.getString("start_date");
            String end = json.isNull("end_date") ? null : json.optString("end_date", null);
            int status = json.optInt("status", 0);

            long id = dbHelper.addSickLeave(empId, start, end, status);
            if (id != -1) return jsonResponse(200, "{\"success\": true, \"id\": " + id + "}");
            return jsonResponse(500, "{\"error\": \"DB Error\"}");
        } catch (Exception e) {
            return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String handleApproveSickLeave(JSONObject json) {
        try {
            int id = json.getInt("id");
            if (dbHelper.updateSickLeaveStatus(id, 1)) return jsonResponse(200, "{\"success\": true}");
            return jsonResponse(500, "{\"error\": \"Update Failed\"}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}"); }
    }

    private String handleDenySickLeave(JSONObject json) {
        try {
            int id = json.getInt("id");
            if (dbHelper.deleteSickLeave(id)) return jsonResponse(200, "{\"success\": true}");
            return jsonResponse(400, "{\"error\": \"Delete Failed\"}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}"); }
    }

    private String handleUpdateSickLeave(JSONObject json) {
        try {
            int id = json.getInt("id");
            String start = json.getString("start_date");
            String end = json.isNull("end_date") ? null : json.optString("end_date", null);
            
            if (dbHelper.updateSickLeave(id, start, end)) return jsonResponse(200, "{\"success\": true}");
            return jsonResponse(500, "{\"error\": \"Update Failed\"}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}"); }
    }

    private String handleDeleteSickLeave(String query) {
        String idStr = getQueryParam(query, "id");
        if (idStr == null) return jsonResponse(400, "{\"error\": \"id required\"}");
        
        try {
            int id = Integer.parseInt(idStr);
            if (dbHelper.deleteSickLeave(id)) return jsonResponse(200, "{\"success\": true}");
            return jsonResponse(500, "{\"error\": \"Failed\"}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}"); }
    }

    private String handleIsOnSickLeave(String query) {
        String idStr = getQueryParam(query, "employeeId");
        String date = getQueryParam(query, "date");
        
        if (idStr == null || date == null) return jsonResponse(400, "{\"error\": \"Missing params\"}");
        
        try {
            int id = Integer.parseInt(idStr);
            boolean active = dbHelper.isEmployeeOnSickLeave(id, date);
            return jsonResponse(200, "{\"onSickLeave\": " + active + "}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}"); }
    }

    private String handleIsOnVacation(String query) {
        String idStr = getQueryParam(query, "employeeId");
        String date = getQueryParam(query, "date");

        if (idStr == null || date == null) return jsonResponse(400, "{\"error\": \"Missing params\"}");

        try {
            int id = Integer.parseInt(idStr);
            boolean active = dbHelper.isEmployeeOnVacation(id, date);
            return jsonResponse(200, "{\"onVacation\": " + active + "}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}"); }
    }

    private String handleGetUiPermissions(String scope) {
        try {
            String json = dbHelper.getSettingsJson();
            JSONObject root = new JSONObject(json);

            JSONObject selected = null;
            if ("lan".equals(scope)) {
                selected = root.optJSONObject("wifiUiSettings");
                if (selected == null) selected = root.optJSONObject("remoteUiSettings");
            } else if ("wan".equals(scope)) {
                selected = root.optJSONObject("internetUiSettings");
                if (selected == null) selected = root.optJSONObject("remoteUiSettings");
            } else {
                // LOCAL / app session permissions
                selected = root.optJSONObject("appUiSettings");
            }

            if (selected == null) selected = new JSONObject();

            JSONObject resp = new JSONObject();
            resp.put("isLocal", "local".equals(scope));
            resp.put("all", false);
            resp.put("permissions", selected);
            return jsonResponse(200, resp.toString());
        } catch (Exception e) {
            return jsonResponse(500, "{\"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String handleEmployeeLogin(JSONObject json) throws JSONException {
        String username = json.optString("username", "").trim();
        String password = json.optString("password", "").trim();
        
        if (username.isEmpty() || password.isEmpty()) return jsonResponse(400, "{\"error\": \"Usuario y contraseña requeridos\"}");
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        // 1. Verify Password & Status
        Cursor authCursor = db.rawQuery("SELECT password, active FROM employees WHERE username = ?", new String[]{username});
        try {
            if (authCursor.moveToFirst()) {
                String dbPass = authCursor.getString(0);
                int active = authCursor.getInt(1);
                if (!DatabaseHelper.passwordMatches(dbPass, password)) {
                    return jsonResponse(401, "{\"error\": \"index.login_error_pass\"}");
                }
                if (active == 0) {
                    return jsonResponse(403, "{\"error\": \"index.login_error_inactive\"}");
                }
            } else {
                return jsonResponse(401, "{\"error\": \"index.login_error_user\"}");
            }
        } finally { authCursor.close(); }

        // 2. Fetch Employee Profile & Metadata
        Cursor c = db.rawQuery("SELECT id, name, dni, email, workHours, vacationDays, photo, username, role, teletrabajo FROM employees WHERE username = ?", 
                               new String[]{username});
        try {
            if (c.moveToFirst()) {
                JSONObject emp = new JSONObject();
                emp.put("id", c.getInt(0));
                emp.put("employeeId", c.getInt(0)); 
                emp.put("name", c.getString(1));
                emp.put("dni", c.getString(2));
                emp.put("email", c.getString(3));
                emp.put("workHours", c.getString(4));
                emp.put("vacationDays", c.getInt(5));
                emp.put("photo", c.getString(6));
                emp.put("username", c.getString(7));
                emp.put("role", c.isNull(8) ? 0 : c.getInt(8));
                emp.put("teletrabajo", c.getInt(9));
                
                String token = UUID.randomUUID().toString();
                emp.put("sessionToken", token);

                String jsonStr = emp.toString();
                
                // 3. Store in session cache (photo removed from the cached copy)
                emp.remove("photo");
                
                activeSessions.put(token, emp);
                dbHelper.saveSession(token, emp.toString());
                
                return jsonResponse(200, jsonStr);
            }
        } finally { c.close(); }
        
        return jsonResponse(401, "{\"error\": \"index.login_error\"}");
    }

    private String handleProxyPortal(JSONObject json) {
        try {
            // Inject installation_id into the request body
            String installationId = getInstallationId();
            json.put("installation_id", installationId);
            logToFile("PROXY PORTAL: Injected installation_id=" + installationId);
        } catch (Exception e) {
            logToFile("PROXY PORTAL: Failed to inject installation_id: " + e.getMessage());
        }

        String targetUrl = "https://www.vendor.example/validation/api/register_hash.php";
        String bodyStr = json.toString();
        
        logToFile("PROXY PORTAL: Forwarding request to " + targetUrl + " | Body: " + bodyStr);
        
        return proxyPost(targetUrl, bodyStr);
    }

    private String proxyPost(String targetUrl, String jsonBody) {
        try {
            URL url = new URL(targetUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonBody.getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            int code = conn.getResponseCode();
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String response = "";
            if (is != null) {
                try {
                    java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
                    response = s.hasNext() ? s.next() : "";
                } finally {
                    is.close();
                }
            }
            conn.disconnect();
            logToFile("PROXY PORTAL RESULT: Code=" + code + " Body=" + response);
            return jsonResponse(code, response);
        } catch (Exception e) {
            logToFile("PROXY PORTAL ERROR: " + e.getMessage());
            return jsonResponse(500, "{\"success\": false, \"error\": " + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private boolean isAdministrativePath(String path) {
        if (path.endsWith("/public")) return false;
        if (path.endsWith("/api/history")) return false; // Allow history report
        return path.endsWith("/api/employees") ||
               path.endsWith("/api/settings") ||
               path.contains("/api/vacations") ||
               path.endsWith("/api/vacation-types") ||
               path.contains("/api/sick-leaves") ||
               path.endsWith("/api/validation-history") ||
               path.endsWith("/api/database-management") ||
               path.endsWith("/api/history") ||
               path.endsWith("/api/vacation-report") ||
               path.endsWith("/api/projects") ||
               path.endsWith("/api/project-employees") ||
               path.endsWith("/api/project-days") ||
               path.endsWith("/api/tasks") ||
               path.endsWith("/api/milestones") ||
               path.endsWith("/api/logs") ||
               path.endsWith("/api/proxy-check-update") ||
               path.endsWith("/api/employee-groups");
    }

    @JavascriptInterface
    public void openLocalFile(String uriStr) {
        logToFile("OPEN FILE REQUEST: " + uriStr);
        try {
            if (uriStr == null || uriStr.isEmpty()) {
                logToFile("OPEN FILE ERROR: Uri string is empty");
                return;
            }

            // Acepta URIs content:// (SAF) y también rutas file://
            Uri safeUri = getSafeUri(uriStr);
            Uri pdfUri = safeUri;
            
            // For an existing file:// path, share it through FileProvider
            if ("file".equals(pdfUri.getScheme()) || pdfUri.getScheme() == null) {
                String path = pdfUri.getPath();
                if (path != null) {
                    File pdfFile = new File(path);
                    if (pdfFile.exists()) {
                        pdfUri = FileProvider.getUriForFile(context, "com.selnelia.clock.fileprovider", pdfFile);
                    }
                }
            } else if ("content".equals(pdfUri.getScheme())) {
                logToFile("OPENING: Direct open attempt for: " + pdfUri.toString());
                
                // Log the number of persisted URI permissions
                android.content.ContentResolver resolver = context.getContentResolver();
                List<UriPermission> perms = resolver.getPersistedUriPermissions();
                logToFile("OPENING: System Persisted Count=" + perms.size());

                try {
                    // Tree URIs: rebuild the tree document URI and log its access state
                    List<String> segments = pdfUri.getPathSegments();
                    int treeIdx = segments.indexOf("tree");
                    if (treeIdx != -1) {
                        String authority = pdfUri.getAuthority();
                        int docIdx = segments.indexOf("document");
                        
                        // Build tree ID from segments between 'tree' and 'document'
                        StringBuilder treeIdBuilder = new StringBuilder();
                        int endOfTree = (docIdx == -1) ? segments.size() : docIdx;
                        for (int i = treeIdx + 1; i < endOfTree; i++) {
                            if (i > treeIdx + 1) treeIdBuilder.append("/");
                            treeIdBuilder.append(segments.get(i));
                        }
                        
                        Uri treeUri = DocumentsContract.buildTreeDocumentUri(authority, treeIdBuilder.toString());
                        DocumentFile df = DocumentFile.fromTreeUri(context, treeUri);
                        if (df != null) {
                            logToFile("OPENING: Tree check (" + treeIdBuilder + "): exists=" + df.exists() + ", canR=" + df.canRead());
                        }

                        // Warm-up: open a stream on the document once
                        try (InputStream stream = resolver.openInputStream(pdfUri)) {
                            if (stream != null) {
                                logToFile("OPENING: Internal stream test SUCCESS. Available: " + stream.available());
                            } else {
                                logToFile("OPENING: Internal stream test returned NULL");
                            }
                        } catch (Exception e) {
                            logToFile("OPENING: Internal stream test FAILED: " + e.getMessage());
                        }
                    }
                } catch (Exception permEx) {
                    logToFile("OPENING: Warm-up warning: " + permEx.getMessage());
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(pdfUri, "application/pdf");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // ClipData carries the URI grant to the external PDF viewer
            intent.setClipData(ClipData.newRawUri("", pdfUri));
            
            try {
                // Check readability before handing the URI over
                DocumentFile docFile = DocumentFile.fromSingleUri(context, pdfUri);
                if (docFile != null && !docFile.canRead()) {
                    logToFile("OPENING: Proactive check failed for " + pdfUri + ". Forcing cache fallback.");
                    throw new IOException("No access to document");
                }

                Intent chooser = Intent.createChooser(intent, "Selecciona un visor de PDF");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
                logToFile("OPEN FILE SUCCESS: Intent launched for " + pdfUri.toString());
            } catch (Exception e) {
                logToFile("OPEN DIRECT FAILED: " + e.getMessage() + ". URI: " + pdfUri + ". Trying cache fallback...");
                
                // FALLBACK: If direct access fails, copy to internal cache and share via FileProvider
                try {
                    File cacheFile = copyUriToCache(safeUri, "temp_report_open.pdf");
                    if (cacheFile != null && cacheFile.exists()) {
                        Uri fileUri = FileProvider.getUriForFile(context, "com.selnelia.clock.fileprovider", cacheFile);
                        intent.setDataAndType(fileUri, "application/pdf");
                        intent.setClipData(ClipData.newRawUri(null, fileUri));
                        
                        Intent chooser = Intent.createChooser(intent, "Selecciona un visor de PDF");
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(chooser);
                        logToFile("OPEN FILE SUCCESS: Chooser launched via CACHE fallback.");
                    } else {
                        throw new Exception("Cache copy failed");
                    }
                } catch (Exception cacheEx) {
                    logToFile("OPEN CACHE ALSO FAILED: " + cacheEx.getMessage());
                    throw e; // Throw original exception
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logToFile("OPEN FILE CRITICAL ERROR: " + e.getMessage() + " | URI: " + uriStr);
            if (webView != null) {
                String msg = e.getMessage() != null ? e.getMessage() : "Desconocido";
                // Quote the message as a JS string literal
                webView.post(() -> webView.evaluateJavascript("alert(" + JSONObject.quote("Error al abrir el archivo: " + msg) + ")", null));
            }
        }
    }

    @JavascriptInterface
    public String validateCertificate(String certBase64, String password) {
        logToFile("CERT VALIDATION REQUEST: " + (password != null ? password.length() : 0) + " chars password");
        try {
            byte[] certBytes = Base64.decode(certBase64, Base64.DEFAULT);
            KeyStore ks;
            ks = KeyStore.getInstance("PKCS12", "BC");
            ks.load(new ByteArrayInputStream(certBytes), password.toCharArray());
            
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (ks.isKeyEntry(alias)) {
                    java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) ks.getCertificate(alias);
                    
                    String subjectDN = cert.getSubjectDN().getName();
                    String name = "";
                    String dni = "";

                    // Extraer CN=...
                    if (subjectDN.contains("CN=")) {
                        name = subjectDN.split("CN=")[1].split(",")[0];
                        // Intentar separar nombre y DNI si vienen con guion (NOMBRE - DNI)
                        if (name.contains("-")) {
                            String[] parts = name.split("-");
                            dni = parts[parts.length - 1].trim();
                            name = name.substring(0, name.lastIndexOf("-")).trim();
                        }
                    }

                    String issuer = cert.getIssuerDN().getName();
                    logToFile("CERT ISSUER DN RAW: " + issuer);
                    
                    // Limpieza agresiva del emisor
                    String cleanIssuer = issuer;
                    String lowerIssuer = issuer.toLowerCase();
                    
                    if (lowerIssuer.contains("cn=")) {
                        int start = lowerIssuer.indexOf("cn=") + 3;
                        int end = issuer.indexOf(",", start);
                        cleanIssuer = issuer.substring(start, end == -1 ? issuer.length() : end).trim();
                    } else if (lowerIssuer.contains("o=")) {
                        int start = lowerIssuer.indexOf("o=") + 2;
                        int end = issuer.indexOf(",", start);
                        cleanIssuer = issuer.substring(start, end == -1 ? issuer.length() : end).trim();
                    }
                    
                    logToFile("CERT ISSUER EXTRACTED: " + cleanIssuer);
                    
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("name", name);
                    result.put("dni", dni);
                    result.put("issuer", cleanIssuer);
                    
                    return jsonResponse(200, result.toString());
                }
            }
            return jsonResponse(404, "{\"success\": false, \"error\": \"No se encontró una clave privada en el certificado.\"}");
        } catch (Exception e) {
            logToFile("CERT VALIDATION ERROR: " + e.getMessage());
            try {
                JSONObject error = new JSONObject();
                error.put("success", false);
                error.put("error", e.getMessage());
                return jsonResponse(400, error.toString());
            } catch (Exception ex) {
                return "{\"status\": 400, \"body\": \"{\\\"success\\\": false, \\\"error\\\": \\\"Invalid password or certificate\\\"}\"}";
            }
        }
    }

    @JavascriptInterface
    public String signPdf(String pdfBase64, String pfxBase64, String password) {
        logToFile("PDF SIGNATURE REQUEST: Signing started...");
        try {
            byte[] pdfBytes = Base64.decode(pdfBase64, Base64.DEFAULT);
            byte[] pfxBytes = Base64.decode(pfxBase64, Base64.DEFAULT);

            KeyStore keystore = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
            keystore.load(new ByteArrayInputStream(pfxBytes), password.toCharArray());
            
            String alias = "";
            Enumeration<String> aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                String a = aliases.nextElement();
                if (keystore.isKeyEntry(a)) {
                    alias = a;
                    break;
                }
            }
            
            if (alias.isEmpty()) {
                throw new Exception("No hay entrada de clave en el certificado.");
            }

            final PrivateKey privateKey = (PrivateKey) keystore.getKey(alias, password.toCharArray());
            Certificate[] chain = keystore.getCertificateChain(alias);
            final Certificate[] certChain = chain;
            
            final List<Certificate> certList = new ArrayList<>();
            for (Certificate cert : chain) certList.add(cert);

            PDDocument document = PDDocument.load(pdfBytes);
            PDSignature pdSignature = new PDSignature();
            pdSignature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            pdSignature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            pdSignature.setName(pdSignature.getName());
            pdSignature.setSignDate(Calendar.getInstance());

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                document.addSignature(pdSignature, new SignatureInterface() {
                    @Override
                    public byte[] sign(InputStream content) throws IOException {
                        try {
                            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                            BouncyCastleProvider provider = new BouncyCastleProvider();
                            X509CertificateHolder certHolder = new X509CertificateHolder(certChain[0].getEncoded());
                            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
                                    .setProvider(provider)
                                    .build(privateKey);
                        
                            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                                    new JcaDigestCalculatorProviderBuilder().setProvider(provider).build()).build(signer, certHolder));
                            gen.addCertificates(new JcaCertStore(certList));
                            CMSSignedData signed = gen.generate(new CMSProcessableByteArray(org.bouncycastle.util.io.Streams.readAll(content)), false);
                            return signed.getEncoded();
                        } catch (Exception e) {
                            throw new IOException("BC Signing Error: " + e.getMessage());
                        }
                    }
                });

                document.saveIncremental(baos);
            } finally {
                document.close();
            }

            String signedBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("signedPdf", signedBase64);

            logToFile("PDF SIGNATURE: Complete and successful.");
            return jsonResponse(200, result.toString());
        } catch (Exception e) {
            logToFile("PDF SIGN_ERROR: " + e.getMessage());
            e.printStackTrace();
            try {
                JSONObject error = new JSONObject();
                error.put("success", false);
                error.put("error", e.getMessage());
                return jsonResponse(500, error.toString());
            } catch (Exception ex) {
                return "{\"status\":500, \"body\":\"{\\\"success\\\":false}\"}";
            }
        }
    }

    @JavascriptInterface
    public void shareLocalFile(String uriString, String fileName) {
        logToFile("SHARE FILE REQUEST: " + uriString + " as " + fileName);
        try {
            if (uriString == null || uriString.isEmpty()) {
                logToFile("SHARE FILE ERROR: Uri string is empty");
                return;
            }
            
            Uri uri = getSafeUri(uriString);
            Uri fileUri = uri;

            // Si es una URI de contenido (típico de SAF/Carpeta Directa), intentamos copiarlo a caché
            // y usar un FileProvider para maximizar la compatibilidad con apps externas.
            if ("content".equals(uri.getScheme())) {
                try {
                    logToFile("SHARING: Content URI detected. Copying to cache...");
                    
                    String safeName = (fileName != null) ? fileName.replaceAll("[^a-zA-Z0-9._-]", "_") : "report.pdf";
                    if (!safeName.toLowerCase().endsWith(".pdf")) safeName += ".pdf";

                    File localFile = copyUriToCache(uri, safeName);
                    if (localFile != null && localFile.exists()) {
                        fileUri = FileProvider.getUriForFile(context, "com.selnelia.clock.fileprovider", localFile);
                    }
                } catch (Exception ex) {
                    // Real error in logs if we need to debug SAF issues
                    logToFile("SHARING WARNING: Failed to copy to cache: " + ex.getMessage());
                }
            } else if ("file".equals(fileUri.getScheme()) || fileUri.getScheme() == null) {
                String path = fileUri.getPath();
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        fileUri = FileProvider.getUriForFile(context, "com.selnelia.clock.fileprovider", file);
                    }
                }
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setClipData(ClipData.newRawUri("", fileUri));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            Intent chooser = Intent.createChooser(shareIntent, "Compartir Informe");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            
            logToFile("SHARE FILE: Done.");
        } catch (Exception e) {
            logToFile("SHARE ERROR: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public Uri getSafeUri(String uriString) {
        if (uriString == null) return null;
        
        try {
            // 1. Reparación de espacios básicos
            String cleanedString = uriString.replace(" ", "%20");
            Uri uri = Uri.parse(cleanedString);

            // 2. Validación de URIs SAF
            if ("content".equals(uri.getScheme())) {
                try {
                    // Intentamos determinar si es un árbol o un documento para validar el acceso.
                    // Para document URIs (como las nuestras), usamos fromSingleUri.
                    // Para tree URIs, usaríamos fromTreeUri.
                    DocumentFile df = uri.toString().contains("/document/") 
                        ? DocumentFile.fromSingleUri(context, uri) 
                        : DocumentFile.fromTreeUri(context, uri);

                    if (df != null && df.exists() && df.canRead()) {
                        return uri;
                    }
                } catch (Exception e) {
                    // Ignoramos errores de validación
                }
            }

            // 3. Fallback para URIs corruptas tipo content:// (por si acaso no son tree/document persistentes)
            if ("content".equals(uri.getScheme()) && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
                List<String> segments = uri.getPathSegments();
                if (segments != null && segments.size() >= 2) {
                    String authority = uri.getAuthority();
                    int treeIndex = segments.indexOf("tree");
                    int docIndex = segments.indexOf("document");
                    
                    if (treeIndex != -1) {
                        int endTreeIndex = (docIndex != -1) ? docIndex : segments.size();
                        StringBuilder treeIdBuilder = new StringBuilder();
                        for (int i = treeIndex + 1; i < endTreeIndex; i++) {
                            if (i > treeIndex + 1) treeIdBuilder.append("/");
                            treeIdBuilder.append(segments.get(i));
                        }
                        String treeId = treeIdBuilder.toString();

                        if (docIndex != -1) {
                            StringBuilder docIdBuilder = new StringBuilder();
                            for (int i = docIndex + 1; i < segments.size(); i++) {
                                if (i > docIndex + 1) docIdBuilder.append("/");
                                docIdBuilder.append(segments.get(i));
                            }
                            String docId = docIdBuilder.toString();
                            Uri treeUri = DocumentsContract.buildTreeDocumentUri(authority, treeId);
                            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                            
                            DocumentFile df = DocumentFile.fromSingleUri(context, documentUri);
                            if (df != null && df.canRead()) {
                                logToFile("SAF RECOVERY: Correctly rebuilt document URI: " + documentUri.toString());
                            } else {
                                logToFile("SAF RECOVERY WARNING: Rebuilt URI still inaccessible: " + documentUri.toString());
                            }
                            return documentUri;
                        } else {
                            Uri treeUri = DocumentsContract.buildTreeDocumentUri(authority, treeId);
                            logToFile("SAF RECOVERY: Rebuilt tree URI: " + treeUri.toString());
                            return treeUri;
                        }
                    }
                }
            }
            
            return uri;
        } catch (Exception e) {
            logToFile("SAF RECOVERY CRITICAL ERROR: " + e.getMessage() + " for " + uriString);
            return Uri.parse(uriString.replace(" ", "%20"));
        }
    }

    private File copyUriToCache(Uri uri, String fileName) throws Exception {
        logToFile("CACHE COPY START: " + uri.toString());
        
        // Diagnóstico de metadatos
        try {
            DocumentFile docFile = DocumentFile.fromSingleUri(context, uri);
            if (docFile != null) {
                logToFile("CACHE COPY INFO: exists=" + docFile.exists() + ", isDir=" + docFile.isDirectory() + ", size=" + docFile.length() + ", type=" + docFile.getType());
                if (docFile.isDirectory()) {
                    throw new IOException("EISDIR: La ruta es un directorio (" + uri.toString() + ")");
                }
            }
        } catch (Exception ex) {
            logToFile("CACHE COPY METADATA WARNING: " + ex.getMessage());
            if (ex instanceof IOException) throw ex; // a folder is not copied
        }

        InputStream is = context.getContentResolver().openInputStream(uri);
        if (is == null) {
            logToFile("CACHE COPY ERROR: InputStream is null for " + uri.toString());
            DocumentFile df = DocumentFile.fromSingleUri(context, uri);
            logToFile("CACHE COPY DIAGNOSIS: exists=" + (df != null && df.exists()) + ", canRead=" + (df != null && df.canRead()));
            return null;
        }
        
        File cacheDir = new File(context.getCacheDir(), "reports");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        
        File cacheFile = new File(cacheDir, fileName);
        
        FileOutputStream fos = new FileOutputStream(cacheFile);
        byte[] buffer = new byte[16384];
        int read;
        long total = 0;
        try {
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
                total += read;
            }
            fos.flush();
        } finally {
            fos.close();
            is.close();
        }
        
        logToFile("CACHE COPY SUCCESS: Copied " + total + " bytes to " + cacheFile.getAbsolutePath());
        return cacheFile;
    }

    @JavascriptInterface
    public void updateReportScheduler(String jsonConfig) {
        logToFile("SCHEDULER: Updating config: " + jsonConfig);
        try {
            JSONObject config = new JSONObject(jsonConfig);
            ReportAutomationWorker.schedule(context, config);
            
            // Feedback visual para el usuario
            new Handler(Looper.getMainLooper()).post(() -> {
                if (context != null) {
                    Toast.makeText(context, "Programación actualizada correctamente", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            logToFile("SCHEDULER ERROR: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void onAutomationFinished(int count) {
        logToFile("AUTOMATION: Finished generating " + count + " reports.");
        
        // 1. Liberar el latch para el Worker si está esperando
        if (automationLatch != null) {
            automationLatch.countDown();
        }

        try {
            // Persistir notificaciones en la base de datos
            String dataJson = dbHelper.getSettingsJson();
            JSONObject data = new JSONObject(dataJson);
            
            JSONObject lastRun = new JSONObject();
            lastRun.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            lastRun.put("count", count);
            
            JSONObject schedulerConfig = data.optJSONObject("scheduler_config");
            if (schedulerConfig == null) schedulerConfig = new JSONObject();
            schedulerConfig.put("last_run", lastRun);
            data.put("scheduler_config", schedulerConfig);
            
            // Actualización incremental del contador de pendientes
            int currentPending = data.optInt("scheduler_new_reports_count", 0);
            data.put("scheduler_new_reports_count", currentPending + count);
            
            dbHelper.saveSettingsJson(data.toString());
            
            // 2. DISPARAR NOTIFICACIÓN NATIVA
            NotificationHelper.showNotification(context, "Informes Generados", 
                "Se han generado " + count + " informes automáticamente.");
            
        } catch (Exception e) {
            logToFile("AUTOMATION ERROR in finish callback: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void clearSystemNotifications() {
        logToFile("NOTIFICATIONS: Clearing system notifications.");
        NotificationHelper.clearNotification(context);
    }



    @JavascriptInterface
    public String fetchExternalUrl(String urlStr) {
        logToFile("NATIVE FETCH: " + urlStr);
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Cache-Control", "no-cache");
            
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                StringBuilder response = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new java.io.InputStreamReader(conn.getInputStream()))) {
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine).append('\n');
                    }
                }
                return response.toString();
            } else {
                return "ERROR:" + responseCode;
            }
        } catch (Exception e) {
            logToFile("NATIVE FETCH ERROR: " + e.getMessage());
            return "EXCEPTION:" + e.getMessage();
        }
    }

    @JavascriptInterface
    public void jsLog(String msg) {
        logToFile("JS_LOG: " + msg);
    }

    @JavascriptInterface
    public String getBridgeTag() {
        logToFile("NATIVE BRIDGE: getBridgeTag() called.");
        return "V2_CORS_ENABLED";
    }
}
