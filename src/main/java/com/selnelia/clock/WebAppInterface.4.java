package com.selnelia.clock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    private Context context;
    private DatabaseHelper dbHelper;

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
            return jsonResponse(500, "{\"error\": \"Error al actualizar registo: " + e.getMessage() + "\"}");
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
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.add(java.util.Calendar.YEAR, -years);
            
            // The cutoff uses the same fixed-width UTC format as getIsoDate. That keeps the string
            // comparison below chronological only while stored startTime values share this format.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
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
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return sdf.format(new java.util.Date());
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
            return "{\"status\": 500, \"error\": \"" + e.getMessage() + "\"}";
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
        java.util.List<String> args = new java.util.ArrayList<>();
        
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
}
