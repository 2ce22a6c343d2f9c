package com.selnelia.clock;
import android.content.Context;
import android.net.Uri;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {

    private static final Map<String, JSONObject> activeSessions;
    private Context context;
    private DatabaseHelper dbHelper;
    private String getWifiIPAddress() {
        try {
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                int ipAddress = wm.getConnectionInfo().getIpAddress();
                if (ipAddress == 0) return "127.0.0.1";
                return String.format(java.util.Locale.getDefault(), "%d.%d.%d.%d",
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
            android.database.sqlite.SQLiteDatabase db = dbHelper.getWritableDatabase();
            android.content.ContentValues cv = new android.content.ContentValues();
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
            return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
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
                android.database.sqlite.SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Debug 1: Check visibility ignoring date
                android.database.Cursor cAll = db.rawQuery("SELECT count(*) FROM sys_tasks t LEFT JOIN sys_kanban_columns kc ON (t.project_id = kc.project_id AND t.status = kc.title) WHERE (t.assignee_id=? OR t.assignee_ids LIKE ?) AND (kc.system_key IN ('pending', 'in_progress', 'in_review') OR t.status='pending' OR t.status='in_progress')", new String[]{String.valueOf(eid), "%" + eid + "%"});
                cAll.moveToFirst();
                int allCount = cAll.getInt(0);
                cAll.close();
                
                debugInfo = "User " + eid + " has " + allCount + " active tasks (ignoring date). ";
                
                // Debug 2: Check date logic for one task if any
                if (allCount > 0) {
                    android.database.Cursor cSample = db.rawQuery("SELECT start_date, due_date FROM sys_tasks WHERE (assignee_id=? OR assignee_ids LIKE ?) LIMIT 1", new String[]{String.valueOf(eid), "%" + eid + "%"});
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
        
        android.database.sqlite.SQLiteDatabase db = dbHelper.getReadableDatabase();
        android.database.Cursor cursor = db.rawQuery("SELECT count(*) FROM sys_project_groups WHERE group_id=?", new String[]{String.valueOf(id)});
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
        
        android.database.sqlite.SQLiteDatabase db = dbHelper.getReadableDatabase();
        android.database.Cursor cursor = db.rawQuery(
            "SELECT p.id, p.name FROM sys_projects p " +
            "JOIN sys_project_groups pg ON p.id = pg.project_id " +
            "WHERE pg.group_id = ?", new String[]{g});

        org.json.JSONArray array = new org.json.JSONArray();
        try {
            while (cursor.moveToNext()) {
                org.json.JSONObject obj = new org.json.JSONObject();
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
            return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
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
            return jsonResponse(400, "{\"error\": \"" + e.getMessage() + "\"}");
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
            return jsonResponse(500, "{\"error\": \"" + e.getMessage() + "\"}");
        }
    }

}
