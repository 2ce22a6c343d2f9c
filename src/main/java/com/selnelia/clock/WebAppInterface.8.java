package com.selnelia.clock;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    private Context context;
    private WebView webView;
    private DatabaseHelper dbHelper;
    private static final Map<String, JSONObject> activeSessions;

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
        } catch (Exception e) { return jsonResponse(400, "{\"error\": \"" + e.getMessage() + "\"}"); }
    }

    private String handleUpdateKanbanColumn(JSONObject json) {
        try {
            int id = json.getInt("id");
            String title = json.getString("title");
            int wip = json.optInt("wipLimit", 0);
            int order = json.optInt("orderIndex", 0);
            
            if (dbHelper.updateKanbanColumn(id, title, wip, order)) return jsonResponse(200, "{\"success\": true}");
            return jsonResponse(500, "{\"error\": \"Failed to update column\"}");
        } catch (Exception e) { return jsonResponse(400, "{\"error\": \"" + e.getMessage() + "\"}"); }
    }

    private String handleDeleteKanbanColumn(String url) {
        try {
            Uri uri = Uri.parse(url);
            String idStr = uri.getQueryParameter("id");
            if (idStr == null) return jsonResponse(400, "{\"error\": \"id required\"}");
            int id = Integer.parseInt(idStr);
            dbHelper.getKanbanColumns(-1);
            
            // Protección: No borrar columnas de sistema
            android.database.sqlite.SQLiteDatabase db = dbHelper.getReadableDatabase();
            android.database.Cursor c = db.rawQuery("SELECT is_fixed FROM sys_kanban_columns WHERE id=?", new String[]{idStr});
            if (c.moveToFirst() && c.getInt(0) == 1) {
                c.close();
                return jsonResponse(403, "{\"error\": \"No se puede eliminar una columna del sistema\"}");
            }
            c.close();

            if (dbHelper.deleteKanbanColumn(id)) return jsonResponse(200, "{\"success\": true}");
            return jsonResponse(500, "{\"error\": \"Failed to delete column\"}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}"); }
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
            return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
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
            return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
        }
    }

    private String handleApproveSickLeave(JSONObject json) {
        try {
            int id = json.getInt("id");
            if (dbHelper.updateSickLeaveStatus(id, 1)) return jsonResponse(200, "{\"success\": true}");
            return jsonResponse(500, "{\"error\": \"Update Failed\"}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}"); }
    }

    private String handleDenySickLeave(JSONObject json) {
        try {
            int id = json.getInt("id");
            if (dbHelper.deleteSickLeave(id)) return jsonResponse(200, "{\"success\": true}");
            return jsonResponse(400, "{\"error\": \"Delete Failed\"}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}"); }
    }

    private String handleUpdateSickLeave(JSONObject json) {
        try {
            int id = json.getInt("id");
            String start = json.getString("start_date");
            String end = json.isNull("end_date") ? null : json.optString("end_date", null);
            
            if (dbHelper.updateSickLeave(id, start, end)) return jsonResponse(200, "{\"success\": true}");
            return jsonResponse(500, "{\"error\": \"Update Failed\"}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}"); }
    }

    private String handleDeleteSickLeave(String query) {
        String idStr = getQueryParam(query, "id");
        if (idStr == null) return jsonResponse(400, "{\"error\": \"id required\"}");
        
        try {
            int id = Integer.parseInt(idStr);
            if (dbHelper.deleteSickLeave(id)) return jsonResponse(200, "{\"success\": true}");
            return jsonResponse(500, "{\"error\": \"Failed\"}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}"); }
    }

    private String handleIsOnSickLeave(String query) {
        String idStr = getQueryParam(query, "employeeId");
        String date = getQueryParam(query, "date");
        
        if (idStr == null || date == null) return jsonResponse(400, "{\"error\": \"Missing params\"}");
        
        try {
            int id = Integer.parseInt(idStr);
            boolean active = dbHelper.isEmployeeOnSickLeave(id, date);
            return jsonResponse(200, "{\"onSickLeave\": " + active + "}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}"); }
    }

    private String handleIsOnVacation(String query) {
        String idStr = getQueryParam(query, "employeeId");
        String date = getQueryParam(query, "date");

        if (idStr == null || date == null) return jsonResponse(400, "{\"error\": \"Missing params\"}");

        try {
            int id = Integer.parseInt(idStr);
            boolean active = dbHelper.isEmployeeOnVacation(id, date);
            return jsonResponse(200, "{\"onVacation\": " + active + "}");
        } catch (Exception e) { return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}"); }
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
            return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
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
                if (!password.equals(dbPass)) {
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
        Cursor c = db.rawQuery("SELECT id, name, dni, email, workHours, vacationDays, photo, username, role, teletrabajo FROM employees WHERE username = ? AND password = ?", 
                               new String[]{username, password});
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
                emp.put("password", password);
                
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
            java.net.URL url = new java.net.URL(targetUrl);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            try (java.io.OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonBody.getBytes("utf-8");
                os.write(input, 0, input.length);
            }

            int code = conn.getResponseCode();
            java.io.InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String response = "";
            if (is != null) {
                java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
                response = s.hasNext() ? s.next() : "";
                is.close();
            }
            conn.disconnect();
            logToFile("PROXY PORTAL RESULT: Code=" + code + " Body=" + response);
            return jsonResponse(code, response);
        } catch (Exception e) {
            logToFile("PROXY PORTAL ERROR: " + e.getMessage());
            return jsonResponse(500, "{\"success\": false, \"error\": \"" + e.getMessage() + "\"}");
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
                        pdfUri = androidx.core.content.FileProvider.getUriForFile(context, "com.selnelia.clock.fileprovider", pdfFile);
                    }
                }
            } else if ("content".equals(pdfUri.getScheme())) {
                logToFile("OPENING: Direct open attempt for: " + pdfUri.toString());
                
                // Log the number of persisted URI permissions
                android.content.ContentResolver resolver = context.getContentResolver();
                java.util.List<android.content.UriPermission> perms = resolver.getPersistedUriPermissions();
                logToFile("OPENING: System Persisted Count=" + perms.size());

                try {
                    // Tree URIs: rebuild the tree document URI and log its access state
                    java.util.List<String> segments = pdfUri.getPathSegments();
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
                        
                        Uri treeUri = android.provider.DocumentsContract.buildTreeDocumentUri(authority, treeIdBuilder.toString());
                        androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, treeUri);
                        if (df != null) {
                            logToFile("OPENING: Tree check (" + treeIdBuilder + "): exists=" + df.exists() + ", canR=" + df.canRead());
                        }

                        // Warm-up: open a stream on the document once
                        try (java.io.InputStream stream = resolver.openInputStream(pdfUri)) {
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
            intent.setClipData(android.content.ClipData.newRawUri("", pdfUri));
            
            try {
                // Check readability before handing the URI over
                androidx.documentfile.provider.DocumentFile docFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, pdfUri);
                if (docFile != null && !docFile.canRead()) {
                    logToFile("OPENING: Proactive check failed for " + pdfUri + ". Forcing cache fallback.");
                    throw new java.io.IOException("No access to document");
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
                        Uri fileUri = androidx.core.content.FileProvider.getUriForFile(context, "com.selnelia.clock.fileprovider", cacheFile);
                        intent.setDataAndType(fileUri, "application/pdf");
                        intent.setClipData(android.content.ClipData.newRawUri(null, fileUri));
                        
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

}
