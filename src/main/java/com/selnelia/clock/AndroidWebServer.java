package com.selnelia.clock;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONObject;

/**
 * AndroidWebServer: Servidor Web embebido (NanoHTTPD) para Selnelia Clock.
 * 
 * Propósito: 
 * 1. Exponer la interfaz web (HTML/CSS/JS) desde assets/www.
 * 2. Proveer una API REST (/api/) que conecta con WebAppInterface para la
 *    lógica de negocio.
 * 3. Filtrar clientes por IP (LAN/WAN).
 * 4. Realizar logging de accesos y errores en selnelia_debug_log.txt.
 * 5. Servir archivos PDF directamente desde la DocumentFile de la App (SAF).
 */
public class AndroidWebServer extends NanoHTTPD {

    /**
     * Supplies the files directory for the log, the AssetManager for static files, and the
     * ContentResolver and DocumentFile lookups for PDF downloads.
     */
    private Context context;
    /**
     * Provides the database helper, the path-to-Uri mapping, role checks and the handleFetch
     * dispatcher that serve() delegates to.
     */
    private WebAppInterface webAppInterface;

    // ============================================================================================
    // 1. CONFIGURACIÓN DE SEGURIDAD DE RED
    // ============================================================================================
    private boolean lanEnabled = false;     // Permite clientes en la red local (192.168.x.x, 10.x.x.x)
    private boolean publicEnabled = false;  // Permite clientes desde Internet (IPs públicas)
    private boolean httpsEnabled = false;   // Indica si HTTPS está habilitado en la configuración
    private boolean sslActualActive = false;// Indica si el socket SSL se activó realmente (makeSecure)
    
    /**
     * Reflects whether makeSecure actually ran, independently of httpsEnabled, which only records
     * the configured wish.
     */
    public boolean isSecure() {
        return sslActualActive;
    }

    /**
     * The flag is set after super.makeSecure returns, so if the superclass call throws, isSecure
     * keeps reporting false.
     */
    @Override
    public void makeSecure(SSLServerSocketFactory sslServerSocketFactory, String[] sslProtocols) {
        super.makeSecure(sslServerSocketFactory, sslProtocols);
        this.sslActualActive = true;
    }

    /**
     * lan and pub both start false, so until this is called every client other than loopback
     * receives the 403 page.
     */
    public void setNetworkFlags(boolean lan, boolean pub, boolean https) {
        this.lanEnabled = lan;
        this.publicEnabled = pub;
        this.httpsEnabled = https;
    }

    /**
     * A null hostname makes NanoHTTPD listen on all interfaces, which is why serve() filters by
     * the client's address itself.
     */
    public AndroidWebServer(int port, Context context, WebAppInterface webAppInterface) {
        super(null, port);
        this.context = context;
        this.webAppInterface = webAppInterface;
    }

    /**
     * These start as empty objects and never become null, because setUiPermissions replaces a null
     * argument with a fresh empty JSONObject.
     */
    private JSONObject appUiPermissions = new JSONObject();
    private JSONObject wifiUiPermissions = new JSONObject();
    private JSONObject internetUiPermissions = new JSONObject();

    /**
     * Sincroniza los permisos granulares de la UI.
     */
    public void setUiPermissions(JSONObject app, JSONObject wifi, JSONObject internet) {
        this.appUiPermissions = (app != null) ? app : new JSONObject();
        this.wifiUiPermissions = (wifi != null) ? wifi : new JSONObject();
        this.internetUiPermissions = (internet != null) ? internet : new JSONObject();
    }

    // ============================================================================================
    // 2. LOGGING Y DEPURACIÓN
    // ============================================================================================

    private synchronized void logAccess(String message) {
        // Synchronized so that concurrent request threads append whole lines. The file is reopened
        // in append mode and closed on each call, and any exception is swallowed so that a logging
        // failure never turns into a failed response.
        try {
            File logFile = new File(context.getFilesDir(), WebAppInterface.LOG_PATH);
            FileWriter fw = new FileWriter(logFile, true);
            // Locale.US keeps the digits and separators ASCII whatever the device language is.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            fw.write(timestamp + " | [SERVER] " + message + "\n");
            fw.close();
        } catch (Exception e) {
            // Ignorar fallos de log interno
        }
    }

    /**
     * The extra tag gives entries of the form "<timestamp> | [SERVER] [API] message".
     */
    private void logApi(String message) {
        logAccess("[API] " + message);
    }

    /**
     * Punto de entrada principal de NanoHTTPD.
     * Gestiona enrutamiento, seguridad y conversión de tipos.
     */
    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD returns the path here, and the query string is read separately later through
        // getQueryParameterString.
        String uri = session.getUri();
        
        String remoteAddr = session.getRemoteIpAddress();
        if (remoteAddr != null && remoteAddr.startsWith("::ffff:")) {
            remoteAddr = remoteAddr.substring(7);
        }
        
        // 1. FILTRO DE SEGURIDAD (Seguridad por Capas)
        // -------------------------------------------
        if (remoteAddr != null && !remoteAddr.equals("127.0.0.1") && !remoteAddr.equals("0:0:0:0:0:0:0:1") && !remoteAddr.equals("::1")) {
            // Addresses in 10/8, 172.16/12 and 192.168/16 count as LAN. Everything else, including
            // any IPv6 address other than loopback, falls into the public branch.
            boolean isLan = isPrivateIp(remoteAddr);
            if (isLan) {
                if (!lanEnabled) {
                    logAccess("BLOCKED (LAN Disabled): " + remoteAddr + " -> " + uri);
                    String html = "<html><body style='font-family:sans-serif; text-align:center; padding:2rem;'>" +
                           "<h1>Acceso Denegado</h1>" +
                           "<p style='color:red; font-size:1.2rem;'>El acceso por Red Local (LAN) está desactivado.</p>" +
                           "<p>Por favor, activa el interruptor <strong>'Red Local (WiFi)'</strong> en la configuración de red de la App principal.</p>" +
                           "<p style='color:gray; font-size:0.8rem; margin-top:2rem;'>IP Detectada: " + remoteAddr + "</p>" +
                           "</body></html>";
                    // The denial page is a 403 carrying no-cache headers, so the browser asks
                    // again once the switch is turned on instead of showing a stored denial.
                    Response res = newFixedLengthResponse(Response.Status.FORBIDDEN, "text/html", html);
                    res.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                    res.addHeader("Pragma", "no-cache");
                    res.addHeader("Expires", "0");
                    return res;
                }
            } else {
                // Es IP PÚBLICA (WAN)
                if (!publicEnabled) {
                    logAccess("BLOCKED (Internet Disabled): " + remoteAddr + " -> " + uri);
                    String html = "<html><body style='font-family:sans-serif; text-align:center; padding:2rem;'>" +
                           "<h1>Acceso Denegado</h1>" +
                           "<p style='color:red; font-size:1.2rem;'>El acceso por Internet está desactivado.</p>" +
                           "<p>Por favor, activa el interruptor <strong>'Internet (Acceso Remoto)'</strong> en la configuración de red de la App principal.</p>" +
                           "<p style='color:gray; font-size:0.8rem; margin-top:2rem;'>IP Detectada: " + remoteAddr + "</p>" +
                           "</body></html>";
                    // Same page and headers as the LAN denial, differing only in which switch it
                    // tells the user to enable.
                    Response res = newFixedLengthResponse(Response.Status.FORBIDDEN, "text/html", html);
                    res.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                    res.addHeader("Pragma", "no-cache");
                    res.addHeader("Expires", "0");
                    return res;
                }
            }
        }
        
        
        // 2. MANEJO DE DESCARGA DE PDFS (Soporte SAF)
        // ------------------------------------------
        if (uri.equals("/api/download-pdf") && session.getMethod().equals(Method.GET)) {
            Map<String, String> parms = session.getParms();
            String idStr = parms.get("id");
            
            // Only the presence of id is checked here. A value such as "abc" fails in parseInt
            // below and is answered as a 500 by the catch.
            if (idStr == null) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing ID");
            }
            
            logAccess("Download Request Start for ID: " + idStr);

            String fileName;
            Uri fileUri;
            try {
                int id = Integer.parseInt(idStr);
                logAccess("DB Query for ID: " + id);

                // A null result means there is no validated report with that id, and the client
                // gets a 404.
                JSONObject report = webAppInterface.getDbHelper().getValidatedReportById(id);
                if (report == null) {
                    logAccess("ID not found in DB: " + id);
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found");
                }
                
                // getString throws when a key is absent, and the catch below turns that into a 500
                // carrying the exception message.
                String filePath = report.getString("filePath");
                fileName = report.getString("fileName");
                if (fileName == null || fileName.isEmpty()) {
                    fileName = "informe.pdf";
                }
                
                logAccess("File Path: " + filePath);

                // The stored path is mapped to the Uri that is opened below, and any exception
                // during the mapping is reported as a 500.
                fileUri = webAppInterface.getSafeUri(filePath);
            } catch (Exception e) {
                logAccess("Download Error: " + e.getMessage());
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error: " + e.getMessage());
            }

            // Kept as a separate try so that lookup failures and stream failures are logged under
            // different labels.
            try {
                DocumentFile file = DocumentFile.fromSingleUri(context, fileUri);
                
                // fromSingleUri may return null, and a missing target or a directory is answered
                // with a 404 before any stream is opened.
                if (file == null || !file.exists() || file.isDirectory()) {
                    logAccess("File Error: Not found or is a directory for URI: " + fileUri.toString());
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found or is a directory.");
                }
                
                ContentResolver resolver = context.getContentResolver();
                InputStream is = resolver.openInputStream(fileUri);
                
                if (is != null) {
                    // DocumentFile.length() returns 0 when the size is unknown. Zero therefore
                    // selects chunked transfer instead of a Content-Length of 0, which would send
                    // an empty body.
                    long fileSize = file.length();
                    
                    // Fallback for name if empty
                    if (fileName == null || fileName.isEmpty()) {
                        fileName = file.getName();
                    }
                    if (fileName == null || fileName.isEmpty()) {
                        fileName = "informe.pdf";
                    }

                    Response response;
                    if (fileSize > 0) {
                        logAccess("Serving PDF (Fixed Length: " + fileSize + "): " + fileName + " To: " + remoteAddr);
                        response = newFixedLengthResponse(Response.Status.OK, "application/pdf", is, fileSize);
                    } else {
                        logAccess("Serving PDF (Chunked): " + fileName + " To: " + remoteAddr);
                        response = newChunkedResponse(Response.Status.OK, "application/pdf", is);
                    }
                    
                    // The attachment disposition makes browsers save the PDF instead of displaying
                    // it, using fileName as the suggested name.
                    response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
                    response.addHeader("Access-Control-Allow-Origin", "*");
                    response.addHeader("Connection", "close");
                    response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate, proxy-revalidate");
                    response.addHeader("Pragma", "no-cache");
                    response.addHeader("Expires", "0");
                    return response;
                } else {
                    // A null stream from the resolver falls out of the try and reaches the 404 on
                    // the last line of this branch.
                    logAccess("Failed to open InputStream (null) for URI: " + fileUri.toString());
                }
            } catch (Exception e) {
                logAccess("Download Stream Error: " + e.getMessage());
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error: " + e.getMessage());
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found");
        }

        // 2b. MANEJO DE DESCARGA DE LOGS (selnelia_debug_log.txt)
        // -------------------------------------------------
        if (uri.equals("/api/download-log") && session.getMethod().equals(Method.GET)) {
            logAccess("Log Download Request from " + remoteAddr);
            // The log is for administrators, as GET /api/logs is.
            if (webAppInterface.getUserRole(session.getParms().get("sessionToken")) < 1) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "AUTH_REQUIRED");
            }
            try {
                File logFile = new File(context.getFilesDir(), WebAppInterface.LOG_PATH);
                if (!logFile.exists()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Log file not found.");
                }
                
                // The stream is handed to the response, and NanoHTTPD closes it after sending. The
                // length is taken at this moment, so lines appended during the transfer are not
                // included.
                FileInputStream fis = new FileInputStream(logFile);
                // Envío en streaming con longitud conocida
                Response response = newFixedLengthResponse(Response.Status.OK, "text/plain", fis, logFile.length());
                response.addHeader("Content-Disposition", "attachment; filename=\"" + WebAppInterface.LOG_PATH + "\"");
                response.addHeader("Access-Control-Allow-Origin", "*");
                response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                response.addHeader("Pragma", "no-cache");
                response.addHeader("Expires", "0");
                return response;
            } catch (Exception e) {
                logAccess("Log Download Error: " + e.getMessage());
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error: " + e.getMessage());
            }
        }

        // 3. MANEJO DE LLAMADAS A LA API (/api/)
        // ------------------------------------
        if (uri.startsWith("/api/")) { 
            try {
                // The method name, such as "POST", is kept as a string for the metadata object
                // below.
                String method = session.getMethod().name();
                String postData = null;

                // Only PUT, POST and DELETE have their body read. For GET and other methods
                // postData stays null and no "body" key is sent to handleFetch.
                if (Method.PUT.equals(session.getMethod()) || Method.POST.equals(session.getMethod()) || Method.DELETE.equals(session.getMethod())) {
                     String contentType = session.getHeaders().get("content-type");
                     // A JSON body is read directly from the input stream, up to the declared
                     // Content-Length, instead of going through parseBody.
                     if (contentType != null && contentType.toLowerCase().contains("application/json")) {
                         String contentLengthStr = session.getHeaders().get("content-length");
                         if (contentLengthStr != null) {
                             // parseInt throws on a malformed header, which reaches the outer
                             // catch as a 500. Without a content-length header the JSON body is
                             // left unread and postData stays null.
                             int contentLength = Integer.parseInt(contentLengthStr);
                             if (contentLength > 0) {
                                 // The buffer grows with the bytes that arrive, not with the declared length.
                                 java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                                 byte[] chunk = new byte[8192];
                                 InputStream inputStream = session.getInputStream();
                                 int rlen = 0;
                                 // Each read asks for no more than the bytes still owed, so bytes
                                 // beyond the declared length are not consumed. For a length of
                                 // 20000 the reads request 8192, 8192 and then 3616. A read of -1
                                 // ends the loop early and keeps whatever arrived.
                                 while (rlen < contentLength) {
                                     int read = inputStream.read(chunk, 0, Math.min(chunk.length, contentLength - rlen));
                                     if (read == -1) break;
                                     buf.write(chunk, 0, read);
                                     rlen += read;
                                 }
                                 // toString() decodes with the platform default charset, which on
                                 // Android is UTF-8.
                                 postData = buf.toString();
                             }
                         }
                     } else {
                         // For other content types NanoHTTPD parses the body, and the raw text is
                         // taken from the "postData" entry when NanoHTTPD stores one there. A
                         // parse failure is answered with a 400.
                         Map<String, String> files = new HashMap<>();
                         try {
                             session.parseBody(files);
                             postData = files.get("postData");
                         } catch (Exception e) {
                             logAccess("Body Parse Error: " + e.getMessage());
                             return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Bad Request: " + e.getMessage());
                         }
                     }
                }

                JSONObject requestMetadata = new JSONObject();
                requestMetadata.put("method", method);
                String clientType = "wan";
                if (remoteAddr.equals("127.0.0.1") || remoteAddr.equals("localhost") || remoteAddr.equals("0:0:0:0:0:0:0:1")) {
                    clientType = "local";
                } else if (isPrivateIp(remoteAddr)) {
                    clientType = "lan";
                }
                requestMetadata.put("clientType", clientType);

                if (postData != null) {
                    logAccess("Body received: " + postData.length() + " chars");
                    requestMetadata.put("body", postData);
                } else {
                    logAccess("Body is null for method: " + method);
                }

                // The query string is reattached because handleFetch receives a single URI string:
                // "/api/x" with query "a=1" becomes "/api/x?a=1".
                String targetUri = uri;
                if (session.getQueryParameterString() != null) {
                    targetUri += "?" + session.getQueryParameterString();
                }

                // handleFetch must return JSON with an integer "status". A missing status makes
                // getInt throw, and the client then gets a 500.
                String responseJson = webAppInterface.handleFetch(targetUri, requestMetadata.toString());
                
                JSONObject jsonObj = new JSONObject(responseJson); 
                int statusCode = jsonObj.getInt("status");

                // opt returns null only when "body" is absent, which leaves an empty reply. A
                // nested object or array is serialised by toString, and a string passes through
                // unchanged.
                Object bodyObj = jsonObj.opt("body");
                String responseBodyString = "";
                if (bodyObj != null) {
                    responseBodyString = bodyObj.toString();
                }
                
                // Only 400, 401, 403, 404 and 500 are translated. Any other code, for example 201
                // or 409, is sent as 200 OK, while the original number still appears in the log
                // line.
                NanoHTTPD.Response.Status status = Response.Status.OK;
                if (statusCode == 404) status = Response.Status.NOT_FOUND;
                else if (statusCode == 500) status = Response.Status.INTERNAL_ERROR;
                else if (statusCode == 400) status = Response.Status.BAD_REQUEST;
                else if (statusCode == 401) status = Response.Status.UNAUTHORIZED;
                else if (statusCode == 403) status = Response.Status.FORBIDDEN;
                
                Response response = newFixedLengthResponse(status, "application/json", responseBodyString);
                response.addHeader("Access-Control-Allow-Origin", "*"); 
                
                // License calls log the whole response body, while all other calls log only its
                // length and the client address.
                if (uri.contains("license")) {
                    logApi("LICENSE API Res: " + statusCode + " Body: " + responseBodyString);
                } else {
                    logApi("API Response: " + statusCode + " Size: " + responseBodyString.length() + " To: " + remoteAddr);
                }

                return response;

            } catch (Exception e) {
                // Failures in reading the body, parsing the JSON or inside handleFetch all end
                // here as a plain-text 500.
                e.printStackTrace();
                logAccess("API Error: " + e.getMessage());
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Server Error: " + e.getMessage());
            }
        }

        // 4. MANEJO DE ARCHIVOS ESTÁTICOS (Assets)
        // --------------------------------------
        if (uri.equals("/")) {
            // The bare root is mapped to index.html before the asset lookup.
            uri = "/index.html";
        }

        // Anything after "?" is dropped, so the asset name and the extension checks see only the
        // path.
        String cleanUri = uri;
        if (cleanUri.contains("?")) {
            cleanUri = cleanUri.substring(0, cleanUri.indexOf("?"));
        }

        try {
            // Assets live under www, so "/css/app.css" opens "www/css/app.css". AssetManager.open
            // throws an IOException for a missing asset, which is caught below and answered with a
            // 404.
            String assetPath = "www" + cleanUri;
            AssetManager assets = context.getAssets();
            InputStream open = assets.open(assetPath);
            
            // Extensions not listed, .html among them, keep the text/html default.
            String mimeType = "text/html";
            if (cleanUri.endsWith(".css")) mimeType = "text/css";
            else if (cleanUri.endsWith(".js")) mimeType = "application/javascript";
            else if (cleanUri.endsWith(".png")) mimeType = "image/png";
            else if (uri.endsWith(".jpg")) mimeType = "image/jpeg";
            else if (uri.endsWith(".json")) mimeType = "application/json";
            else if (uri.endsWith(".woff")) mimeType = "font/woff";
            else if (uri.endsWith(".ttf")) mimeType = "font/ttf";
            else if (uri.endsWith(".svg")) mimeType = "image/svg+xml";

            // The asset is sent chunked, without a Content-Length header.
            Response response = newChunkedResponse(Response.Status.OK, mimeType, open);
            response.addHeader("Access-Control-Allow-Origin", "*"); 
            
            // ESTRATEGIA DE CACHÉ:
            // CSS, JS, imágenes y fuentes: 1 hora
            // Resto: No Cacheable
            if (cleanUri.endsWith(".css") || cleanUri.endsWith(".js") || cleanUri.endsWith(".png") || cleanUri.endsWith(".jpg") || cleanUri.endsWith(".woff") || cleanUri.endsWith(".ttf") || cleanUri.endsWith(".svg")) {
                // .json and .html do not appear in the list above, so they receive the no-store
                // headers of the else branch.
                response.addHeader("Cache-Control", "public, max-age=3600");
            } else {
                response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                response.addHeader("Pragma", "no-cache");
                response.addHeader("Expires", "0");
            }
            return response;

        } catch (IOException e) {
            logAccess("404 Not Found: " + uri);
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found");
        }
    }

    /**
     * The match is a case-insensitive suffix test, so "Admin.HTML" matches and so does any name
     * ending in one of these strings, such as "superadmin.html".
     */
    private boolean isAdministrativePage(String fileName) {
        fileName = fileName.toLowerCase();
        return fileName.endsWith("management.html") ||
               fileName.endsWith("admin.html") ||
               fileName.endsWith("overtime.html") ||
               fileName.endsWith("employees.html") ||
               fileName.endsWith("projects.html") ||
               fileName.endsWith("attendance_edit.html") ||
               fileName.endsWith("validation_config.html") ||
               fileName.endsWith("database_management.html") ||
               fileName.endsWith("network.html") ||
               fileName.endsWith("company_config.html") ||
               fileName.endsWith("remote_access_config.html") ||
               fileName.endsWith("vacation_report.html") ||
               fileName.endsWith("management_reports.html");
    }

    private boolean isPrivateIp(String ip) {
        if (ip == null) return false;
        // The mapped prefix is stripped again so that callers which pass the raw session address
        // get the same answer.
        if (ip.startsWith("::ffff:")) ip = ip.substring(7);
        if (ip.startsWith("192.168.")) return true;
        if (ip.startsWith("10.")) return true;
        if (ip.equals("127.0.0.1")) return true;
        if (ip.startsWith("172.")) {
            try {
                String[] parts = ip.split("\\.");
                int second = Integer.parseInt(parts[1]);
                if (second >= 16 && second <= 31) return true;
            } catch (Exception e) {}
        }
        return false;
    }
}
