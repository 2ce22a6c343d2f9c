package com.selnelia.clock;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import androidx.documentfile.provider.DocumentFile;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    // Sessions: Map Token -> session JSON {"id": 1, "role": 1, ...}
    private static final Map<String, JSONObject> activeSessions;
    private Context context;
    private DatabaseHelper dbHelper;

    private String handleFetchInternal(String urlStr, String optionsStr) throws JSONException {
        logToFile("API FETCH: " + urlStr);
        try {
            JSONObject options = new JSONObject(optionsStr);
            String method = options.optString("method", "GET").toUpperCase();
            String clientType = options.optString("clientType", "local");
            String body = options.optString("body", "{}");

            logToFile("API METHOD: " + method + " | BODY Sample: " + (body.length() > 300 ? body.substring(0, 300) + "..." : body));

            JSONObject bodyJson = new JSONObject(body);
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

            String path = urlStr != null ? urlStr.split("\\?")[0] : "";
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
                            full.put("sessionToken", sessionToken);
                            // Sync back to in-memory for role access
                            activeSessions.put(sessionToken, full);
                            return jsonResponse(200, full.toString());
                        }
                    }
                    return jsonResponse(200, session.toString());
                }
                return jsonResponse(401, "{\"error\": \"Session expired or invalid\"}");
            }

            if (isAdministrativePath(path)) {
                if (session == null) {
                    return jsonResponse(401, "{\"error\": \"AUTH_REQUIRED\"}");
                }

                int role = session.optInt("role", 0);
                int sid = session.optInt("id", -1);
                boolean isOwnVacation = false;

                // Check if it's own vacation access (query param first, body as fallback)
                if (path.endsWith("/api/vacations") || path.endsWith("/api/vacation-types")
                        || path.endsWith("/api/sick-leaves")) {
                    String qId = getQueryParam(urlStr, "employeeId");
                    if (qId == null) {
                        qId = String.valueOf(bodyJson.optInt("employeeId", -1));
                    }
                    if (qId.equals(String.valueOf(sid))) {
                        isOwnVacation = true;
                    }
                }

                // If not own vacation, must be Admin or Employee (Role 1)
                if (role < 1 && !isOwnVacation) {
                    // FALLBACK: Check if user is a Project Manager even with Employee role (Role 0)
                    if (!dbHelper.isProjectManager(sid)) {
                        return jsonResponse(403, "{\"error\": \"FORBIDDEN\"}");
                    }
                }
            }
            // --- ANY METHOD ---
            if (path.endsWith("/api/employee-groups")) {
                return handleGetAllEmployeeGroups();
            }
            if (path.endsWith("/api/proxy-check-update")) {
                String targetUrl = "https://vendor.example/app/version.json";
                logToFile("PROXY CHECK UPDATE: " + targetUrl);
                return jsonResponse(200, fetchExternalUrl(targetUrl));
            }
            // --- GET ---
            if (method.equals("GET")) {
                if (path.endsWith("/api/employees")) {
                    int role = (session != null) ? session.optInt("role", 0) : 0;
                    return jsonResponse(200, dbHelper.getAllEmployees(role));
                }
                if (path.endsWith("/api/pause-reasons")) {
                    String reasons = dbHelper.getPauseReasons();
                    return jsonResponse(200, reasons);
                }
                if (path.endsWith("/api/history")) {
                    return jsonResponse(200, getHistory());
                }
                if (path.endsWith("/api/tasks/employee")) {
                    return handleGetEmployeeTasksRange(urlStr);
                }
                if (path.endsWith("/api/settings")) {
                    String json = dbHelper.getSettingsJson();
                    // Inject qrSecret if missing
                    try {
                        JSONObject json_obj = new JSONObject(json);
                        if (!json_obj.has("qrSecret")) {
                            String newSecret = UUID.randomUUID().toString().substring(0, 16);
                            json_obj.put("qrSecret", newSecret);
                            dbHelper.saveSettingsJson(json_obj.toString());
                            json = json_obj.toString();
                        }
                        // Inject setupCompleted flag
                        JSONObject res_obj = new JSONObject(json);
                        res_obj.put("setupCompleted",
                                res_obj.has("adminPassword") && !res_obj.getString("adminPassword").isEmpty());
                        json = res_obj.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return jsonResponse(200, json);
                }
                if (path.endsWith("/api/employees/public")) {
                    return jsonResponse(200, dbHelper.getPublicEmployees());
                }
                if (path.endsWith("/api/sick-leaves/public")) {
                    return handleGetSickLeaves(urlStr);
                }
                if (path.endsWith("/api/vacations/public")) {
                    return handleGetVacations(urlStr);
                }
                if (path.endsWith("/api/attendance/history/public")) {
                    return jsonResponse(200, getHistory());
                }
                if (path.endsWith("/api/settings/public")) {
                    // Return a subset of settings
                    String fullJson = dbHelper.getSettingsJson();
                    try {
                        JSONObject fullObj = new JSONObject(fullJson);
                        // Ensure qrSecret exists
                        if (!fullObj.has("qrSecret")) {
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
                        return jsonResponse(500, "{\"error\": \"Error building public settings\"}");
                    }
                }
                if (path.endsWith("/api/license")) {
                    return handleGetLicenseInfo();
                }
                if (path.endsWith("/api/ping")) {
                    return jsonResponse(200, "{\"status\": \"pong\", \"time\": " + System.currentTimeMillis() + "}");
                }
                if (path.endsWith("/api/sync-check")) {
                    long lastUpdate = dbHelper.getLastSyncUpdateTime();
                    return jsonResponse(200, "{\"lastUpdate\": " + lastUpdate + "}");
                }
                if (path.endsWith("/api/network-info")) {
                    return handleGetNetworkInfo();
                }
                if (path.endsWith("/api/ui-permissions")) {
                    String clientType2 = clientType;
                    return handleGetUiPermissions(clientType2);
                }
                if (path.endsWith("/api/vacations"))
                    return handleGetVacations(urlStr);
                if (path.endsWith("/api/vacation-types"))
                    return handleGetVacationTypes(urlStr);
                if (path.endsWith("/api/vacation-report"))
                    return handleGetVacationReport(urlStr);
                if (path.endsWith("/api/logs"))
                    return handleGetLogs();
                if (path.endsWith("/api/projects"))
                    return handleGetProjects(sessionToken);
                if (path.endsWith("/api/project-employees"))
                    return handleGetProjectEmployees(urlStr);
                if (path.endsWith("/api/project-days"))
                    return handleGetProjectDays(urlStr);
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

                if (path.endsWith("/api/validation-history")) {
                    return jsonResponse(200, dbHelper.getValidatedReportsHistory());
                }
                if (path.endsWith("/api/system-activity")) {
                    String category = getQueryParam(urlStr, "category");
                    String limitStr = getQueryParam(urlStr, "limit");
                    int limit = limitStr != null ? Integer.parseInt(limitStr) : 50;
                    return jsonResponse(200, dbHelper.getSystemActivity(category, limit));
                }
                if (path.endsWith("/api/database/stats")) {
                    return jsonResponse(200, dbHelper.getDatabaseStats().toString());
                }
            }

            // --- POST ---
            if (method.equals("POST")) {
                if (path.endsWith("/api/open-email")) {
                    String to = bodyJson.optString("to", "");
                    String bcc = bodyJson.optString("bcc", "");
                    String sub = bodyJson.optString("subject", "");
                    String b = bodyJson.optString("body", "");
                    return openEmail(to, bcc, sub, b);
                }
                if (path.endsWith("/api/get-clipboard"))
                    return getClipboard();
                if (path.endsWith("/api/employee/login")) {
                    String loginResult = handleEmployeeLogin(bodyJson);
                    // Persist the session created by a successful login
                    try {
                        JSONObject loginRes = new JSONObject(loginResult);
                        if (loginRes.optInt("status") == 200) {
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
                if (path.endsWith("/clock-in"))
                    return handleClockIn(bodyJson);
                if (path.endsWith("/clock-out"))
                    return handleClockOut(bodyJson);
                if (path.endsWith("/pause"))
                    return handlePause(bodyJson);
                if (path.endsWith("/api/license"))
                    return handleActivateLicense(bodyJson.optString("licenseKey", ""));
                if (path.endsWith("/api/print-html"))
                    return printHtml(bodyJson.optString("html", ""));
                if (path.endsWith("/api/test-email"))
                    return handleTestEmail(bodyJson);
                if (path.endsWith("/api/download-pdf"))
                    return downloadBase64Pdf(bodyJson.optString("pdfBase64", ""),
                            bodyJson.optString("filename", "document.pdf"));
                if (path.endsWith("/api/download-file"))
                    return downloadBase64File(bodyJson.optString("base64", ""),
                            bodyJson.optString("filename", "file"),
                            bodyJson.optString("mimeType", "application/octet-stream"));
                if (path.endsWith("/api/email-image")) {
                    return emailBase64Image(bodyJson.optString("imgBase64", ""),
                            bodyJson.optString("filename", "image.png"),
                            bodyJson.optString("to", ""),
                            bodyJson.optString("subject", ""),
                            bodyJson.optString("body", ""),
                            bodyJson.optBoolean("useIntent", false));
                }
                if (path.endsWith("/api/download-image"))
                    return downloadBase64Image(bodyJson.optString("imgBase64", ""),
                            bodyJson.optString("filename", "image.png"));
                if (path.endsWith("/api/vacations"))
                    return handleAddVacation(bodyJson);
                if (path.endsWith("/api/vacations/approve"))
                    return handleApproveVacation(bodyJson);
                if (path.endsWith("/api/vacations/deny"))
                    return handleDenyVacation(bodyJson);
                if (path.endsWith("/api/sick-leaves/approve"))
                    return handleApproveSickLeave(bodyJson);
                if (path.endsWith("/api/sick-leaves/deny"))
                    return handleDenySickLeave(bodyJson);
                if (path.endsWith("/api/vacation-types"))
                    return handleSaveVacationType(bodyJson);
                if (path.endsWith("/api/start-task"))
                    return handleStartTask(bodyJson);
                if (path.endsWith("/api/database/vacuum")) {
                    boolean ok = dbHelper.vacuumDatabase();
                    return jsonResponse(ok ? 200 : 500, "{\"success\": " + ok + "}");
                }
                if (path.endsWith("/api/database/prune")) {
                    int deleted = dbHelper.pruneSystemActivity(3);
                    return jsonResponse(deleted >= 0 ? 200 : 500, "{\"success\": " + (deleted >= 0) + ", \"deleted\": " + deleted + "}");
                }
                if (path.endsWith("/api/task-comments"))
                    return handleAddTaskComment(bodyJson);
                if (path.endsWith("/api/kanban-columns"))
                    return handleAddKanbanColumn(bodyJson);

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
                        settings.put("adminPassword", npass);
                        // Also save language choice if provided
                        String lang = bodyJson.optString("defaultLanguage", "");
                        if (!lang.isEmpty()) {
                            settings.put("defaultLanguage", lang);
                        }
                        dbHelper.saveSettingsJson(settings.toString());

                        // Log them in immediately
                        String token = UUID.randomUUID().toString();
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

                    if (storedPass.isEmpty())
                        return jsonResponse(401, "{\"success\": false, \"error\": \"Administrador no configurado\"}");

                    boolean passOk = storedPass.equals(pass);
                    boolean userOk = true;
                    if (storedUser != null && !storedUser.isEmpty()) {
                        userOk = storedUser.equals(user);
                    }

                    if (passOk && userOk) {
                        // Generate Session for Admin
                        String token = UUID.randomUUID().toString();
                        try {
                            JSONObject adminSess = new JSONObject();
                            adminSess.put("id", -1); // Special ID for Admin
                            adminSess.put("role", 2); // Role Admin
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

                if (path.endsWith("/api/verify-inspection")) {
                    String pass = bodyJson.optString("password", "");
                    String user = bodyJson.optString("username", ""); // not checked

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

                if (path.endsWith("/api/employees")) {
                    return handleCreateEmployee(bodyJson);
                }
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
                            performDataCleanup(bodyJson.optInt("retentionYears", 4));
                        }

                        return ok ? jsonResponse(200, "{\"success\": true}") : jsonResponse(500, "{\"error\": \"DB Error\"}");
                    } catch (Exception e) {
                        return jsonResponse(500, "{\"error\": \"Merge Error: " + e.getMessage() + "\"}");
                    }
                }
                if (path.endsWith("/api/pause-reasons")) {
                    String reason = bodyJson.optString("reason", "");
                    if (reason.isEmpty())
                        return jsonResponse(400, "{\"error\": \"Empty reason\"}");
                    if (dbHelper.addPauseReason(reason))
                        return jsonResponse(200, "{\"success\": true}");
                    return jsonResponse(500, "{\"error\": \"Failed to save\"}");
                }
                if (path.endsWith("/api/deactivate-license"))
                    return handleDeactivateLicense();
                if (path.endsWith("/api/network-settings")) {
                    // 'allowExternal' is used as 'enableLan' when neither enableLan nor enablePublic is given
                    boolean lan = bodyJson.optBoolean("enableLan", false);
                    boolean pub = bodyJson.optBoolean("enablePublic", false);
                    boolean https = bodyJson.optBoolean("enableHttps", false);

                    if (!bodyJson.has("enableLan") && !bodyJson.has("enablePublic") && bodyJson.has("allowExternal")) {
                        lan = bodyJson.getBoolean("allowExternal");
                    }

                    int port = bodyJson.optInt("port", 8080);

                    String rui = bodyJson.optString("remoteUiSettings", null);
                    String aui = bodyJson.optString("appUiSettings", null);
                    String wui = bodyJson.optString("wifiUiSettings", null);
                    String iui = bodyJson.optString("internetUiSettings", null);

                    return handleSetNetworkSettings(lan, pub, https, port, rui, aui, wui, iui);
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
                if (path.endsWith("/api/sign-pdf")) {
                    String pdf = bodyJson.optString("pdfBase64", "");
                    String cert = bodyJson.optString("certBase64", "");
                    String pass = bodyJson.optString("password", "");
                    if (pdf.isEmpty() || cert.isEmpty())
                        return jsonResponse(400, "{\"error\": \"PDF and Certificate (base64) required\"}");
                    return signPdf(pdf, cert, pass);
                }

                if (path.endsWith("/api/save-pdf")) {
                    String pdfBase64 = bodyJson.optString("pdfBase64", "");
                    String filename = bodyJson.optString("filename", "");
                    String treeUriStr = bodyJson.optString("treeUri", "");

                    if (pdfBase64.isEmpty() || filename.isEmpty() || treeUriStr.isEmpty())
                        return jsonResponse(400, "{\"error\": \"Missing parameters\"}");

                    try {
                        // Use helper to get URI from character string
                        Uri treeUri = getSafeUri(treeUriStr);

                        byte[] decoded = Base64.decode(pdfBase64, Base64.DEFAULT);
                        DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);

                        if (pickedDir != null && pickedDir.canWrite()) {
                            DocumentFile existing = pickedDir.findFile(filename);
                            if (existing != null)
                                existing.delete();

                            DocumentFile newFile = pickedDir.createFile("application/pdf", filename);
                            if (newFile != null) {
                                OutputStream out = context.getContentResolver().openOutputStream(newFile.getUri());
                                if (out != null) {
                                    out.write(decoded);
                                    out.close();
                                    return jsonResponse(200,
                                            "{\"success\": true, \"uri\": \"" + newFile.getUri().toString().replace(" ", "%20") + "\"}");
                                }
                            }
                            return jsonResponse(500, "{\"error\": \"Write failed\"}");
                        } else {
                            return jsonResponse(500, "{\"error\": \"Cannot write to destination folder\"}");
                        }
                    } catch (Exception e) {
                        return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
                    }
                }

                if (path.endsWith("/api/proxy-portal"))
                    return handleProxyPortal(bodyJson);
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
                    return id != -1 ? jsonResponse(200, "{\"success\": true, \"id\": " + id + "}")
                            : jsonResponse(500, "{\"error\": \"DB Error\"}");
                }
            }

            // --- PUT ---
            if (method.equals("PUT")) {
                if (path.endsWith("/api/employees")) {
                    return handleUpdateEmployee(bodyJson);
                }
                if (path.endsWith("/api/attendance"))
                    return handleUpdateAttendance(bodyJson);
                if (path.endsWith("/api/projects"))
                    return handleUpdateProject(bodyJson, urlStr);
                if (path.endsWith("/api/tasks"))
                    return handleUpdateTask(bodyJson, urlStr);
                if (path.endsWith("/api/kanban-columns"))
                    return handleUpdateKanbanColumn(bodyJson);
                if (path.endsWith("/api/groups"))
                    return handleUpdateWorkGroup(bodyJson);
                if (path.endsWith("/api/sick-leaves"))
                    return handleUpdateSickLeave(bodyJson);
            }

            // --- DELETE ---
            if (method.equals("DELETE")) {
                if (path.endsWith("/api/employees")) {
                    String id = getQueryParam(urlStr, "id");
                    if (id != null)
                        return handleDeleteEmployee(id);
                    return jsonResponse(400, "{\"error\": \"Missing ID\"}");
                }
                if (path.endsWith("/api/attendance")) {
                    String id = getQueryParam(urlStr, "id");
                    if (id != null)
                        return handleDeleteAttendance(id);
                    return jsonResponse(400, "{\"error\": \"Missing ID\"}");
                }
                if (path.endsWith("/api/database")) {
                    return handleDeleteDatabase();
                }
                if (path.endsWith("/api/pause-reasons")) {
                    String reason = getQueryParam(urlStr, "reason");
                    if (reason == null)
                        return jsonResponse(400, "{\"error\": \"Missing reason param\"}");
                    if (dbHelper.deletePauseReason(reason))
                        return jsonResponse(200, "{\"success\": true}");
                    return jsonResponse(500, "{\"error\": \"Failed to delete\"}");
                }
                if (path.endsWith("/api/vacations")) {
                    return handleDeleteVacation(urlStr);
                }
                if (path.endsWith("/api/vacation-types")) {
                    return handleDeleteVacationType(urlStr);
                }
                if (path.endsWith("/api/projects"))
                    return handleDeleteProject(urlStr);
                if (path.endsWith("/api/tasks")) {
                    String id = getQueryParam(urlStr, "id");
                    if (id == null)
                        return jsonResponse(400, "{\"error\": \"Missing ID\"}");
                    return handleTaskAction(Integer.parseInt(id), "DELETE");
                }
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
                if (path.endsWith("/api/validation-history")) {
                    String idStr = getQueryParam(urlStr, "id");
                    if (idStr == null) return jsonResponse(400, "{\"error\": \"Missing ID\"}");
                    int id = Integer.parseInt(idStr);
                    
                    // 1. Get report info to find file path
                    JSONObject report = dbHelper.getValidatedReportById(id);
                    if (report != null) {
                        String filePath = report.optString("filePath", "");
                        if (!filePath.isEmpty()) {
                            try {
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
                if (path.endsWith("/api/logs")) {
                    clearLog();
                    return jsonResponse(200, "{\"success\": true}");
                }
            }

            // --- LOGS (any other method) ---
            if (path.endsWith("/api/logs")) {
                return handleGetLogs();
            }

            return jsonResponse(404, "{\"error\": \"Not Found logic: " + path + " [" + method + "]\"}");
        } catch (Exception e) {
            logToFile("API INTERNAL ERROR: " + e.getMessage());
            return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
        }
    }
}
