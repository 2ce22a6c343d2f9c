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

public class WebAppInterface {
    private static final String LOG_PATH = "selnelia_debug_log.txt";
    private static volatile String cachedInstallationId;
    private Context context;
    private AndroidWebServer webServer;

    private CountDownLatch automationLatch;

    public void setAutomationLatch(CountDownLatch latch) {
        this.automationLatch = latch;
        if (latch != null)
            logToFile("WORKER: Automation Latch attached to Bridge.");
    }

    private static final Map<String, JSONObject> activeSessions;

    // Replace the platform's stripped-down "BC" provider with the full BouncyCastle one.
    static {
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());
        activeSessions = new ConcurrentHashMap<>();
        cachedInstallationId = null;
    }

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

    private DatabaseHelper dbHelper;

    public int getUserRole(String sessionId) {
        if (sessionId == null || sessionId.isEmpty())
            return -1;
        JSONObject session = activeSessions.get(sessionId);
        if (session != null) {
            return session.optInt("role", 0);
        }
        return -1;
    }

    public WebAppInterface(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseHelper(context);
        logToFile("NATIVE BRIDGE: Initialized WebAppInterface.");

        try {
            PDFBoxResourceLoader.init(context);
        } catch (Exception e) {
            logToFile("PDFBox Init Error: " + e.getMessage());
        }

        try {
            File oldLog = new File(context.getFilesDir(), LOG_PATH);
            if (oldLog.exists())
                oldLog.delete();
        } catch (Exception e) {
            Log.e("SELNELIA_DEBUG", "Error cleaning internal log", e);
        }

        new Thread(() -> {
            try {
                JSONObject loaded = dbHelper.loadSessions();
                Iterator<String> keys = loaded.keys();
                while (keys.hasNext()) {
                    String sessionId = keys.next();
                    JSONObject userInfo = loaded.getJSONObject(sessionId);
                    userInfo.remove("photo");
                    activeSessions.put(sessionId, userInfo);
                }
                logToFile("STARTUP: Loaded " + activeSessions.size() + " optimized sessions.");
            } catch (Exception e) {
                logToFile("STARTUP SESSION LOAD ERROR: " + e.getMessage());
            }
        }).start();

        try {
            getInstallationId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private WebView webView;

    public void setWebView(WebView view) {
        this.webView = view;
    }

    @JavascriptInterface
    public void exitApp() {
        logToFile("NATIVE BRIDGE: exitApp called. Closing activity.");
        if (context instanceof Activity) {
            ((Activity) context).finish();
        } else {
            System.exit(0);
        }
    }

    @JavascriptInterface
    public void triggerFullOptimization() {
        logToFile("MANUAL OPTIMIZATION: Triggered by user.");
        new Thread(() -> {
            try {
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
                logToFile("MANUAL OPTIMIZATION ERROR: " + e.getMessage());
                notifyOptimizationResult(false, "Error: " + e.getMessage());
            }
        }).start();
    }

    private void updateProgress(int percent, String message) {
        if (webView == null)
            return;
        new Handler(Looper.getMainLooper()).post(() -> {
            webView.evaluateJavascript(
                    "if(window.onProgressUpdate) window.onProgressUpdate(" + percent + ", '" + message + "');", null);
        });
    }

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

    public void notifyJsPdfSaveResult(boolean success, String message, String path) {
        if (webView == null)
            return;
        new Handler(Looper.getMainLooper()).post(() -> {
            String safePath = (path != null) ? path : "";
            webView.loadUrl("javascript:if(window.onPdfSaveResult) window.onPdfSaveResult(" + success + ", "
                    + JSONObject.quote(message) + ", " + JSONObject.quote(safePath) + ");");
        });
    }

    @JavascriptInterface
    public void savePdfToLocalFolder(String base64Pdf, String fileName, String folderUriStr) {
        logToFile("PDF SAVE REQUEST: " + fileName + " to " + folderUriStr);
        new Thread(() -> {
            try {
                Uri folderUri = getSafeUri(folderUriStr);

                byte[] pdfBytes = Base64.decode(base64Pdf, Base64.DEFAULT);

                DocumentFile pickedDir = DocumentFile.fromTreeUri(context, folderUri);
                if (pickedDir != null && pickedDir.canWrite()) {
                    DocumentFile existing = pickedDir.findFile(fileName);
                    if (existing != null)
                        existing.delete();

                    DocumentFile pdfFile = pickedDir.createFile("application/pdf", fileName);
                    if (pdfFile != null) {
                        OutputStream out = context.getContentResolver().openOutputStream(pdfFile.getUri());
                        if (out != null) {
                            out.write(pdfBytes);
                            out.close();
                            logToFile("PDF SAVED successfully: " + pdfFile.getUri().toString());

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
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    public void startOnLaunch() {
        new Thread(() -> {
            try {
                Thread.sleep(3000);
                String settingsStr = dbHelper.getSettingsJson();
                JSONObject config = new JSONObject(settingsStr);

                boolean enableLan = config.optBoolean("enableLan", true);
                boolean enablePublic = config.optBoolean("enablePublic", true);
                boolean enableHttps = config.optBoolean("enableHttps", true);

                logToFile("AUTO-START CHECK: LAN=" + enableLan + " Public=" + enablePublic + " HTTPS=" + enableHttps);

                if (enableLan || enablePublic) {
                    logToFile("Auto-starting ServerService on launch...");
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

    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    @JavascriptInterface
    public String handleFetch(String method, String bodyStr) {
        String response = "";
        try {
            response = handleFetchInternal(method, bodyStr);
        } catch (Exception e) {
            logToFile("API ERROR: " + method + " | " + e.getMessage());
            response = jsonResponse(500, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }

        String responseSample = response.length() > 50 ? response.substring(0, 50) + "..." : response;
        logToFile("API RESP: " + method + " | Size: " + response.length() + " | Sample: " + responseSample);

        return response;
    }

}
