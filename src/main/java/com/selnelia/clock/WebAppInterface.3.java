package com.selnelia.clock;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    private Context context;
    private DatabaseHelper dbHelper;

    private String handleGetLogs() {
        try {
            File logFile = new File(context.getFilesDir(), "selnelia_debug_log.txt");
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

            JSONObject res = new JSONObject();
            res.put("logs", sb.toString());
            return jsonResponse(200, res.toString());
        } catch (Exception e) {
            return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
        }
    }

    @JavascriptInterface
    public String readFile(String filename) {
        StringBuilder sb = new StringBuilder();
        try {
            // Files are read from assets/www/
            if (!isInsideAssetFolder(filename)) {
                return null;
            }
            InputStream is = context.getAssets().open("www/" + filename);
            BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
            String line;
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

    public void clearLog() {
        try {
            File logFile = new File(context.getFilesDir(), "selnelia_debug_log.txt");
            if (logFile.exists())
                logFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void logToFile(String message) {
        try {
            File logFile = new File(context.getFilesDir(), "selnelia_debug_log.txt");

            // Limit log file to 2MB
            if (logFile.exists() && logFile.length() > 2 * 1024 * 1024) {
                logFile.delete();
                android.util.Log.d("SELNELIA_DEBUG", "Log reached 2MB limit and was cleared.");
            }

            java.io.FileWriter fw = new java.io.FileWriter(logFile, true);
            fw.write(getIsoDate() + " | " + message + "\n");
            fw.close();
            android.util.Log.d("SELNELIA_DEBUG", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void reportProblem(String subject, String body, String chooserTitle) {
        try {
            File sourceFile = new File(context.getFilesDir(), "selnelia_debug_log.txt");
            if (!sourceFile.exists()) {
                logToFile("REPORT: Log file not found for reporting.");
                return;
            }

            File cacheDir = new File(context.getCacheDir(), "logs");
            cacheDir.mkdirs();
            File tempFile = new File(cacheDir, "selnelia_debug_log.txt");

            // Copy the log into the cache directory shared through the FileProvider
            java.io.InputStream in = new java.io.FileInputStream(sourceFile);
            java.io.OutputStream out = new java.io.FileOutputStream(tempFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
            in.close();
            out.close();

            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    context, "com.selnelia.clock.fileprovider", tempFile);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(intent, chooserTitle);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            logToFile("REPORT ERROR: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String getClipboardText() {
        final String[] text = { "" };
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);

        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            try {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                        .getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    android.content.ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    if (item != null && item.getText() != null) {
                        text[0] = item.getText().toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            latch.countDown();
        });

        try {
            // Wait up to 2 seconds for the UI thread
            latch.await(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return text[0];
    }

    private String openEmail(String to, String bcc, String subject, String body) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(android.net.Uri.parse("mailto:"));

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

            return jsonResponse(200, "{\"success\":true}");
        } catch (Exception e) {
            return jsonResponse(500, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    @JavascriptInterface
    public void openExternalUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            logToFile("Error opening external URL: " + e.getMessage());
        }
    }

    private String handleCreateEmployee(JSONObject body) throws JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", body.getString("name"));
        values.put("dni", body.optString("dni", ""));
        values.put("nss", body.optString("nss", ""));
        values.put("email", body.optString("email", ""));
        values.put("password", body.optString("password", ""));
        values.put("workHours", body.optString("workHours", ""));
        values.put("vacationDays", body.optInt("vacationDays", 30));
        values.put("photo", body.optString("photo", ""));
        values.put("username", body.optString("username", ""));
        values.put("role", body.optInt("role", 0));
        values.put("teletrabajo", body.optInt("teletrabajo", 0));

        try {
            long id = db.insertOrThrow("employees", null, values);
            return jsonResponse(200, "{\"success\": true, \"id\": " + id + "}");
        } catch (Exception e) {
            logToFile("CREATE EMPLOYEE ERROR: " + e.getMessage());
            return jsonResponse(400, "{\"error\": \"Error al crear empleado: " + e.getMessage() + "\"}");
        }
    }

    private String handleUpdateEmployee(JSONObject body) throws JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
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
        if (body.has("password"))
            values.put("password", body.optString("password", ""));
        if (body.has("workHours"))
            values.put("workHours", body.optString("workHours", ""));
        if (body.has("vacationDays"))
            values.put("vacationDays", body.optInt("vacationDays"));
        if (body.has("photo"))
            values.put("photo", body.optString("photo", ""));
        if (body.has("username"))
            values.put("username", body.optString("username", ""));
        if (body.has("role"))
            values.put("role", body.optInt("role"));
        if (body.has("active"))
            values.put("active", body.optInt("active", 1));
        if (body.has("teletrabajo"))
            values.put("teletrabajo", body.optInt("teletrabajo", 0));

        if (body.has("compensation") && body.has("month")) {
            String compDelta = body.getString("compensation");
            String month = body.getString("month");

            String currentCompStr = "";
            android.database.Cursor compCursor = db.rawQuery(
                    "SELECT compensation FROM employees WHERE id = ?",
                    new String[] { String.valueOf(id) });
            if (compCursor.moveToFirst()) {
                currentCompStr = compCursor.getString(0);
            }
            compCursor.close();

            org.json.JSONObject compObj = new org.json.JSONObject();
            if (currentCompStr != null && currentCompStr.startsWith("{")) {
                try {
                    compObj = new org.json.JSONObject(currentCompStr);
                } catch (Exception e) {
                }
            } else if (currentCompStr != null && !currentCompStr.isEmpty()) {
                // Non-JSON values are dropped
            }

            compObj.put(month, compDelta);
            values.put("compensation", compObj.toString());
        }

        if (newName != null) {
            Cursor oldNameCursor = db.rawQuery(
                    "SELECT name FROM employees WHERE id=?",
                    new String[] { String.valueOf(id) });
            if (oldNameCursor.moveToFirst()) {
                oldName = oldNameCursor.getString(0);
            }
            oldNameCursor.close();
        }

        int rows = db.update("employees", values, "id = ?",
                new String[] { String.valueOf(id) });

        if (rows > 0) {
            try {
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
            return jsonResponse(200, "{\"success\": true}");
        }
        return jsonResponse(404, "{\"error\": \"Employee not found\"}");
    }

    private String handleDeleteEmployee(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows = db.delete("employees", "id = ?", new String[] { id });
        if (rows > 0)
            return jsonResponse(200, "{\"success\": true}");
        return jsonResponse(404, "{\"error\": \"Employee not found\"}");
    }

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
            android.database.sqlite.SQLiteDatabase readDb = dbHelper.getReadableDatabase();
            android.database.Cursor cursor = readDb.rawQuery(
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
            android.database.sqlite.SQLiteDatabase readDb = dbHelper.getReadableDatabase();
            android.database.Cursor cursor = readDb.rawQuery(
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

}
