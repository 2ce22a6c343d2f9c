package com.selnelia.clock;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class WebAppInterface {
    private Context context;
    private DatabaseHelper dbHelper;

    private String printHtml(String htmlContent) {
        // The WebView is created and used on the main looper. @JavascriptInterface calls arrive on
        // a background thread. The response below is returned before the page even loads, so
        // failures inside this block reach only the log.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView webView = new WebView(context);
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
                pdfBytes = android.util.Base64.decode(base64Pdf, android.util.Base64.DEFAULT);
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
            fos.write(pdfBytes);
            fos.close();

            // Get URI through FileProvider
            android.net.Uri pdfUri = androidx.core.content.FileProvider.getUriForFile(
                    context,
                    "com.selnelia.clock.fileprovider",
                    file
            );

            // Create email intent
            android.content.Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
            // The FileProvider authority string below must match the provider declared for this
            // app, or getUriForFile throws.
            emailIntent.setType("application/pdf");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, pdfUri);
            // Without this grant, the receiving mail app cannot open the content URI passed in
            // EXTRA_STREAM.
            emailIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            android.content.Intent chooser = android.content.Intent.createChooser(emailIntent, "Enviar correo...");
            // NEW_TASK is needed because context is not guaranteed to be an Activity.
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);

            return jsonResponse(200, "{\"success\": true, \"mode\": \"intent\"}");
        } catch (Exception e) {
            e.printStackTrace();
            return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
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
            return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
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

        // "tls" upgrades a plain connection with STARTTLS. "ssl" wraps the socket in TLS from the
        // start. Any other value sets neither, and the session proceeds unencrypted.
        if ("tls".equalsIgnoreCase(enc)) {
            props.put("mail.smtp.starttls.enable", "true");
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
                bytes = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
            } catch (OutOfMemoryError oom) {
                logToFile("OOM decoding file for download");
                return jsonResponse(500, "{\"error\": \"Memoria insuficiente para procesar el archivo\"}");
            }
            
            // On Android 10 and later, the file goes through MediaStore with RELATIVE_PATH, which
            // does not exist on older versions. Older versions write straight into the public
            // directory, which needs external-storage write permission.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentValues values = new android.content.ContentValues();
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
                    return jsonResponse(200, "{\"success\": true, \"path\": \"Descargas/" + fileName + "\"}");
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
            return jsonResponse(500, "{\"error\": \"Download failed: " + e.getMessage() + "\"}");
        }
    }

    private static boolean isInsideDir(File dir, File file) throws java.io.IOException {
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
            byte[] bytes = android.util.Base64.decode(base64Image, android.util.Base64.DEFAULT);
            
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

            android.net.Uri imageUri = androidx.core.content.FileProvider.getUriForFile(
                    context,
                    "com.selnelia.clock.fileprovider",
                    file
            );

            android.content.Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("image/png");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
            emailIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            android.content.Intent chooser = android.content.Intent.createChooser(emailIntent, "Enviar Imagen...");
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);

            return jsonResponse(200, "{\"success\": true, \"mode\": \"intent\"}");
        } catch (Exception e) {
            e.printStackTrace();
            return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
        }
    }

    private String downloadBase64Image(String base64Image, String fileName) {
        logToFile("DEBUG: downloadBase64Image called for: " + fileName);
        try {
            if (base64Image == null || base64Image.isEmpty()) {
                logToFile("DEBUG: base64 string is empty!");
                return jsonResponse(400, "{\"error\": \"Empty image data\"}");
            }

            byte[] bytes = android.util.Base64.decode(base64Image, android.util.Base64.DEFAULT);
            logToFile("DEBUG: decoded bytes length: " + bytes.length);
            
            // The version split is the same as in downloadBase64File. The target is Pictures
            // instead of Downloads, and the MIME type is fixed to PNG.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentValues values = new android.content.ContentValues();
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
            return jsonResponse(500, "{\"error\": \"Download failed: " + e.getMessage() + "\"}");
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
            byte[] bytes = android.util.Base64.decode(base64Image, android.util.Base64.DEFAULT);
            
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
            return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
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
            return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
        }
    }

}
