package com.selnelia.clock;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.json.JSONObject;

public class WebAppInterface {
    private Context context;
    private DatabaseHelper dbHelper;

    private CountDownLatch automationLatch;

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
            final java.security.cert.Certificate[] certChain = chain;
            
            final java.util.List<java.security.cert.Certificate> certList = new java.util.ArrayList<>();
            for (java.security.cert.Certificate cert : chain) certList.add(cert);

            PDDocument document = PDDocument.load(pdfBytes);
            PDSignature pdSignature = new PDSignature();
            pdSignature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            pdSignature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            pdSignature.setName(pdSignature.getName());
            pdSignature.setSignDate(Calendar.getInstance());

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

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            document.saveIncremental(baos);
            document.close();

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
        }

        java.io.InputStream is = context.getContentResolver().openInputStream(uri);
        if (is == null) {
            logToFile("CACHE COPY ERROR: InputStream is null for " + uri.toString());
            DocumentFile df = DocumentFile.fromSingleUri(context, uri);
            logToFile("CACHE COPY DIAGNOSIS: exists=" + (df != null && df.exists()) + ", canRead=" + (df != null && df.canRead()));
            return null;
        }
        
        File cacheDir = new File(context.getCacheDir(), "reports");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        
        File cacheFile = new File(cacheDir, fileName);
        
        java.io.FileOutputStream fos = new java.io.FileOutputStream(cacheFile);
        byte[] buffer = new byte[16384];
        int read;
        long total = 0;
        while ((read = is.read(buffer)) != -1) {
            fos.write(buffer, 0, read);
            total += read;
        }
        fos.flush();
        fos.close();
        is.close();
        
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
            lastRun.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date()));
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
            java.net.URL url = new java.net.URL(urlStr);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Cache-Control", "no-cache");
            
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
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
