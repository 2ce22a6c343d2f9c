package com.selnelia.clock;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.JavascriptInterface;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

public class WebAppInterface {

    private static volatile String cachedInstallationId;
    private Context context;
    private DatabaseHelper dbHelper;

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
                    return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"} Stack: " + Log.getStackTraceString(e));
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
                return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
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
                    return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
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
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("status", 1);

                // Check if it's a single record or bulk
                if (json.has("ids")) {
                    org.json.JSONArray ids = json.getJSONArray("ids");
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
                return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
            }
    }

    private String handleDenyVacation(JSONObject json) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Check if it's a single record or bulk
                if (json.has("ids")) {
                    org.json.JSONArray ids = json.getJSONArray("ids");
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
                return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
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
            String currentID = java.util.UUID.randomUUID().toString();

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

                    boolean result = context.deleteDatabase("database.sqlite");

                    // Force delete WAL and SHM files if they exist
                    java.io.File db = context.getDatabasePath("database.sqlite");
                    java.io.File wal = new java.io.File(db.getPath() + "-wal");
                    java.io.File shm = new java.io.File(db.getPath() + "-shm");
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
                    return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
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
                    return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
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
                    return jsonResponse(400, "{\"error\": \"" + e.getMessage() + "\"}");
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
                    return jsonResponse(400, "{\"error\": \"" + e.getMessage() + "\"}");
            }
    }

    public File getDatabaseFile() {
            try {
                    // Force WAL Checkpoint to flush data to main DB file
                    android.database.sqlite.SQLiteDatabase db = dbHelper.getReadableDatabase();
                    android.database.Cursor c = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
                    if (c.moveToFirst()) {
                            c.close();
                    }
            } catch (Exception e) {
                    e.printStackTrace();
            }
            return context.getDatabasePath("database.sqlite");
    }

}
