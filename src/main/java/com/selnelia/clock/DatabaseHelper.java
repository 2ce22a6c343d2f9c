/*
 * Stores and queries the data of a staff time and project tracking app in one on-device SQLite
 * file through Android's SQLiteOpenHelper: employees, attendance, pauses, vacations and vacation
 * types, sick leaves, projects with tasks, kanban columns, milestones and work groups, plus
 * settings, server sessions, an activity log and validated reports. onCreate builds the current
 * schema in one pass, while onUpgrade brings an older file forward through ordered blocks keyed on
 * the old version. Public methods open the shared database through getReadableDatabase or
 * getWritableDatabase and mostly hand back JSON text. Task progress lives in per-employee rows of
 * sys_task_completions, written by setTaskStarted, setTaskCompletion and updateTask and turned
 * into a board status by checkAndEnforceGlobalStatus and getProjectTasks. Assignees and project
 * managers are comma-separated id lists, matched in SQL by wrapping both sides in commas and in
 * Java by splitting.
 */
package com.selnelia.clock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Package-visible file name, used both by the helper constructor and by
     * context.getDatabasePath when vacuumDatabase and getDatabaseStats measure the file, so the
     * two always refer to the same file.
     */
    static final String DATABASE_NAME = "database.sqlite";
    /**
     * Raising this number makes the helper call onUpgrade on existing files with their old number,
     * so every schema change needs both a matching edit in onCreate and a new block guarded by
     * oldVersion below the new number.
     */
    private static final int DATABASE_VERSION = 49;
    /**
     * Kept only to locate the database file on disk for the size figures in vacuumDatabase and
     * getDatabaseStats.
     */
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public boolean hasData() {
        SQLiteDatabase db = this.getReadableDatabase();
        // One scalar query adds the two row counts, so the result is true when either table holds
        // a row; for example 0 employees and 3 attendance rows sum to 3 and give true.
        Cursor cursor = db.rawQuery("SELECT (SELECT count(*) FROM employees) + (SELECT count(*) FROM attendance)", null);
        boolean hasData = false;
        if (cursor.moveToFirst()) {
            hasData = cursor.getInt(0) > 0;
        }
        cursor.close();
        return hasData;
    }

    // --- Work Groups ---
    public long addWorkGroup(String name, String color) {
        // created_at is stored as Date.toString() text, unlike the "yyyy-MM-dd HH:mm:ss" stamps
        // used elsewhere, so it does not sort or compare as a date. The insert result is the new
        // row id, or -1 when SQLiteDatabase.insert fails.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("color", color);
        values.put("created_at", new Date().toString());
        return db.insert("sys_work_groups", null, values);
    }

    /**
     * Both name and color are always overwritten, so passing null writes NULL; true only when a
     * row with that id existed.
     */
    public boolean updateWorkGroup(int id, String name, String color) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("color", color);
        return db.update("sys_work_groups", values, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean deleteWorkGroup(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A group still linked to a project cannot be deleted
        Cursor c = db.rawQuery("SELECT count(*) FROM sys_project_groups WHERE group_id=?", new String[]{String.valueOf(id)});
        // A link count above zero returns false before anything is deleted, so callers see the
        // same false for "still linked" and for "no such group".
        if (c.moveToFirst() && c.getInt(0) > 0) {
            c.close();
            return false;
        }
        c.close();
        // Member rows in sys_work_group_employees go away here only through the ON DELETE CASCADE
        // declared in onCreate, which SQLite applies only while foreign key enforcement is on for
        // the connection.
        return db.delete("sys_work_groups", "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public int countTasksForGroupInProject(int projectId, int groupId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // A task belongs to the group when any member is its single assignee_id or a whole entry
        // in assignee_ids. Wrapping the list in commas makes employee 3 match ",1,3,12," but not
        // ",13,", and DISTINCT keeps a task with two group members from being counted twice.
        String sql = "SELECT count(DISTINCT t.id) FROM sys_tasks t " +
                     "INNER JOIN sys_work_group_employees ge ON (  t.assignee_id = ge.employee_id OR   (',' || t.assignee_ids || ',') LIKE ('%,' || ge.employee_id || ',%')) " +
                     "WHERE t.project_id = ? AND ge.group_id = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(projectId), String.valueOf(groupId)});
        int count = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return count;
    }

    public boolean deleteTasksForGroupInProject(int projectId, int groupId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Removes exactly the task set that countTasksForGroupInProject counts, so callers can
            // show that number before calling this.
            String sql = "DELETE FROM sys_tasks WHERE project_id = ? AND id IN (" +
                         "  SELECT t.id FROM sys_tasks t " +
                         "  INNER JOIN sys_work_group_employees ge ON (" +
                         "    t.assignee_id = ge.employee_id OR " +
                         "    (',' || t.assignee_ids || ',') LIKE ('%,' || ge.employee_id || ',%')" +
                         "  ) " +
                         "  WHERE t.project_id = ? AND ge.group_id = ?)";
            // Bind order follows the placeholders: outer project_id, inner project_id, then
            // group_id. execSQL reports no row count, so true only means the statement ran, even
            // when nothing matched.
            db.execSQL(sql, new Object[]{projectId, projectId, groupId});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public int getEmployeeIdByName(String name) {
        if (name == null) return -1;
        SQLiteDatabase db = this.getReadableDatabase();
        // The name is trimmed and compared case-insensitively, and the first hit is taken; since
        // the UNIQUE constraint on name uses the default case-sensitive collation, "Ana" and "ana"
        // can both exist and LIMIT 1 without ORDER BY picks either. Null input or no match gives
        // -1.
        Cursor c = db.rawQuery("SELECT id FROM employees WHERE name = ? COLLATE NOCASE LIMIT 1", new String[]{name.trim()});
        int id = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return id;
    }

    public boolean validateEmployeePassword(String name, String password) {
        if (name == null) return false;
        SQLiteDatabase db = this.getReadableDatabase();
        // Looks the employee up by the same trimmed, case-insensitive name rule as
        // getEmployeeIdByName.
        Cursor c = db.rawQuery("SELECT password FROM employees WHERE name = ? COLLATE NOCASE LIMIT 1", new String[]{name.trim()});
        boolean valid = false;
        if (c.moveToFirst()) {
            String stored = c.getString(0);
            String given = (password == null) ? "" : password;
            // A NULL stored value and a null given password are both mapped to empty text, and
            // both sides are trimmed before passwordMatches compares them, so surrounding spaces
            // never affect the result.
            valid = passwordMatches(((stored == null) ? "" : stored).trim(), given.trim());
        }
        c.close();
        return valid;
    }

    /** The stored form of a password: salted PBKDF2. A value already in that form is kept as it is. */
    public static String hashPassword(String password) {
        // The prefix check makes the method idempotent: passing an already stored value returns it
        // unchanged instead of hashing it again. The result has the form "pbkdf2$<base64
        // salt>$<base64 key>", where 16 salt bytes encode to 24 characters. A null password throws
        // a NullPointerException here.
        if (password.startsWith("pbkdf2$")) return password;
        byte[] salt = new byte[16];
        new java.security.SecureRandom().nextBytes(salt);
        return "pbkdf2$" + java.util.Base64.getEncoder().encodeToString(salt) + "$" + pbkdf2(password, salt);
    }

    /** Whether the given password matches the stored one; one stored before hashing is compared as text. */
    public static boolean passwordMatches(String stored, String given) {
        // Values without the prefix are compared as plain text, so given must not be null. For
        // hashed values the split uses an escaped "$" because split takes a regex, and exactly
        // three parts (prefix, salt, key) are required. The salt is decoded, the key derived again
        // and both Base64 strings compared with MessageDigest.isEqual.
        if (stored == null || !stored.startsWith("pbkdf2$")) return given.equals(stored);
        String[] parts = stored.split("\\$");
        return parts.length == 3 && java.security.MessageDigest.isEqual(parts[2].getBytes(),
                pbkdf2(given, java.util.Base64.getDecoder().decode(parts[1])).getBytes());
    }

    private static String pbkdf2(String password, byte[] salt) {
        try {
            // 10000 iterations and a 256-bit key give 32 bytes, 44 characters in Base64. Neither
            // figure is recorded in the stored string, so changing either one makes every existing
            // hash stop matching.
            javax.crypto.spec.PBEKeySpec spec = new javax.crypto.spec.PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            byte[] key = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return java.util.Base64.getEncoder().encodeToString(key);
        } catch (java.security.GeneralSecurityException e) {
            // Wraps the checked exception, so a device lacking PBKDF2WithHmacSHA256 fails with an
            // unchecked IllegalStateException in both hashPassword and passwordMatches.
            throw new IllegalStateException(e);
        }
    }

    public String getWorkGroups() {
        SQLiteDatabase db = this.getReadableDatabase();
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        try {
            // Newest groups first by id; any read error is printed and the groups collected so far
            // are still returned.
            cursor = db.rawQuery("SELECT * FROM sys_work_groups ORDER BY id DESC", null);
            while (cursor.moveToNext()) {
                JSONObject g = new JSONObject();
                g.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                g.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                g.put("color", cursor.getString(cursor.getColumnIndexOrThrow("color")));
                array.put(g);
            }
        } catch (Exception e) { e.printStackTrace(); } finally { if (cursor != null) cursor.close(); }
        return array.toString();
    }

    public boolean toggleWorkGroupEmployee(int groupId, int employeeId, boolean assign) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (assign) {
            ContentValues values = new ContentValues();
            values.put("group_id", groupId);
            values.put("employee_id", employeeId);
            // A second insert of the same pair hits the composite primary key;
            // SQLiteDatabase.insert reports that as -1, so the method returns false instead of
            // adding a duplicate.
            try { return db.insert("sys_work_group_employees", null, values) != -1; } catch (Exception e) { return false; }
        } else {
            // Removing a pair that is not linked deletes nothing and returns false.
            int rows = db.delete("sys_work_group_employees", "group_id=? AND employee_id=?", new String[]{String.valueOf(groupId), String.valueOf(employeeId)});
            return rows > 0;
        }
    }

    public String getWorkGroupEmployees(int groupId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns a JSON array of employee ids only, in no guaranteed order.
        Cursor cursor = db.rawQuery("SELECT employee_id FROM sys_work_group_employees WHERE group_id=?", new String[]{String.valueOf(groupId)});
        JSONArray array = new JSONArray();
        while (cursor.moveToNext()) {
            array.put(cursor.getInt(0));
        }
        cursor.close();
        return array.toString();
    }

    public String getAllEmployeeGroups() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Inner joins mean employees without any group are absent from the result, and links to a
        // deleted group or employee drop out.
        String sql = "SELECT e.id as eid, g.name as gname FROM employees e " +
                     "JOIN sys_work_group_employees ge ON e.id = ge.employee_id " +
                     "JOIN sys_work_groups g ON ge.group_id = g.id";
        Cursor cursor = db.rawQuery(sql, null);
        // Employee id -> comma separated group names
        JSONObject result = new JSONObject();
        try {
            while (cursor.moveToNext()) {
                String key = String.valueOf(cursor.getInt(0));
                String groupName = cursor.getString(1);
                // Names are appended with ", " in row order, so employee 7 in groups "A" and "B"
                // yields {"7":"A, B"}; keys are ids as strings. A read error is swallowed and the
                // partial map returned.
                if (result.has(key)) {
                    result.put(key, result.getString(key) + ", " + groupName);
                } else {
                    result.put(key, groupName);
                }
            }
        } catch (Exception e) {} finally { cursor.close(); }
        return result.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only for a new file and builds the full current schema directly, so none
        // of the onUpgrade blocks run on a fresh install; every column added in onUpgrade must
        // also appear in these definitions. IF NOT EXISTS keeps a table already present untouched.
        String createEmployees = "CREATE TABLE IF NOT EXISTS employees (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL UNIQUE," +
                "dni TEXT," +
                "nss TEXT," +
                "email TEXT," +
                "password TEXT," +
                "workHours TEXT," +
                "compensation TEXT," +
                "vacationDays INTEGER DEFAULT 30," +
                "photo TEXT," +
                "username TEXT UNIQUE," +
                "role INTEGER DEFAULT 0," +
                "active INTEGER DEFAULT 1," +
                "teletrabajo INTEGER DEFAULT 0" +
                ")";
        db.execSQL(createEmployees);

        // Attendance rows point to employees by name text, not by id, so renaming an employee must
        // also change these rows to keep them linked.
        String createAttendance = "CREATE TABLE IF NOT EXISTS attendance (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "employeeName TEXT NOT NULL," +
                "startTime TEXT NOT NULL," +
                "endTime TEXT," +
                "isPaused INTEGER DEFAULT 0," +
                "isRemote INTEGER DEFAULT 0," +
                "lat_in REAL," +
                "lon_in REAL," +
                "lat_out REAL," +
                "lon_out REAL," +
                "FOREIGN KEY(employeeName) REFERENCES employees(name)" +
                ")";
        db.execSQL(createAttendance);

        // Pauses hang off one attendance row each and are declared to cascade when that row is
        // deleted.
        String createPauses = "CREATE TABLE IF NOT EXISTS pauses (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "attendanceId INTEGER NOT NULL," +
                "startTime TEXT NOT NULL," +
                "endTime TEXT," +
                "reason TEXT," +
                "lat_start REAL," +
                "lon_start REAL," +
                "lat_end REAL," +
                "lon_end REAL," +
                "FOREIGN KEY(attendanceId) REFERENCES attendance(id) ON DELETE CASCADE" +
                ")";
        db.execSQL(createPauses);

        // One row per vacation day, date as text. A typeId of NULL or 0 marks a day of the
        // standard yearly allowance; any other value points at a vacation_types row, as
        // getVacationTypes and getVacationReport count them.
        String createVacations = "CREATE TABLE IF NOT EXISTS vacations (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "employeeId INTEGER NOT NULL," +
                "date TEXT NOT NULL," +
                "typeId INTEGER," +
                "status INTEGER DEFAULT 1," +
                "FOREIGN KEY(employeeId) REFERENCES employees(id) ON DELETE CASCADE" +
                ")";
        db.execSQL(createVacations);

        // Key/value store; this class reads and writes the keys company_config and
        // last_sync_update.
        String createSettings = "CREATE TABLE IF NOT EXISTS settings (" +
                "key TEXT PRIMARY KEY," +
                "value TEXT NOT NULL" +
                ")";
        db.execSQL(createSettings);

        String createPauseReasons = "CREATE TABLE IF NOT EXISTS pause_reasons (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "reason TEXT NOT NULL UNIQUE" +
                ")";
        db.execSQL(createPauseReasons);

        // Extra vacation day banks per employee and per year; daysLimit is the number of days the
        // bank holds.
        String createVacationTypes = "CREATE TABLE IF NOT EXISTS vacation_types (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "employeeId INTEGER NOT NULL," +
                "name TEXT NOT NULL," +
                "daysLimit INTEGER DEFAULT 0," +
                "year INTEGER DEFAULT 2025," +
                "FOREIGN KEY(employeeId) REFERENCES employees(id) ON DELETE CASCADE" +
                ")";
        db.execSQL(createVacationTypes);

        // project_managers holds comma-separated employee ids, matched with the comma-wrapped LIKE
        // in getProjects and isProjectManager.
        String createSysProjects = "CREATE TABLE IF NOT EXISTS sys_projects (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL," +
                "color TEXT," +
                "start_date TEXT," +
                "end_date TEXT," +
                "status TEXT DEFAULT 'active'," +
                "project_managers TEXT," +
                "created_at TEXT" +
                ")";
        db.execSQL(createSysProjects);

        String createSysProjectEmployees = "CREATE TABLE IF NOT EXISTS sys_project_employees (" +
                "project_id INTEGER NOT NULL," +
                "employee_id INTEGER NOT NULL," +
                "PRIMARY KEY(project_id, employee_id)," +
                "FOREIGN KEY(project_id) REFERENCES sys_projects(id) ON DELETE CASCADE," +
                "FOREIGN KEY(employee_id) REFERENCES employees(id) ON DELETE CASCADE" +
                ")";
        db.execSQL(createSysProjectEmployees);

        String createSysProjectDays = "CREATE TABLE IF NOT EXISTS sys_project_days (" +
                "project_id INTEGER NOT NULL," +
                "date TEXT NOT NULL," +
                "PRIMARY KEY(project_id, date)," +
                "FOREIGN KEY(project_id) REFERENCES sys_projects(id) ON DELETE CASCADE" +
                ")";
        db.execSQL(createSysProjectDays);

        String createSysWorkGroups = "CREATE TABLE IF NOT EXISTS sys_work_groups (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL," +
                "color TEXT," +
                "created_at TEXT" +
                ")";
        db.execSQL(createSysWorkGroups);

        String createSysWorkGroupEmployees = "CREATE TABLE IF NOT EXISTS sys_work_group_employees (" +
                "group_id INTEGER NOT NULL," +
                "employee_id INTEGER NOT NULL," +
                "PRIMARY KEY(group_id, employee_id)," +
                "FOREIGN KEY(group_id) REFERENCES sys_work_groups(id) ON DELETE CASCADE," +
                "FOREIGN KEY(employee_id) REFERENCES employees(id) ON DELETE CASCADE" +
                ")";
        db.execSQL(createSysWorkGroupEmployees);

        // Unlike the other link tables, sys_project_groups declares no foreign keys, so nothing
        // cascades into it; deleteProject removes its rows explicitly and deleteWorkGroup refuses
        // while a row still names the group.
        String createSysProjectGroups = "CREATE TABLE IF NOT EXISTS sys_project_groups (" +
                "project_id INTEGER, group_id INTEGER, " +
                "PRIMARY KEY(project_id, group_id)" +
                ")";
        db.execSQL(createSysProjectGroups);

        // A task has a single assignee_id and a comma-separated assignee_ids list; readers prefer
        // the list when it is non-empty. status is free text holding either a system key such as
        // pending or the title of one of the project's kanban columns.
        String createSysTasks = "CREATE TABLE IF NOT EXISTS sys_tasks (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "project_id INTEGER NOT NULL," +
                "parent_id INTEGER," +
                "name TEXT NOT NULL," +
                "description TEXT," +
                "assignee_id INTEGER," +
                "status TEXT DEFAULT 'pending', " +
                "priority TEXT DEFAULT 'medium', " +
                "start_date TEXT, " +
                "due_date TEXT, " +
                "color TEXT DEFAULT '#3b82f6'," +
                "assignee_ids TEXT," +
                "trashed_at TEXT," +
                "FOREIGN KEY(project_id) REFERENCES sys_projects(id) ON DELETE CASCADE," +
                "FOREIGN KEY(assignee_id) REFERENCES employees(id) ON DELETE SET NULL" + // If employee deleted, task remains but unassigned
                ")";
        db.execSQL(createSysTasks);

        String createSysTaskKanbanComments = "CREATE TABLE IF NOT EXISTS sys_task_kanban_comments (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "task_id INTEGER NOT NULL," +
                "employee_id INTEGER," +
                "author_name TEXT," +
                "comment TEXT NOT NULL," +
                "created_at TEXT," +
                "FOREIGN KEY(task_id) REFERENCES sys_tasks(id) ON DELETE CASCADE" +
                ")";
        db.execSQL(createSysTaskKanbanComments);

        // system_key ties a column title to one of pending, in_progress, in_review or completed,
        // which lets queries map a task's status text back to a board stage.
        String createSysKanbanColumns = "CREATE TABLE IF NOT EXISTS sys_kanban_columns (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "project_id INTEGER NOT NULL," +
                "title TEXT NOT NULL," +
                "wip_limit INTEGER DEFAULT 0," +
                "order_index INTEGER DEFAULT 0," +
                "is_fixed INTEGER DEFAULT 0," +
                "system_key TEXT," +
                "FOREIGN KEY(project_id) REFERENCES sys_projects(id) ON DELETE CASCADE" +
                ")";
        db.execSQL(createSysKanbanColumns);

        String createSysMilestones = "CREATE TABLE IF NOT EXISTS sys_milestones (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "project_id INTEGER NOT NULL," +
                "name TEXT NOT NULL," +
                "date TEXT NOT NULL," +
                "FOREIGN KEY(project_id) REFERENCES sys_projects(id) ON DELETE CASCADE" +
                ")";
        db.execSQL(createSysMilestones);

        // One row per task and employee. started_at and completed_at are filled independently; a
        // row with completed_at NULL means started or reopened but not finished.
        String createSysTaskCompletions = "CREATE TABLE IF NOT EXISTS sys_task_completions (" +
                "task_id INTEGER," +
                "employee_id INTEGER," +
                "completed_at TEXT," +
                "started_at TEXT," +
                "PRIMARY KEY(task_id, employee_id)," +
                "FOREIGN KEY(task_id) REFERENCES sys_tasks(id) ON DELETE CASCADE," +
                "FOREIGN KEY(employee_id) REFERENCES employees(id) ON DELETE CASCADE" +
                ")";
        db.execSQL(createSysTaskCompletions);

        String createSickLeaves = "CREATE TABLE IF NOT EXISTS sick_leaves (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "employeeId INTEGER NOT NULL," +
                "start_date TEXT NOT NULL," +
                "end_date TEXT," +
                "status INTEGER DEFAULT 1," +
                "FOREIGN KEY(employeeId) REFERENCES employees(id) ON DELETE CASCADE" +
                ")";
        db.execSQL(createSickLeaves);

        // Table for server sessions persistence
        String createSessions = "CREATE TABLE IF NOT EXISTS sys_sessions (" +
                "token TEXT PRIMARY KEY," +
                "data TEXT NOT NULL," +
                "created_at TEXT NOT NULL" +
                ")";
        db.execSQL(createSessions);

        // Table for validated reports history
        String createValidatedReports = "CREATE TABLE IF NOT EXISTS validated_reports (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "csv TEXT NOT NULL," +
                "hash TEXT NOT NULL," +
                "employeeName TEXT NOT NULL," +
                "date TEXT NOT NULL," +
                "filePath TEXT," +
                "fileName TEXT," +
                "report_month INTEGER," +
                "report_year INTEGER," +
                "employee_id INTEGER," +
                "installation_id TEXT," +
                "created_at TEXT NOT NULL" +
                ")";
        db.execSQL(createValidatedReports);

        // Table for system activity logs (persistent)
        String createSysActivity = "CREATE TABLE IF NOT EXISTS sys_activity (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "type TEXT NOT NULL," +
                "message TEXT NOT NULL," +
                "category TEXT," +
                "is_read INTEGER DEFAULT 0," +
                "created_at TEXT NOT NULL" +
                ")";
        db.execSQL(createSysActivity);

        // Runs after the tables exist because it reads and fills settings and pause_reasons.
        initDefaultData(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Blocks run in ascending order for every version an install has skipped, so a file at
        // version 1 passes through all of them. Most statements sit in their own try with an empty
        // catch so that an ADD COLUMN for a column that already exists does not stop the later
        // blocks; a statement outside any try that throws aborts the whole upgrade.
        if (oldVersion < 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY,value TEXT NOT NULL)");
            // initDefaultData only inserts what is missing, so running it again here leaves
            // existing settings as they are.
            initDefaultData(db);
        }
        if (oldVersion < 3) {
            // The version 4 block repeats both steps, so either one can fail here without leaving
            // the table or column absent.
            try { db.execSQL("ALTER TABLE employees ADD COLUMN vacationDays INTEGER DEFAULT 30"); } catch (Exception e) {}

            db.execSQL("CREATE TABLE IF NOT EXISTS vacations (id INTEGER PRIMARY KEY AUTOINCREMENT,employeeId INTEGER NOT NULL,date TEXT NOT NULL,FOREIGN KEY(employeeId) REFERENCES employees(id) ON DELETE CASCADE)");
        }
        if (oldVersion < 4) {
             // Ensure vacations table and vacationDays column exist
             try {
                 db.execSQL("CREATE TABLE IF NOT EXISTS vacations (id INTEGER PRIMARY KEY AUTOINCREMENT,employeeId INTEGER NOT NULL,date TEXT NOT NULL,FOREIGN KEY(employeeId) REFERENCES employees(id) ON DELETE CASCADE)");
                 try { db.execSQL("ALTER TABLE employees ADD COLUMN vacationDays INTEGER DEFAULT 30"); } catch (Exception e) {}
             } catch(Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 5) {
            // Recreate vacations table
            try {
                // Dropping the table discards every stored vacation day before the same
                // three-column table is created again.
                db.execSQL("DROP TABLE IF EXISTS vacations");
                db.execSQL("CREATE TABLE IF NOT EXISTS vacations (id INTEGER PRIMARY KEY AUTOINCREMENT,employeeId INTEGER NOT NULL,date TEXT NOT NULL,FOREIGN KEY(employeeId) REFERENCES employees(id) ON DELETE CASCADE)");
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 6) {
            // Vacation Types logic
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS vacation_types (id INTEGER PRIMARY KEY AUTOINCREMENT,employeeId INTEGER NOT NULL,name TEXT NOT NULL,daysLimit INTEGER DEFAULT 0,FOREIGN KEY(employeeId) REFERENCES employees(id) ON DELETE CASCADE)");
                // Link vacations to their type
                db.execSQL("ALTER TABLE vacations ADD COLUMN typeId INTEGER");
            } catch(Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 7) {
            // Add 'year' column to vacation_types
            try {
                db.execSQL("ALTER TABLE vacation_types ADD COLUMN year INTEGER DEFAULT 2025");
            } catch (Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 8) {
            // Projects tables
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_projects (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,color TEXT,created_at TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_project_employees (project_id INTEGER NOT NULL,employee_id INTEGER NOT NULL,PRIMARY KEY(project_id, employee_id),FOREIGN KEY(project_id) REFERENCES sys_projects(id) ON DELETE CASCADE,FOREIGN KEY(employee_id) REFERENCES employees(id) ON DELETE CASCADE)");
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_project_days (project_id INTEGER NOT NULL,date TEXT NOT NULL,PRIMARY KEY(project_id, date),FOREIGN KEY(project_id) REFERENCES sys_projects(id) ON DELETE CASCADE)");
            } catch (Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 9) {
            // Advanced Project Management: Tasks, Milestones, Status, Dates
            try {
                // These three ALTERs and the two CREATE statements share one try, so the first
                // failing statement stops the rest of the block.
                db.execSQL("ALTER TABLE sys_projects ADD COLUMN start_date TEXT");
                db.execSQL("ALTER TABLE sys_projects ADD COLUMN end_date TEXT");
                db.execSQL("ALTER TABLE sys_projects ADD COLUMN status TEXT DEFAULT 'active'");

                db.execSQL("CREATE TABLE IF NOT EXISTS sys_tasks (id INTEGER PRIMARY KEY AUTOINCREMENT,project_id INTEGER NOT NULL,parent_id INTEGER,name TEXT NOT NULL,description TEXT,assignee_id INTEGER,status TEXT DEFAULT 'pending', priority TEXT DEFAULT 'medium', start_date TEXT, due_date TEXT, color TEXT DEFAULT '#3b82f6',FOREIGN KEY(project_id) REFERENCES sys_projects(id) ON DELETE CASCADE,FOREIGN KEY(assignee_id) REFERENCES employees(id) ON DELETE SET NULL)");

                db.execSQL("CREATE TABLE IF NOT EXISTS sys_milestones (id INTEGER PRIMARY KEY AUTOINCREMENT,project_id INTEGER NOT NULL,name TEXT NOT NULL,date TEXT NOT NULL,FOREIGN KEY(project_id) REFERENCES sys_projects(id) ON DELETE CASCADE)");
            } catch (Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 10) {
            // Work Groups
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_work_groups (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,color TEXT,created_at TEXT)");
                // This early definition lacks NOT NULL and foreign keys; the blocks for versions
                // 17 and 18 repeat the full definition, but IF NOT EXISTS leaves an already
                // created table as it was.
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_work_group_employees (group_id INTEGER, employee_id INTEGER, PRIMARY KEY(group_id, employee_id))");
            } catch (Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 11) {
            // Task Colors and Project Groups
            try {
                db.execSQL("ALTER TABLE sys_tasks ADD COLUMN color TEXT DEFAULT '#3b82f6'");
            } catch(Exception e) {}
            // Outside any try, so an error here propagates out of onUpgrade.
            db.execSQL("CREATE TABLE IF NOT EXISTS sys_project_groups (project_id INTEGER, group_id INTEGER, PRIMARY KEY(project_id, group_id))");
        }
        if (oldVersion < 12) {
            // Multi-assignment for tasks
            try {
                db.execSQL("ALTER TABLE sys_tasks ADD COLUMN assignee_ids TEXT");
            } catch(Exception e) {}
        }
        if (oldVersion < 13) {
            try {
                // The table created here lacks started_at; the blocks for versions 15 and 16 add
                // it.
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_task_completions (task_id INTEGER,employee_id INTEGER,completed_at TEXT,PRIMARY KEY(task_id, employee_id),FOREIGN KEY(task_id) REFERENCES sys_tasks(id) ON DELETE CASCADE,FOREIGN KEY(employee_id) REFERENCES employees(id) ON DELETE CASCADE)");
            } catch (Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 14) {
            try {
                // Same statement as the version 13 block; with IF NOT EXISTS it does nothing when
                // that one succeeded.
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_task_completions (task_id INTEGER,employee_id INTEGER,completed_at TEXT,PRIMARY KEY(task_id, employee_id),FOREIGN KEY(task_id) REFERENCES sys_tasks(id) ON DELETE CASCADE,FOREIGN KEY(employee_id) REFERENCES employees(id) ON DELETE CASCADE)");
            } catch (Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 15) {
            try {
                db.execSQL("ALTER TABLE sys_task_completions ADD COLUMN started_at TEXT");
            } catch (Exception e) {}
        }
        if (oldVersion < 16) {
            // Re-apply the started_at column
            try {
                db.execSQL("ALTER TABLE sys_task_completions ADD COLUMN started_at TEXT");
            } catch (Exception e) {}
        }
        if (oldVersion < 17) { // Recreate work group tables if missing
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_work_groups (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,color TEXT,created_at TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_work_group_employees (group_id INTEGER NOT NULL,employee_id INTEGER NOT NULL,PRIMARY KEY(group_id, employee_id),FOREIGN KEY(group_id) REFERENCES sys_work_groups(id) ON DELETE CASCADE,FOREIGN KEY(employee_id) REFERENCES employees(id) ON DELETE CASCADE)");
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_project_groups (project_id INTEGER, group_id INTEGER, PRIMARY KEY(project_id, group_id))");
            } catch (Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 18) { // Double check
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_work_groups (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,color TEXT,created_at TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_work_group_employees (group_id INTEGER NOT NULL,employee_id INTEGER NOT NULL,PRIMARY KEY(group_id, employee_id),FOREIGN KEY(group_id) REFERENCES sys_work_groups(id) ON DELETE CASCADE,FOREIGN KEY(employee_id) REFERENCES employees(id) ON DELETE CASCADE)");
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_project_groups (project_id INTEGER, group_id INTEGER, PRIMARY KEY(project_id, group_id))");
            } catch (Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 19) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_task_kanban_comments (id INTEGER PRIMARY KEY AUTOINCREMENT,task_id INTEGER NOT NULL,employee_id INTEGER,author_name TEXT,comment TEXT NOT NULL,created_at TEXT,FOREIGN KEY(task_id) REFERENCES sys_tasks(id) ON DELETE CASCADE)");
            } catch (Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 20) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_kanban_columns (id INTEGER PRIMARY KEY AUTOINCREMENT,project_id INTEGER NOT NULL,title TEXT NOT NULL,wip_limit INTEGER DEFAULT 0,order_index INTEGER DEFAULT 0,is_fixed INTEGER DEFAULT 0,system_key TEXT,FOREIGN KEY(project_id) REFERENCES sys_projects(id) ON DELETE CASCADE)");
            } catch (Exception e) { e.printStackTrace(); }
        }
        // No block exists for version 21. The version 20 definition already includes is_fixed, so
        // this ALTER mostly fails and the error is ignored.
        if (oldVersion < 22) {
             // Ensure is_fixed column exists
             try { db.execSQL("ALTER TABLE sys_kanban_columns ADD COLUMN is_fixed INTEGER DEFAULT 0"); } catch(Exception e) {}
        }
        if (oldVersion < 23) {
            try {
                // If this ALTER fails because the column exists, the backfill below it in the same
                // try is skipped.
                db.execSQL("ALTER TABLE sys_kanban_columns ADD COLUMN system_key TEXT");
                // Backfill system keys by order index: 0=pending, 1=in_progress, 2=in_review, 3=completed
                db.execSQL("UPDATE sys_kanban_columns SET system_key = 'pending' WHERE order_index = 0");
                db.execSQL("UPDATE sys_kanban_columns SET system_key = 'in_progress' WHERE order_index = 1");
                db.execSQL("UPDATE sys_kanban_columns SET system_key = 'in_review' WHERE order_index = 2");
                db.execSQL("UPDATE sys_kanban_columns SET system_key = 'completed' WHERE order_index = 3");
            } catch(Exception e) {}
        }
        if (oldVersion < 24) {
             // Backfill system keys by order index only where still missing
             try {
                 // Fills only keys still NULL or empty, so a system_key already set on a column is
                 // never overwritten.
                 db.execSQL("UPDATE sys_kanban_columns SET system_key = 'pending' WHERE (system_key IS NULL OR system_key = '') AND order_index = 0");
                 db.execSQL("UPDATE sys_kanban_columns SET system_key = 'in_progress' WHERE (system_key IS NULL OR system_key = '') AND order_index = 1");
                 db.execSQL("UPDATE sys_kanban_columns SET system_key = 'in_review' WHERE (system_key IS NULL OR system_key = '') AND order_index = 2");
                 db.execSQL("UPDATE sys_kanban_columns SET system_key = 'completed' WHERE (system_key IS NULL OR system_key = '') AND order_index = 3");
             } catch(Exception e) {}
        }
        if (oldVersion < 25) { // Ensure kanban columns table and system_key column exist
             try {
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_kanban_columns (id INTEGER PRIMARY KEY AUTOINCREMENT,project_id INTEGER NOT NULL,title TEXT NOT NULL,wip_limit INTEGER DEFAULT 0,order_index INTEGER DEFAULT 0,is_fixed INTEGER DEFAULT 0,system_key TEXT,FOREIGN KEY(project_id) REFERENCES sys_projects(id) ON DELETE CASCADE)");
                // The nested try lets the ALTER fail on its own while the CREATE above still
                // counts.
                try { db.execSQL("ALTER TABLE sys_kanban_columns ADD COLUMN system_key TEXT"); } catch(Exception e) {}
             } catch(Exception e) {e.printStackTrace();}
        }
        if (oldVersion < 26) { // Task trash date
            // Needed by updateTaskTrashDate and the trashed_at filter in
            // getTasksForEmployeeDateRange.
            try { db.execSQL("ALTER TABLE sys_tasks ADD COLUMN trashed_at TEXT"); } catch (Exception e) {}
        }
        if (oldVersion < 27) { // Project managers
            try { db.execSQL("ALTER TABLE sys_projects ADD COLUMN project_managers TEXT"); } catch (Exception e) {}
        }
        if (oldVersion < 28) { // Ensure comments table and trashed_at column exist
            // Repeats the comments table and trashed_at column from the blocks for versions 19 and
            // 26, each in its own try.
            try { db.execSQL("CREATE TABLE IF NOT EXISTS sys_task_kanban_comments (id INTEGER PRIMARY KEY AUTOINCREMENT,task_id INTEGER NOT NULL,employee_id INTEGER,author_name TEXT,comment TEXT NOT NULL,created_at TEXT,FOREIGN KEY(task_id) REFERENCES sys_tasks(id) ON DELETE CASCADE)"); } catch(Exception e) {}
            try { db.execSQL("ALTER TABLE sys_tasks ADD COLUMN trashed_at TEXT"); } catch(Exception e) {}
        }
        if (oldVersion < 29) { // Sick Leaves
            // Created without status; the version 36 block adds that column.
            try { db.execSQL("CREATE TABLE IF NOT EXISTS sick_leaves (id INTEGER PRIMARY KEY AUTOINCREMENT,employeeId INTEGER NOT NULL,start_date TEXT NOT NULL,end_date TEXT,FOREIGN KEY(employeeId) REFERENCES employees(id) ON DELETE CASCADE)"); } catch(Exception e) {}
        }
        if (oldVersion < 30) {
            try { db.execSQL("ALTER TABLE employees ADD COLUMN photo TEXT"); } catch(Exception e) {}
        }
        if (oldVersion < 31) {
            try { db.execSQL("ALTER TABLE employees ADD COLUMN username TEXT"); } catch(Exception e) {}
        }
        if (oldVersion < 32) {
            try { db.execSQL("ALTER TABLE employees ADD COLUMN role INTEGER DEFAULT 0"); } catch(Exception e) {}
        }
        if (oldVersion < 33) { // Server Persistence
            try { db.execSQL("CREATE TABLE IF NOT EXISTS sys_sessions (token TEXT PRIMARY KEY,data TEXT NOT NULL,created_at TEXT NOT NULL)"); } catch(Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 34) { // Employee Active Status
            try { db.execSQL("ALTER TABLE employees ADD COLUMN active INTEGER DEFAULT 1"); } catch(Exception e) {}
        }
        if (oldVersion < 35) { // Vacation Status
            try { db.execSQL("ALTER TABLE vacations ADD COLUMN status INTEGER DEFAULT 1"); } catch(Exception e) {}
        }
        if (oldVersion < 36) { // Sick Leave Status
            try { db.execSQL("ALTER TABLE sick_leaves ADD COLUMN status INTEGER DEFAULT 1"); } catch(Exception e) {}
        }
        if (oldVersion < 37) { // Add NSS field
            try { db.execSQL("ALTER TABLE employees ADD COLUMN nss TEXT"); } catch(Exception e) {}
        }
        if (oldVersion < 38) { // Add Teletrabajo field
            try { db.execSQL("ALTER TABLE employees ADD COLUMN teletrabajo INTEGER DEFAULT 0"); } catch(Exception e) {}
        }
        if (oldVersion < 39) { // Add Remote column to attendance
            try { db.execSQL("ALTER TABLE attendance ADD COLUMN isRemote INTEGER DEFAULT 0"); } catch(Exception e) {}
        }
        if (oldVersion < 40) { // Validated Reports History
            // This version declares csv UNIQUE and lacks report_month and report_year; version 41
            // adds the two columns and version 42 rebuilds the table without the constraint.
            try { db.execSQL("CREATE TABLE IF NOT EXISTS validated_reports (id INTEGER PRIMARY KEY AUTOINCREMENT,csv TEXT NOT NULL UNIQUE,hash TEXT NOT NULL,employeeName TEXT NOT NULL,date TEXT NOT NULL,filePath TEXT,fileName TEXT,created_at TEXT NOT NULL)"); } catch(Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 41) { // Report Month and Year
            try {
                db.execSQL("ALTER TABLE validated_reports ADD COLUMN report_month INTEGER");
                db.execSQL("ALTER TABLE validated_reports ADD COLUMN report_year INTEGER");
            } catch(Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 42) { // Rebuild validated_reports without the UNIQUE constraint on csv
            try {
                // SQLite cannot drop a constraint with ALTER, so the table is rebuilt: create a
                // copy without UNIQUE, copy every row with its id, drop the old table and rename
                // the copy. The column list holds only what exists by version 41, since
                // employee_id and installation_id are added by later blocks. Without IF NOT
                // EXISTS, a leftover validated_reports_new makes the first statement fail and the
                // whole rebuild is skipped and logged.
                db.execSQL("CREATE TABLE validated_reports_new (id INTEGER PRIMARY KEY AUTOINCREMENT,csv TEXT NOT NULL,hash TEXT NOT NULL,employeeName TEXT NOT NULL,date TEXT NOT NULL,filePath TEXT,fileName TEXT,report_month INTEGER,report_year INTEGER,created_at TEXT NOT NULL)");
                db.execSQL("INSERT INTO validated_reports_new (id, csv, hash, employeeName, date, filePath, fileName, report_month, report_year, created_at) SELECT id, csv, hash, employeeName, date, filePath, fileName, report_month, report_year, created_at FROM validated_reports");
                db.execSQL("DROP TABLE validated_reports");
                db.execSQL("ALTER TABLE validated_reports_new RENAME TO validated_reports");
            } catch(Exception e) { e.printStackTrace(); android.util.Log.e("DatabaseHelper", "MIGRATION ERROR v42: " + e.getMessage()); }
        }
        if (oldVersion < 43) { // Persistent Activity Logs
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS sys_activity (id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT NOT NULL,message TEXT NOT NULL,category TEXT,is_read INTEGER DEFAULT 0,created_at TEXT NOT NULL)");
                // Covers a sys_activity table that already existed without is_read; when the
                // column is present the error is ignored.
                try { db.execSQL("ALTER TABLE sys_activity ADD COLUMN is_read INTEGER DEFAULT 0"); } catch(Exception e) {}
            } catch(Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 44) { // Employee id on validated reports
            try { 
                db.execSQL("ALTER TABLE validated_reports ADD COLUMN employee_id INTEGER"); 
            } catch(Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 45) { // Geolocation for attendance
            try {
                // The four ALTERs share one try, so a failure stops the rest; the version 46 block
                // retries each column in its own try to add any that were skipped.
                db.execSQL("ALTER TABLE attendance ADD COLUMN lat_in REAL");
                db.execSQL("ALTER TABLE attendance ADD COLUMN lon_in REAL");
                db.execSQL("ALTER TABLE attendance ADD COLUMN lat_out REAL");
                db.execSQL("ALTER TABLE attendance ADD COLUMN lon_out REAL");
            } catch(Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 46) { // Repair for missing geolocation columns
            try { db.execSQL("ALTER TABLE attendance ADD COLUMN lat_in REAL"); } catch(Exception e) {}
            try { db.execSQL("ALTER TABLE attendance ADD COLUMN lon_in REAL"); } catch(Exception e) {}
            try { db.execSQL("ALTER TABLE attendance ADD COLUMN lat_out REAL"); } catch(Exception e) {}
            try { db.execSQL("ALTER TABLE attendance ADD COLUMN lon_out REAL"); } catch(Exception e) {}
        }
        if (oldVersion < 47) { // Geolocation for pauses
            try {
                // The four pause columns share one try, so the first failure stops the rest.
                db.execSQL("ALTER TABLE pauses ADD COLUMN lat_start REAL");
                db.execSQL("ALTER TABLE pauses ADD COLUMN lon_start REAL");
                db.execSQL("ALTER TABLE pauses ADD COLUMN lat_end REAL");
                db.execSQL("ALTER TABLE pauses ADD COLUMN lon_end REAL");
            } catch(Exception e) { e.printStackTrace(); }
        }
        if (oldVersion < 48) {
             // Ensure installation_id column exists
             try { db.execSQL("ALTER TABLE validated_reports ADD COLUMN installation_id TEXT"); } catch(Exception e) {}
        }
        if (oldVersion < 49) { // Ensure teletrabajo column exists
            // Repeats the teletrabajo column from the version 38 block; if it exists the error is
            // ignored.
            try { db.execSQL("ALTER TABLE employees ADD COLUMN teletrabajo INTEGER DEFAULT 0"); } catch(Exception e) {}
        }
    }

    // --- Per-employee task progress ---
    public boolean setTaskCompletion(int taskId, int employeeId, boolean completed) {
        // The row is looked up first and then updated or inserted by hand rather than replaced,
        // because a replace deletes and rewrites the whole row and would drop started_at.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Cursor c = db.rawQuery("SELECT * FROM sys_task_completions WHERE task_id=? AND employee_id=?", new String[]{String.valueOf(taskId), String.valueOf(employeeId)});
            boolean exists = c.moveToFirst();
            c.close();
            ContentValues cv = new ContentValues();
            if (completed) {
                // Local time in "yyyy-MM-dd HH:mm:ss", the second pattern parseIso accepts, so
                // durations can later be computed from it.
                cv.put("completed_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            } else {
                // Un-completing keeps the row and its started_at and only clears completed_at,
                // which removes the employee from getTaskCompletionIds.
                cv.putNull("completed_at");
            }
            if (exists) {
                return db.update("sys_task_completions", cv, "task_id=? AND employee_id=?", new String[]{String.valueOf(taskId), String.valueOf(employeeId)}) > 0;
            }
            cv.put("task_id", taskId);
            cv.put("employee_id", employeeId);
            return db.insert("sys_task_completions", null, cv) != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each call overwrites started_at with the current time and leaves completed_at alone, so
     * restarting a task restarts its measured duration; a new row starts with completed_at NULL.
     */
    public boolean setTaskStarted(int taskId, int employeeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Cursor c = db.rawQuery("SELECT * FROM sys_task_completions WHERE task_id=? AND employee_id=?", new String[]{String.valueOf(taskId), String.valueOf(employeeId)});
            boolean exists = c.moveToFirst();
            c.close();
            ContentValues cv = new ContentValues();
            cv.put("started_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            if (exists) {
                return db.update("sys_task_completions", cv, "task_id=? AND employee_id=?", new String[]{String.valueOf(taskId), String.valueOf(employeeId)}) > 0;
            }
            cv.put("task_id", taskId);
            cv.put("employee_id", employeeId);
            return db.insert("sys_task_completions", null, cv) != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Moves the task to review once every assignee has finished, otherwise to in progress.
    // Returns whether all assignees have finished.
    public boolean checkAndEnforceGlobalStatus(int taskId) {
        // Assignees come from assignee_ids when that list is non-empty, otherwise from the single
        // assignee_id; ids that are zero, negative or not numbers are skipped.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT assignee_id, assignee_ids, project_id, status FROM sys_tasks WHERE id=?", new String[]{String.valueOf(taskId)});
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }
            // A NULL assignee_id becomes -1 so the fallback branch below does not count it.
            int assigneeId = cursor.isNull(0) ? -1 : cursor.getInt(0);
            String assigneeIds = cursor.getString(1);
            int projectId = cursor.getInt(2);
            String currentStatus = cursor.getString(3);
            cursor.close();

            Set<Integer> assignees = new HashSet<>();
            if (assigneeIds != null && !assigneeIds.isEmpty()) {
                for (String idStr : assigneeIds.split(",")) {
                    try {
                        int id = Integer.parseInt(idStr.trim());
                        if (id > 0) assignees.add(id);
                    } catch (Exception e) {}
                }
            } else if (assigneeId > 0) {
                assignees.add(assigneeId);
            }

            // Keep only assignees that still exist
            Set<Integer> existingAssignees = new HashSet<>();
            if (!assignees.isEmpty()) {
                // Set.toString gives text like "[3, 7]"; stripping the brackets leaves "3, 7",
                // which is a valid IN list because every element is an Integer.
                String idList = assignees.toString().replace("[", "").replace("]", "");
                if (!idList.isEmpty()) {
                    cursor = db.rawQuery("SELECT id FROM employees WHERE id IN (" + idList + ")", null);
                    while (cursor.moveToNext()) {
                        existingAssignees.add(cursor.getInt(0));
                    }
                    cursor.close();
                }
            }

            // Every employee with a completion on this task is read, including those no longer
            // assigned; the filter below narrows it.
            cursor = db.rawQuery("SELECT employee_id FROM sys_task_completions WHERE task_id=? AND completed_at IS NOT NULL", new String[]{String.valueOf(taskId)});
            Set<Integer> finished = new HashSet<>();
            while (cursor.moveToNext()) {
                finished.add(cursor.getInt(0));
            }
            cursor.close();
            // Only the current assignees' completions count
            if (!existingAssignees.isEmpty()) finished.retainAll(existingAssignees);

            boolean allDone;
            // Example: assignees {3,7} with completions from {3,7,9} leave {3,7} after retainAll,
            // so all are done. With completions only from {3}, not all are done. When no assignee
            // still exists, any completion at all counts as done.
            if (!existingAssignees.isEmpty()) {
                allDone = finished.containsAll(existingAssignees);
            } else {
                allDone = !finished.isEmpty();
            }
            if (!existingAssignees.isEmpty() && finished.size() >= existingAssignees.size()) {
                allDone = true;
            }
            // With neither a live assignee nor any completion, the stored status is left unchanged
            // and false is returned.
            if (finished.isEmpty() && existingAssignees.isEmpty()) {
                return false;
            }

            String systemKey = allDone ? "in_review" : "in_progress";
            // A task already in a status equal to "Completado", ignoring case, keeps it while all
            // assignees are done.
            if (currentStatus != null && currentStatus.equalsIgnoreCase("Completado") && allDone) {
                return true;
            }
            String newStatus = allDone ? "in_review" : "En Progreso";
            Cursor colCursor = db.rawQuery("SELECT title FROM sys_kanban_columns WHERE project_id = ? AND system_key = ?", new String[]{String.valueOf(projectId), systemKey});
            if (colCursor.moveToFirst()) {
                newStatus = colCursor.getString(0);
            } else if (systemKey.equals("in_review")) {
                newStatus = "En Revisi\u00f3n";
            }
            colCursor.close();

            // The row is written only when the text actually changes.
            if (newStatus != null && !newStatus.equals(currentStatus)) {
                ContentValues cv = new ContentValues();
                cv.put("status", newStatus);
                db.update("sys_tasks", cv, "id=?", new String[]{String.valueOf(taskId)});
            }
            return allDone;
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null && !cursor.isClosed()) cursor.close();
            return false;
        }
    }

    public String getTaskCompletionNames(int taskId) {
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        Cursor c = null;
        try {
            // The inner join drops completions of employees that no longer exist; names are joined
            // with ", " in row order, and an empty string means none.
            c = db.rawQuery("SELECT e.name FROM sys_task_completions tc JOIN employees e ON tc.employee_id = e.id WHERE tc.task_id = ? AND tc.completed_at IS NOT NULL", new String[]{String.valueOf(taskId)});
            while (c.moveToNext()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(c.getString(0));
            }
        } catch (Exception e) { e.printStackTrace(); } finally { if (c != null) c.close(); }
        return sb.toString();
    }

    private void initDefaultData(SQLiteDatabase db) {
        // The default company config is inserted only when no company_config row exists, so values
        // saved through saveSettingsJson are kept.
        Cursor c = db.rawQuery("SELECT value FROM settings WHERE key = ?", new String[]{"company_config"});
        if (!c.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("key", "company_config");
            // The starting config as one JSON text; saveSettingsJson later replaces the whole
            // text, not single keys.
            values.put("value", "{\"companyName\": \"Selnelia\", \"retentionYears\": 4, \"enableHttps\": true, \"enableLan\": true, \"enablePublic\": true, \"telework_geolocation_required\": true}");
            db.insert("settings", null, values);
        }
        c.close();

        Cursor r = db.rawQuery("SELECT count(*) FROM pause_reasons", null);
        // Default pause reasons are inserted only into an empty table, and this runs only from
        // onCreate and the version 2 upgrade.
        if (r.moveToFirst() && r.getInt(0) == 0) {
            String[] reasons = {"Comida", "Desayuno", "Asuntos Personales"};
            for (String reason : reasons) {
                ContentValues values = new ContentValues();
                values.put("reason", reason);
                db.insert("pause_reasons", null, values);
            }
        }
        r.close();
    }

    public JSONObject getEmployeeById(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns null both when no employee has the id and when reading fails. The id is emitted
        // twice, as id and employeeId, and password carries the stored value as it is.
        Cursor cursor = db.rawQuery("SELECT * FROM employees WHERE id = ?", new String[]{String.valueOf(id)});
        try {
            if (cursor.moveToFirst()) {
                JSONObject emp = new JSONObject();
                emp.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                emp.put("employeeId", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                emp.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                emp.put("dni", cursor.getString(cursor.getColumnIndexOrThrow("dni")));
                emp.put("nss", cursor.getString(cursor.getColumnIndexOrThrow("nss")));
                emp.put("email", cursor.getString(cursor.getColumnIndexOrThrow("email")));
                emp.put("password", cursor.getString(cursor.getColumnIndexOrThrow("password")));
                emp.put("username", cursor.getString(cursor.getColumnIndexOrThrow("username")));
                emp.put("workHours", cursor.getString(cursor.getColumnIndexOrThrow("workHours")));
                emp.put("vacationDays", cursor.getInt(cursor.getColumnIndexOrThrow("vacationDays")));
                emp.put("photo", cursor.getString(cursor.getColumnIndexOrThrow("photo")));
                emp.put("role", cursor.getInt(cursor.getColumnIndexOrThrow("role")));
                emp.put("active", cursor.getInt(cursor.getColumnIndexOrThrow("active")));
                emp.put("teletrabajo", cursor.getInt(cursor.getColumnIndexOrThrow("teletrabajo")));
                String comp = cursor.getString(cursor.getColumnIndexOrThrow("compensation"));
                // Text starting with "{" is parsed into a nested object; if that text is not valid
                // JSON the exception is caught and the whole method returns null.
                if (comp != null && comp.startsWith("{")) {
                    emp.put("compensation", new JSONObject(comp));
                } else {
                    emp.put("compensation", comp);
                }
                return emp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return null;
    }

    public String getAllEmployees() {
        // The default role of 2 takes the branch that includes password and username.
        return getAllEmployees(2);
    }

    public String getAllEmployees(int requesterRole) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Each employee is built like getEmployeeById, without the employeeId key. The try wraps
        // the whole loop, so one compensation value that fails to parse ends the loop and returns
        // the employees read before it.
        Cursor cursor = db.rawQuery("SELECT * FROM employees", null);
        JSONArray array = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject emp = new JSONObject();
                emp.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                emp.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                emp.put("dni", cursor.getString(cursor.getColumnIndexOrThrow("dni")));
                emp.put("nss", cursor.getString(cursor.getColumnIndexOrThrow("nss")));
                emp.put("email", cursor.getString(cursor.getColumnIndexOrThrow("email")));
                // Mask sensitive data for lower roles
                if (requesterRole >= 2) {
                    emp.put("password", cursor.getString(cursor.getColumnIndexOrThrow("password")));
                    emp.put("username", cursor.getString(cursor.getColumnIndexOrThrow("username")));
                }
                emp.put("workHours", cursor.getString(cursor.getColumnIndexOrThrow("workHours")));
                emp.put("vacationDays", cursor.getInt(cursor.getColumnIndexOrThrow("vacationDays")));
                emp.put("photo", cursor.getString(cursor.getColumnIndexOrThrow("photo")));
                emp.put("role", cursor.getInt(cursor.getColumnIndexOrThrow("role")));
                emp.put("active", cursor.getInt(cursor.getColumnIndexOrThrow("active")));
                emp.put("teletrabajo", cursor.getInt(cursor.getColumnIndexOrThrow("teletrabajo")));
                String comp = cursor.getString(cursor.getColumnIndexOrThrow("compensation"));
                if (comp != null && comp.startsWith("{")) {
                    emp.put("compensation", new JSONObject(comp));
                } else {
                    emp.put("compensation", comp);
                }
                array.put(emp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return array.toString();
    }

    public String getPublicEmployees() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Only active employees and only id, name and photo.
        Cursor cursor = db.rawQuery("SELECT id, name, photo FROM employees WHERE active = 1", null);
        JSONArray array = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject emp = new JSONObject();
                emp.put("id", cursor.getInt(0));
                emp.put("name", cursor.getString(1));
                emp.put("photo", cursor.getString(2));
                array.put(emp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return array.toString();
    }

    public String getPauseReasons() {
        SQLiteDatabase db = this.getReadableDatabase();
        // No ORDER BY, so the order of reasons is whatever SQLite returns.
        Cursor cursor = db.rawQuery("SELECT reason FROM pause_reasons", null);
        JSONArray array = new JSONArray();
        while (cursor.moveToNext()) {
            array.put(cursor.getString(0));
        }
        cursor.close();
        return array.toString();
    }

    public String getSettingsJson() {
        SQLiteDatabase db = this.getReadableDatabase();
        String jsonStr = "{}";
        // Returns "{}" when no config row exists; otherwise the stored text is returned as it is,
        // not parsed or checked.
        Cursor cursor = db.rawQuery("SELECT value FROM settings WHERE key = ?", new String[]{"company_config"});
        if (cursor.moveToFirst()) {
            jsonStr = cursor.getString(0);
        }
        cursor.close();
        return jsonStr;
    }

    public boolean saveSettingsJson(String json) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", "company_config");
        values.put("value", json);
        // replace on the key primary key overwrites the whole config. The text is not checked as
        // JSON; a null value breaks the NOT NULL rule, replace then returns -1 and the method
        // false.
        long result = db.replace("settings", null, values);
        return result != -1;
    }
    
    public boolean addPauseReason(String reason) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("reason", reason);
        try {
            // insertOrThrow raises on the UNIQUE reason column, so a reason already present yields
            // false instead of a second row.
            long id = db.insertOrThrow("pause_reasons", null, values);
            return id != -1;
        } catch (Exception e) {
            return false;
        }
    }

    public void triggerSyncUpdate() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", "last_sync_update");
        // Stores the current epoch milliseconds as text under last_sync_update, replacing any
        // earlier value; getLastSyncUpdateTime reads it back.
        values.put("value", String.valueOf(System.currentTimeMillis()));
        db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public long getLastSyncUpdateTime() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns 0 when the key was never written or its text does not parse as a long.
        Cursor cursor = db.rawQuery("SELECT value FROM settings WHERE key = 'last_sync_update'", null);
        long lastUpdate = 0;
        if (cursor.moveToFirst()) {
            try {
                lastUpdate = Long.parseLong(cursor.getString(0));
            } catch (Exception e) {}
        }
        cursor.close();
        return lastUpdate;
    }

    public boolean deletePauseReason(String reason) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Exact, case-sensitive match on the reason text; false when nothing matched.
        int rows = db.delete("pause_reasons", "reason = ?", new String[]{reason});
        return rows > 0;
    }

    // --- Session Persistence Methods ---
    public boolean saveSession(String token, String jsonData) {
        // replace on the token primary key overwrites an existing session and resets its
        // created_at, so saving a session again also moves it later for pruneSessions.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("token", token);
        values.put("data", jsonData);
        values.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        long res = db.replace("sys_sessions", null, values);
        return res != -1;
    }

    /**
     * Builds a token-to-object map. The try wraps the loop, so one data value that is not valid
     * JSON stops reading and returns the sessions parsed before it.
     */
    public JSONObject loadSessions() {
        SQLiteDatabase db = this.getReadableDatabase();
        JSONObject all = new JSONObject();
        Cursor c = db.rawQuery("SELECT token, data FROM sys_sessions", null);
        try {
            while (c.moveToNext()) {
                String token = c.getString(0);
                String data = c.getString(1);
                all.put(token, new JSONObject(data));
            }
        } catch (Exception e) { e.printStackTrace(); } finally { c.close(); }
        return all;
    }

    public void clearSession(String token) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting an unknown token is not reported.
        db.delete("sys_sessions", "token = ?", new String[]{token});
    }
    public void logSystemActivity(String type, String message, String category) {
        // Each entry goes to logcat under a fixed tag as well as to the table.
        android.util.Log.d("SELNELIA_ACTIVITY", "[" + category + "] " + type + ": " + message);
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("message", message);
        values.put("category", category);
        // Stamp in "yyyy-MM-dd HH:mm:ss", the same text form pruneSystemActivity compares against.
        values.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        this.getWritableDatabase().insert("sys_activity", null, values);
    }
    
    public String getSystemActivity(String category, int limit) {
        SQLiteDatabase db = this.getReadableDatabase();
        // A null category returns all categories. limit is an int appended directly, so it cannot
        // carry SQL text; for example 50 returns the newest 50 rows by id, and in SQLite a
        // negative limit means no limit.
        String query = "SELECT * FROM sys_activity";
        String[] args = null;
        if (category != null) {
            query += " WHERE category = ?";
            args = new String[]{category};
        }
        query += " ORDER BY id DESC LIMIT " + limit;
        Cursor cursor = db.rawQuery(query, args);
        JSONArray array = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                obj.put("type", cursor.getString(cursor.getColumnIndexOrThrow("type")));
                obj.put("message", cursor.getString(cursor.getColumnIndexOrThrow("message")));
                obj.put("category", cursor.getString(cursor.getColumnIndexOrThrow("category")));
                // is_read is stored as 0 or 1 and emitted as a JSON boolean.
                obj.put("is_read", cursor.getInt(cursor.getColumnIndexOrThrow("is_read")) == 1);
                obj.put("created_at", cursor.getString(cursor.getColumnIndexOrThrow("created_at")));
                array.put(obj);
            }
        } catch (Exception e) { e.printStackTrace(); } finally { cursor.close(); }
        return array.toString();
    }
    
    public long addProject(String name, String color) {
        // Delegates with managers null, so the new project has NULL project_managers.
        return addProject(name, color, null);
    }

    public long addProject(String name, String color, String managers) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("color", color);
        values.put("project_managers", managers);
        // managers is stored verbatim as the comma list that getProjects and isProjectManager
        // match; created_at uses Date.toString() text.
        values.put("created_at", new Date().toString());
        return db.insert("sys_projects", null, values);
    }

    public boolean updateProject(int id, String name, String color, String startDate, String endDate) {
        // Passing null managers makes the full overload write NULL, so this shorter form clears
        // any project managers set before.
        return updateProject(id, name, color, startDate, endDate, null);
    }

    public boolean updateProject(int id, String name, String color, String startDate, String endDate, String managers) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("color", color);
        values.put("start_date", startDate);
        values.put("end_date", endDate);
        values.put("project_managers", managers);
        // Every field is written, nulls as NULL, so callers must pass the current values of fields
        // they mean to keep.
        int rows = db.update("sys_projects", values, "id = ?", new String[]{String.valueOf(id)});
        return rows > 0;
    }

    public boolean deleteProject(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // One transaction covers all deletes, so they stand or fall together.
        db.beginTransaction();
        try {
            String idArg = String.valueOf(id);
            // Delete dependencies first (Cascade might handle this, but being explicit is safer if FKs are off)
            db.execSQL("DELETE FROM sys_task_completions WHERE task_id IN (SELECT id FROM sys_tasks WHERE project_id=?)", new String[]{idArg});
            db.delete("sys_tasks", "project_id = ?", new String[]{idArg});
            db.delete("sys_milestones", "project_id = ?", new String[]{idArg});
            db.delete("sys_project_employees", "project_id = ?", new String[]{idArg});
            db.delete("sys_project_days", "project_id = ?", new String[]{idArg});
            db.delete("sys_project_groups", "project_id = ?", new String[]{idArg}); // Don't forget groups
            
            int rows = db.delete("sys_projects", "id = ?", new String[]{idArg});
            // Commits only when the project row existed; for an unknown id the transaction ends
            // without success, the child deletes are rolled back and false is returned.
            if (rows > 0) {
                db.setTransactionSuccessful();
                return true;
            }
        } catch (Exception e) { 
            e.printStackTrace(); 
        } finally { 
            db.endTransaction(); 
        }
        return false;
    }

    public String getProjects() {
        // -1 takes the unfiltered branch and lists every project.
        return getProjects(-1);
    }

    public String getProjects(int managerId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        Cursor cursor;
        if (managerId <= 0) {
            query = "SELECT * FROM sys_projects ORDER BY id DESC";
            cursor = db.rawQuery(query, null);
        } else {
            // Check if managerId is a whole entry in the project_managers CSV
            query = "SELECT * FROM sys_projects WHERE ',' || project_managers || ',' LIKE ? ORDER BY id DESC";
            // For managerId 4 the pattern is "%,4,%", which matches ",2,4," but not ",14,". A NULL
            // project_managers makes the concatenation NULL, so such projects never match.
            cursor = db.rawQuery(query, new String[]{"%," + String.valueOf(managerId) + ",%"});
        }
        JSONArray array = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject proj = new JSONObject();
                proj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                proj.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                proj.put("color", cursor.getString(cursor.getColumnIndexOrThrow("color")));
                proj.put("start_date", cursor.getString(cursor.getColumnIndexOrThrow("start_date")));
                proj.put("end_date", cursor.getString(cursor.getColumnIndexOrThrow("end_date")));
                proj.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")));
                proj.put("project_managers", cursor.getString(cursor.getColumnIndexOrThrow("project_managers")));
                array.put(proj);
            }
        } catch (Exception e) { e.printStackTrace(); } finally { cursor.close(); }
        return array.toString();
    }

    public boolean toggleProjectEmployee(int projectId, int employeeId, boolean assign) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (assign) {
            ContentValues values = new ContentValues();
            values.put("project_id", projectId);
            values.put("employee_id", employeeId);
            // A repeated assignment hits the composite primary key and returns false; unassigning
            // a missing pair also returns false.
            try { return db.insert("sys_project_employees", null, values) != -1; } catch (Exception e) { return false; }
        } else {
            int rows = db.delete("sys_project_employees", "project_id=? AND employee_id=?", new String[]{String.valueOf(projectId), String.valueOf(employeeId)});
            return rows > 0;
        }
    }

    public String getProjectEmployees(int projectId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Get explicit employees AND employees belonging to linked groups
        String sql = "SELECT DISTINCT employee_id FROM sys_project_employees WHERE project_id=? " +
                     "UNION " +
                     "SELECT wge.employee_id FROM sys_work_group_employees wge " +
                     "JOIN sys_project_groups pg ON wge.group_id = pg.group_id " +
                     "WHERE pg.project_id=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(projectId), String.valueOf(projectId)});
        JSONArray array = new JSONArray();
        while (cursor.moveToNext()) {
            array.put(cursor.getInt(0));
        }
        cursor.close();
        return array.toString();
    }

    public boolean toggleProjectDay(int projectId, String dateStr, boolean assign) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (assign) {
            ContentValues values = new ContentValues();
            values.put("project_id", projectId);
            values.put("date", dateStr);
            // The date is stored as the caller gives it; getProjectDays only finds dates that
            // start with the four-digit year and a dash.
            try { return db.insert("sys_project_days", null, values) != -1; } catch (Exception e) { return false; }
        } else {
            int rows = db.delete("sys_project_days", "project_id=? AND date=?", new String[]{String.valueOf(projectId), dateStr});
            return rows > 0;
        }
    }

    public String getProjectDays(int projectId, int year) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT date FROM sys_project_days WHERE project_id=? AND date LIKE ?";
        // The year is matched as a text prefix, the year followed by "-", so dates must be stored
        // with the year first.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(projectId), String.valueOf(year) + "-%"});
        JSONArray array = new JSONArray();
        while (cursor.moveToNext()) {
            array.put(cursor.getString(0));
        }
        cursor.close();
        return array.toString();
    }

    // --- Tasks ---
    public long addTask(int projectId, String name, String description, int assigneeId, String priority, String status, String startDate, String dueDate, String color, String assigneeIds) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("project_id", projectId);
        values.put("name", name);
        values.put("description", description);
        // A zero or negative assigneeId leaves assignee_id NULL, so only assignee_ids names the
        // assignees.
        if (assigneeId > 0) values.put("assignee_id", assigneeId);
        values.put("assignee_ids", assigneeIds);
        values.put("priority", priority); 
        values.put("status", status); 
        values.put("start_date", startDate);
        values.put("due_date", dueDate);
        // A null color falls back to the same value as the column default.
        values.put("color", (color == null) ? "#3b82f6" : color);
        long id = db.insert("sys_tasks", null, values);
        
        // Also clear any old completions for this new ID (unlikely but safe)
        if (id != -1) {
            try { db.delete("sys_task_completions", "task_id=?", new String[]{String.valueOf(id)}); } catch(Exception e) {}
        }
        return id;
    }

    public boolean updateTask(int taskId, String name, String description, Integer assigneeId, String priority, String status, String startDate, String dueDate, String color, String assigneeIds, String trashedAt, String completedAt, boolean replaceAssignees) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // null means "leave unchanged" for every field, so callers send only what changes;
        // assigneeId is an Integer for the same reason.
        if (name != null) values.put("name", name);
        if (description != null) values.put("description", description);
        if (assigneeId != null) values.put("assignee_id", assigneeId);
        if (priority != null) values.put("priority", priority);
        if (status != null) {
            values.put("status", status); 
             // Moving back to an open state or to trash resets per-employee completions
             if ("pending".equals(status) || "in_progress".equals(status) || "1".equals(status) || "trash".equals(status)) {
                 // Completion rows are deleted right away, before the task row itself is updated,
                 // and even if no task with this id exists.
                 try { db.delete("sys_task_completions", "task_id=?", new String[]{String.valueOf(taskId)}); } catch(Exception e) {}
             }
        }
        if (startDate != null) values.put("start_date", startDate);
        if (dueDate != null) values.put("due_date", dueDate);
        if (color != null) values.put("color", color);
        if (assigneeIds != null) values.put("assignee_ids", assigneeIds);
        if (trashedAt != null) {
            // The text "CLEAR" is a marker that sets trashed_at to NULL; any other non-null text
            // is stored as the trash date.
            if (trashedAt.equals("CLEAR")) {
                values.putNull("trashed_at");
            } else {
                values.put("trashed_at", trashedAt);
            }
        }
        
        // Handle status and completedAt
        boolean updateOk = true;
        // If status implies a reset (trash/pending/in_progress), completedAt is not processed
        if (!((status != null && ("trash".equals(status) || "pending".equals(status) || "in_progress".equals(status))) ||
              (completedAt == null || completedAt.length() <= 5 || completedAt.equalsIgnoreCase("null") || completedAt.trim().isEmpty()))) {
            try {
                int empId;
                if (assigneeId != null && assigneeId > 0) {
                    empId = assigneeId;
                } else {
                    // Fall back to the stored assignee, then the first of assignee_ids, then 1
                    Cursor tc = db.rawQuery("SELECT assignee_id, assignee_ids FROM sys_tasks WHERE id=?", new String[]{String.valueOf(taskId)});
                    if (tc.moveToFirst()) {
                        // getInt reads a NULL assignee_id as 0, which sends the choice on to
                        // assignee_ids.
                        empId = tc.getInt(0);
                        String aids = tc.getString(1);
                        if (empId <= 0) {
                            if (aids != null && !aids.isEmpty()) {
                                try {
                                    empId = Integer.parseInt(aids.split(",")[0].trim());
                                } catch (Exception e) { empId = 1; }
                            } else empId = 1;
                        }
                    } else empId = 1;
                    tc.close();
                }

                ContentValues cv = new ContentValues();
                cv.put("task_id", taskId);
                cv.put("employee_id", empId);
                cv.put("completed_at", completedAt);
                // replace rewrites the whole (task_id, employee_id) row, so for that employee
                // started_at becomes NULL and the duration in getProjectTasks is no longer
                // computed.
                db.replace("sys_task_completions", null, cv);
            } catch(Exception e) { e.printStackTrace(); }
            updateOk = true;
        } else if (replaceAssignees) {
            // Without a completion to record, replaceAssignees clears every employee's progress on
            // the task.
            db.delete("sys_task_completions", "task_id=?", new String[]{String.valueOf(taskId)});
        }
        
        // If every field was null, values is empty and SQLiteDatabase.update throws instead of
        // returning. updateOk is never set to false, so the result depends on the row count alone.
        int rows = db.update("sys_tasks", values, "id = ?", new String[]{String.valueOf(taskId)});
        return rows > 0 && updateOk;
    }
    
    // Helper for trash date Persistence
    public boolean updateTaskTrashDate(int taskId, String date) {
         // A null date clears trashed_at; any other value is stored as given.
         SQLiteDatabase db = this.getWritableDatabase();
         ContentValues val = new ContentValues();
         if (date == null) val.putNull("trashed_at");
         else val.put("trashed_at", date);
         return db.update("sys_tasks", val, "id = ?", new String[]{String.valueOf(taskId)}) > 0;
    }

    public boolean deleteTask(int taskId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Completions and comments are declared to cascade from the task when foreign keys are
        // enforced.
        int rows = db.delete("sys_tasks", "id=?", new String[]{String.valueOf(taskId)});
        return rows > 0;
    }

    public String getProjectTasks(int projectId) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Pre-load Employee -> Groups (Set) map to avoid per-task queries
        java.util.Map<Integer, Set<Integer>> empGroups = new java.util.HashMap<>();
        // One query maps each employee to their work groups linked to this project, so the task
        // loop can look groups up in memory instead of querying per task.
        String groupSql = "SELECT wge.employee_id, wge.group_id FROM sys_work_group_employees wge " + 
                          "JOIN sys_project_groups pg ON wge.group_id = pg.group_id " +
                          "WHERE pg.project_id = ?";
        Cursor groupCursor = db.rawQuery(groupSql, new String[]{String.valueOf(projectId)});
        while(groupCursor.moveToNext()) {
            int eId = groupCursor.getInt(0);
            int gId = groupCursor.getInt(1);
            if (!empGroups.containsKey(eId)) empGroups.put(eId, new HashSet<>());
            empGroups.get(eId).add(gId);
        }
        groupCursor.close();

        String query = "SELECT * FROM sys_tasks WHERE project_id = ? ORDER BY id ASC";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(projectId)});
        JSONArray array = new JSONArray();

        try {
            while (cursor.moveToNext()) {
                JSONObject task = new JSONObject();
                int tid = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                String assigneeIds = cursor.getString(cursor.getColumnIndexOrThrow("assignee_ids"));
                // getInt reads a NULL assignee_id as 0, which the checks for a value above zero
                // then exclude.
                int assigneeId = cursor.getInt(cursor.getColumnIndexOrThrow("assignee_id"));
                String startedIds = getTaskStartedIds(tid);
                String completedIds = getTaskCompletionIds(tid);
                String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));

                // Smart Grouping Logic
                Set<Integer> involvedGroups = new HashSet<>();
                // The task's groups are the project-linked groups of its single assignee and of
                // everyone in assignee_ids; for example assignee 3 in groups 1 and 2 gives "1,2",
                // in HashSet order.
                if (assigneeId > 0 && empGroups.containsKey(assigneeId)) {
                    involvedGroups.addAll(empGroups.get(assigneeId));
                }
                if (assigneeIds != null && !assigneeIds.isEmpty()) {
                    for(String idStr : assigneeIds.split(",")) {
                        try {
                            int eid = Integer.parseInt(idStr.trim());
                            if (empGroups.containsKey(eid)) {
                                involvedGroups.addAll(empGroups.get(eid));
                            }
                        } catch(Exception e) {}
                    }
                }
                
                StringBuilder groupsCsv = new StringBuilder();
                for(int gid : involvedGroups) {
                    if(groupsCsv.length()>0) groupsCsv.append(",");
                    groupsCsv.append(gid);
                }

                // Same rule as checkAndEnforceGlobalStatus: the list wins when non-empty,
                // otherwise the single assignee.
                Set<Integer> allAssignees = new HashSet<>();
                if (assigneeIds != null && !assigneeIds.isEmpty()) {
                    for (String sid : assigneeIds.split(",")) {
                        try { 
                            if(!sid.trim().isEmpty()) allAssignees.add(Integer.parseInt(sid.trim())); 
                        } catch(Exception ignored){}
                    }
                } else if (assigneeId > 0) allAssignees.add(assigneeId);

                // The board status is derived from the per-employee start/completion records
                try {
                    // startedCount counts every employee with a start stamp, assigned or not;
                    // completedCount below keeps only current assignees.
                    int startedCount = (startedIds != null && !startedIds.isEmpty()) ? startedIds.split(",").length : 0;
                    // Only the assignees' completions count
                    int completedCount = (completedIds != null && !completedIds.isEmpty())
                            ? (int) java.util.Arrays.stream(completedIds.split(",")).filter(cid -> allAssignees.contains(Integer.valueOf(cid.trim()))).count() : 0;
                    
                    boolean isDeleted = false;
                    String statusLower = (status != null) ? status.toLowerCase() : "";
                    // Statuses containing these fragments, compared in lower case, are treated as
                    // finished, trashed or archived and are never changed automatically.
                    if (statusLower.contains("completa") || statusLower.contains("termina") || statusLower.equals("completed") ||
                        statusLower.equals("trash") || statusLower.contains("papelera") || statusLower.contains("borrar") ||
                        statusLower.equals("archived") || statusLower.contains("archiv")) {
                        isDeleted = true;
                    }

                    if (!isDeleted) {
                        boolean modified = false;
                        String newStatus = status;
                        
                        // Move to "in_progress" once someone has started a pending task
                        if ((status == null || status.equals("pending") || status.equals("Por hacer")) && startedCount > 0) {
                            newStatus = "in_progress";
                            modified = true;
                        }
                        
                        // Move to "in_review" once every assignee has finished
                        if (!allAssignees.isEmpty() && (completedCount >= allAssignees.size())) {
                             if (!"completed".equals(status) && !"Completado".equals(status) && 
                                 !"in_review".equals(status) && !"En Revisión".equals(status)) {
                                 newStatus = "in_review";
                                 modified = true;
                             }
                        }

                        // This read also writes the derived status back to sys_tasks, and the JSON
                        // carries the new value.
                        if (modified) {
                            status = newStatus;
                            ContentValues cv = new ContentValues();
                            cv.put("status", newStatus);
                            db.update("sys_tasks", cv, "id=?", new String[]{String.valueOf(tid)});
                        }
                    }
                } catch(Exception e) { e.printStackTrace(); }

                task.put("id", tid);
                task.put("project_id", cursor.getInt(cursor.getColumnIndexOrThrow("project_id")));
                task.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                task.put("description", cursor.getString(cursor.getColumnIndexOrThrow("description")));
                task.put("status", status);
                task.put("priority", cursor.getString(cursor.getColumnIndexOrThrow("priority")));
                task.put("start_date", cursor.getString(cursor.getColumnIndexOrThrow("start_date")));
                task.put("due_date", cursor.getString(cursor.getColumnIndexOrThrow("due_date")));
                task.put("color", cursor.getString(cursor.getColumnIndexOrThrow("color")));
                task.put("assignee_ids", assigneeIds);
                task.put("assignee_groups", groupsCsv.toString());
                task.put("completed_by_names", getTaskCompletionNames(tid));
                task.put("completed_by_ids", completedIds);
                task.put("started_by_ids", startedIds);
                
                // Total effective time and duration per employee
                long totalDuration = 0;
                JSONObject durationsMap = new JSONObject();
                Cursor timeCursor = db.rawQuery("SELECT employee_id, started_at, completed_at FROM sys_task_completions WHERE task_id = ?", new String[]{String.valueOf(tid)});
                try {
                    while(timeCursor.moveToNext()) {
                        int eid = timeCursor.getInt(0);
                        String s = timeCursor.getString(1);
                        String c = timeCursor.getString(2);
                        // Only rows with both stamps count. For example a start at 10:00:00 and
                        // completion at 11:30:00 on the same day add 90 minutes;
                        // employee_durations is emitted as JSON text, not a nested object.
                        if (s != null && c != null) {
                            long mins = calculateDurationMinutes(s, c);
                            totalDuration += mins;
                            durationsMap.put(String.valueOf(eid), mins);
                        }
                    }
                } finally {
                    timeCursor.close();
                }
                task.put("total_duration_minutes", totalDuration);
                task.put("employee_durations", durationsMap.toString());

                // Latest completion time
                String latestCompletion = null;
                // MAX compares the stored text, which follows time order only while all stamps
                // share one format; NULL completions are ignored and a task with none gives null.
                Cursor compCursor = db.rawQuery("SELECT MAX(completed_at) FROM sys_task_completions WHERE task_id = ?", new String[]{String.valueOf(tid)});
                if (compCursor.moveToFirst()) {
                    latestCompletion = compCursor.getString(0);
                }
                compCursor.close();
                task.put("completed_at", latestCompletion);
                task.put("trashed_at", cursor.getString(cursor.getColumnIndexOrThrow("trashed_at")));
                array.put(task);
            }
        } catch (Exception e) {
            // Stop at the first unreadable task and return what was collected
        } finally {
            cursor.close();
        }
        return array.toString();
    }


    public String getTaskCompletionIds(int taskId) {
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        // Employee ids with a completion as a comma list without spaces, for example "3,7"; empty
        // text when none.
        Cursor c = db.rawQuery("SELECT employee_id FROM sys_task_completions WHERE task_id = ? AND completed_at IS NOT NULL", new String[]{String.valueOf(taskId)});
        while(c.moveToNext()) {
            if (sb.length() > 0) sb.append(",");
            sb.append(c.getInt(0));
        }
        c.close();
        return sb.toString();
    }

    public String getTaskTimeDetails(int taskId) {
        SQLiteDatabase db = this.getReadableDatabase();
        JSONArray details = new JSONArray();
        // Includes rows that are only started; durationMinutes is 0 unless both stamps exist. The
        // inner join leaves out employees who no longer exist.
        Cursor c = db.rawQuery("SELECT tc.*, e.name as employeeName FROM sys_task_completions tc JOIN employees e ON tc.employee_id = e.id WHERE tc.task_id = ?", new String[]{String.valueOf(taskId)});
        try {
            while(c.moveToNext()) {
                JSONObject obj = new JSONObject();
                String s = c.getString(c.getColumnIndexOrThrow("started_at"));
                String f = c.getString(c.getColumnIndexOrThrow("completed_at")); 
                
                obj.put("employeeId", c.getInt(c.getColumnIndexOrThrow("employee_id")));
                obj.put("employeeName", c.getString(c.getColumnIndexOrThrow("employeeName")));
                obj.put("started_at", s);
                obj.put("completed_at", f);
                obj.put("durationMinutes", (s != null && f != null) ? calculateDurationMinutes(s, f) : 0);
                details.put(obj);
            }
        } catch(Exception e) { e.printStackTrace(); } finally { c.close(); }
        return details.toString();
    }

    private long calculateDurationMinutes(String startStr, String endStr) {
        try {
            Date start = parseIso(startStr);
            Date end = parseIso(endStr);
            if (start != null && end != null) {
                // A completion earlier than its start gives 0; integer division truncates, so 150
                // seconds give 2 minutes. Text that no pattern parses also gives 0.
                long diff = end.getTime() - start.getTime();
                if (diff < 0) return 0;
                return diff / (60 * 1000);
            }
        } catch (Exception e) { }
        return 0;
    }

    private Date parseIso(String s) {
        String[] patterns = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss"
        };
        // Patterns are tried in order and the first that parses wins. Only the pattern ending in Z
        // is read as UTC; the others use the device time zone. A "yyyy-MM-dd HH:mm:ss" stamp fails
        // the first pattern at the T and matches the second; an ISO stamp without milliseconds
        // fails the first two and matches the third.
        for (String p : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.US);
                if (p.endsWith("'Z'")) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf.parse(s);
            } catch (Exception e) {}
        }
        return null;
    }

    public String getTaskStartedIds(int taskId) {
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        // Like getTaskCompletionIds but for started_at, so an employee who started and finished
        // appears in both lists.
        Cursor c = db.rawQuery("SELECT employee_id FROM sys_task_completions WHERE task_id = ? AND started_at IS NOT NULL", new String[]{String.valueOf(taskId)});
        while(c.moveToNext()) {
            if (sb.length() > 0) sb.append(",");
            sb.append(c.getInt(0));
        }
        c.close();
        return sb.toString();
    }

    public String getTasksForEmployeeDate(int employeeId, String date) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Open tasks whose date range covers the given date; a missing start or due date is open-ended
        String query = "SELECT t.*, p.name as project_name, kc.system_key FROM sys_tasks t " +
                       "JOIN sys_projects p ON t.project_id = p.id " +
                       "LEFT JOIN sys_kanban_columns kc ON t.project_id = kc.project_id AND t.status = kc.title " +
                       "WHERE ((t.start_date <= ? OR t.start_date IS NULL) AND (t.due_date >= ? OR t.due_date IS NULL)) " +
                       "AND (kc.system_key IN ('pending', 'in_progress', 'in_review') OR t.status = 'pending' OR t.status = 'in_progress')";

        // The same date fills both placeholders: the task must have started on or before it and be
        // due on or after it.
        Cursor cursor = db.rawQuery(query, new String[]{date, date});
        JSONArray array = new JSONArray();
        while (cursor.moveToNext()) {
            // Check assignment (Individual or Multiple)
            boolean isAssigned = false;
            int singleAssignee = cursor.getInt(cursor.getColumnIndexOrThrow("assignee_id"));
            if (singleAssignee == employeeId) isAssigned = true;
            else {
                String multiIds = cursor.getString(cursor.getColumnIndexOrThrow("assignee_ids"));
                if (multiIds != null) {
                    String[] ids = multiIds.split(",");
                    // Whole-entry match after trimming, so employee 3 matches "1, 3" but not "13".
                    for(String id : ids) if(id.trim().equals(String.valueOf(employeeId))) isAssigned = true;
                }
            }
            
            if (isAssigned) {
                try {
                    JSONObject t = new JSONObject();
                    int taskId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    t.put("id", taskId);
                    t.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    t.put("project_name", cursor.getString(cursor.getColumnIndexOrThrow("project_name")));
                    t.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")));
                    t.put("system_key", cursor.getString(cursor.getColumnIndexOrThrow("system_key")));
                    t.put("assignee_id", cursor.getInt(cursor.getColumnIndexOrThrow("assignee_id")));
                    t.put("assignee_ids", cursor.getString(cursor.getColumnIndexOrThrow("assignee_ids")));
                    t.put("started_by_ids", getTaskStartedIds(taskId));
                    t.put("completed_by_ids", getTaskCompletionIds(taskId));
                    t.put("priority", cursor.getString(cursor.getColumnIndexOrThrow("priority")));
                    t.put("description", cursor.getString(cursor.getColumnIndexOrThrow("description")));
                    t.put("start_date", cursor.getString(cursor.getColumnIndexOrThrow("start_date")));
                    t.put("due_date", cursor.getString(cursor.getColumnIndexOrThrow("due_date")));
                    
                    // Check if this employee finished it
                    Cursor cc = db.rawQuery("SELECT count(*) FROM sys_task_completions WHERE task_id=? AND employee_id=? AND completed_at IS NOT NULL", new String[]{String.valueOf(taskId), String.valueOf(employeeId)});
                    // Tells whether this employee, not the task as a whole, has a completion
                    // recorded.
                    boolean iFinished = false;
                    if(cc.moveToFirst()) iFinished = cc.getInt(0) > 0;
                    t.put("is_finished_by_user", iFinished);
                    cc.close();

                    array.put(t);
                } catch (Exception e) {}
            }
        }
        cursor.close();
        return array.toString();
    }

    public String getTasksForEmployeeDateRange(int employeeId, String startDate, String endDate) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT t.*, p.name as project_name, kc.system_key FROM sys_tasks t " +
                       "JOIN sys_projects p ON t.project_id = p.id " +
                       "LEFT JOIN sys_kanban_columns kc ON t.project_id = kc.project_id AND t.status = kc.title " +
                       "WHERE ((t.start_date <= ? OR t.start_date IS NULL) AND (t.due_date >= ? OR t.due_date IS NULL)) " +
                       "AND (kc.system_key IN ('pending', 'in_progress', 'in_review') OR t.status = 'pending' OR t.status = 'in_progress') " +
                       "AND t.trashed_at IS NULL";

        // Overlap test: a task counts when it starts on or before the range end and is due on or
        // after the range start, hence endDate is bound first and startDate second.
        Cursor cursor = db.rawQuery(query, new String[]{endDate, startDate});
        JSONArray array = new JSONArray();
        while (cursor.moveToNext()) {
            boolean isAssigned = false;
            int singleAssignee = cursor.getInt(cursor.getColumnIndexOrThrow("assignee_id"));
            if (singleAssignee == employeeId) isAssigned = true;
            else {
                String multiIds = cursor.getString(cursor.getColumnIndexOrThrow("assignee_ids"));
                if (multiIds != null) {
                    String[] ids = multiIds.split(",");
                    for(String id : ids) if(id.trim().equals(String.valueOf(employeeId))) isAssigned = true;
                }
            }
            if (isAssigned) {
                try {
                    JSONObject t = new JSONObject();
                    int taskId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                    t.put("id", taskId);
                    t.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    t.put("project_name", cursor.getString(cursor.getColumnIndexOrThrow("project_name")));
                    t.put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")));
                    t.put("system_key", cursor.getString(cursor.getColumnIndexOrThrow("system_key")));
                    t.put("assignee_id", cursor.getInt(cursor.getColumnIndexOrThrow("assignee_id")));
                    t.put("assignee_ids", cursor.getString(cursor.getColumnIndexOrThrow("assignee_ids")));
                    t.put("started_by_ids", getTaskStartedIds(taskId));
                    t.put("completed_by_ids", getTaskCompletionIds(taskId));
                    t.put("due_date", cursor.getString(cursor.getColumnIndexOrThrow("due_date")));
                    t.put("start_date", cursor.getString(cursor.getColumnIndexOrThrow("start_date")));
                    t.put("priority", cursor.getString(cursor.getColumnIndexOrThrow("priority")));
                    t.put("color", cursor.getString(cursor.getColumnIndexOrThrow("color")));
                    t.put("description", cursor.getString(cursor.getColumnIndexOrThrow("description")));
                    
                    Cursor finishCheck = db.rawQuery("SELECT count(*) FROM sys_task_completions WHERE task_id=? AND employee_id=? AND completed_at IS NOT NULL", 
                        new String[]{String.valueOf(taskId), String.valueOf(employeeId)});
                    t.put("is_finished_by_user", finishCheck.moveToFirst() && finishCheck.getInt(0) > 0);
                    finishCheck.close();
                    
                    array.put(t);
                } catch(Exception e) {}
            }
        }
        cursor.close();
        return array.toString();
    }

    // --- Milestones ---
    public long addMilestone(int projectId, String name, String date) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("project_id", projectId);
        values.put("name", name);
        values.put("date", date);
        // Returns the new id, or -1 when the insert fails.
        return db.insert("sys_milestones", null, values);
    }

    public boolean deleteMilestone(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        int rows = db.delete("sys_milestones", "id=?", new String[]{String.valueOf(id)});
        return rows > 0;
    }
    
    public String getProjectMilestones(int projectId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM sys_milestones WHERE project_id=? ORDER BY date ASC";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(projectId)});
        JSONArray array = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject m = new JSONObject();
                // Columns are read by position: 0 id, 2 name, 3 date, following the order in the
                // table definition.
                m.put("id", cursor.getInt(0));
                m.put("name", cursor.getString(2));
                m.put("date", cursor.getString(3));
                array.put(m);
            }
        } catch (Exception e) {} finally { cursor.close(); }
        return array.toString();
    }

    public java.util.List<JSONObject> getKanbanColumns(int projectId) {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM sys_kanban_columns WHERE project_id=? ORDER BY order_index ASC";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(projectId)});
        if (cursor.moveToFirst()) {
            do {
                try {
                    JSONObject obj = new JSONObject();
                    // Read by position, 0 id and 2 to 6 for title, wip_limit, order_index,
                    // is_fixed and system_key, in that order; a row that fails to convert is
                    // skipped on its own.
                    obj.put("id", cursor.getInt(0));
                    obj.put("title", cursor.getString(2));
                    obj.put("wipLimit", cursor.getInt(3));
                    obj.put("orderIndex", cursor.getInt(4));
                    obj.put("isFixed", cursor.getInt(5) == 1);
                    obj.put("systemKey", cursor.getString(6));
                    list.add(obj);
                } catch(Exception e) {}
            } while(cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public long addKanbanColumn(int projectId, String title, int wipLimit, int isFixed, String systemKey) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("project_id", projectId);
        cv.put("title", title);
        cv.put("wip_limit", wipLimit);
        cv.put("is_fixed", isFixed);
        if (systemKey != null) cv.put("system_key", systemKey);
        
        // Find max order index
        Cursor c = db.rawQuery("SELECT MAX(order_index) FROM sys_kanban_columns WHERE project_id=?", new String[]{String.valueOf(projectId)});
        int idx = 0;
        // MAX over no rows is NULL, which getInt reads as 0, so the first column of a project gets
        // order_index 1 and each later one the current maximum plus one.
        if (c.moveToFirst()) idx = c.getInt(0) + 1;
        c.close();
        cv.put("order_index", idx);

        return db.insert("sys_kanban_columns", null, cv);
    }

    /**
     * system_key and is_fixed are left as they are. Tasks are matched to columns by title text, so
     * renaming a column does not change the status of tasks already in it.
     */
    public boolean updateKanbanColumn(int colId, String title, int wipLimit, int orderIndex) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("wip_limit", wipLimit);
        cv.put("order_index", orderIndex);
        return db.update("sys_kanban_columns", cv, "id = ?", new String[]{String.valueOf(colId)}) > 0;
    }

    public boolean deleteKanbanColumn(int colId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Tasks whose status equals the deleted column's title keep that text.
        return db.delete("sys_kanban_columns", "id = ?", new String[]{String.valueOf(colId)}) > 0;
    }

    public String getTaskComments(int taskId) {
        SQLiteDatabase db = this.getReadableDatabase();
        JSONArray array = new JSONArray();
        Cursor c = db.rawQuery("SELECT * FROM sys_task_kanban_comments WHERE task_id = ? ORDER BY id ASC", new String[]{String.valueOf(taskId)});
        try {
            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();
                // Read by position: 0 id, 3 author_name, 4 comment, 5 created_at, in the table's
                // column order.
                obj.put("id", c.getInt(0));
                obj.put("comment", c.getString(4));
                obj.put("author_name", c.getString(3));
                obj.put("created_at", c.getString(5));
                array.put(obj);
            }
        } catch (Exception e) {} finally { c.close(); }
        return array.toString();
    }

    public boolean addTaskComment(int taskId, Integer employeeId, String authorName, String comment) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("task_id", taskId);
        if (employeeId != null) cv.put("employee_id", employeeId);
        cv.put("author_name", authorName);
        cv.put("comment", comment);
        // UTC stamp with milliseconds, the first pattern parseIso accepts.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        cv.put("created_at", sdf.format(new Date()));
        return db.insert("sys_task_kanban_comments", null, cv) != -1;
    }
    public boolean toggleProjectGroup(int projectId, int groupId, boolean assigned) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (assigned) {
            ContentValues values = new ContentValues();
            values.put("project_id", projectId);
            values.put("group_id", groupId);
            // CONFLICT_IGNORE means linking a pair that already exists raises no error.
            return db.insertWithOnConflict("sys_project_groups", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
        } else {
            return db.delete("sys_project_groups", "project_id = ? AND group_id = ?", 
                new String[]{String.valueOf(projectId), String.valueOf(groupId)}) > 0;
        }
    }

    public String getProjectGroups(int projectId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT g.id, g.name, g.color FROM sys_work_groups g " +
                       "JOIN sys_project_groups pg ON g.id = pg.group_id " +
                       "WHERE pg.project_id = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(projectId)});
        JSONArray array = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject g = new JSONObject();
                g.put("id", cursor.getInt(0));
                g.put("name", cursor.getString(1));
                g.put("color", cursor.getString(2));
                array.put(g);
            }
        } catch (Exception e) {} finally { cursor.close(); }
        return array.toString();
    }

    public long addSickLeave(int employeeId, String startDate, String endDate, Integer status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("employeeId", employeeId);
        values.put("start_date", startDate);
        // An empty or null endDate stores NULL, which isEmployeeOnSickLeave treats as an
        // open-ended leave; a null status keeps the column default.
        if (endDate != null && !endDate.isEmpty()) {
            values.put("end_date", endDate);
        } else {
            values.putNull("end_date");
        }
        if (status != null) values.put("status", status);
        return db.insert("sick_leaves", null, values);
    }

    public String getSickLeaves(Integer employeeId) {
        // Passes no status, so leaves of every status are returned.
        return getSickLeaves(employeeId, null);
    }

    public String getSickLeaves(Integer employeeId, Integer status) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT sl.*, e.name as employeeName FROM sick_leaves sl JOIN employees e ON sl.employeeId = e.id ";
        java.util.List<String> args = new java.util.ArrayList<>();
        
        // The WHERE clause and its arguments are built in step; for example employee 5 with no
        // status gives "WHERE sl.employeeId = ? ORDER BY sl.start_date DESC" with one argument.
        // The inner join drops leaves of employees that no longer exist.
        if (employeeId != null || status != null) {
            query += "WHERE ";
            if (employeeId != null) {
                query += "sl.employeeId = ? ";
                args.add(String.valueOf(employeeId));
            }
            if (status != null) {
                if (employeeId != null) query += "AND ";
                query += "sl.status = ? ";
                args.add(String.valueOf(status));
            }
        }
        
        query += "ORDER BY sl.start_date DESC";
        
        Cursor cursor = db.rawQuery(query, args.isEmpty() ? null : args.toArray(new String[0]));
        JSONArray array = new JSONArray();
        try {
            while (cursor.moveToNext()) {
                JSONObject sl = new JSONObject();
                sl.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                sl.put("employeeId", cursor.getInt(cursor.getColumnIndexOrThrow("employeeId")));
                sl.put("employeeName", cursor.getString(cursor.getColumnIndexOrThrow("employeeName")));
                sl.put("start_date", cursor.getString(cursor.getColumnIndexOrThrow("start_date")));
                sl.put("end_date", cursor.getString(cursor.getColumnIndexOrThrow("end_date")));
                sl.put("status", cursor.getInt(cursor.getColumnIndexOrThrow("status")));
                array.put(sl);
            }
        } catch (Exception e) { e.printStackTrace(); } finally { cursor.close(); }
        return array.toString();
    }

    public boolean updateSickLeave(int id, String start, String end) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("start_date", start);
        // An empty or null end stores NULL and reopens the leave.
        if (end != null && !end.isEmpty()) v.put("end_date", end);
        else v.putNull("end_date");
        return db.update("sick_leaves", v, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean updateSickLeaveStatus(int id, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("status", status);
        return db.update("sick_leaves", v, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean deleteSickLeave(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("sick_leaves", "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean isEmployeeOnSickLeave(int employeeId, String date) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Text comparison of dates, with a NULL end date meaning the leave is still open; status
        // is not part of the filter.
        Cursor c = db.rawQuery("SELECT count(*) FROM sick_leaves WHERE employeeId = ? AND start_date <= ? AND (end_date >= ? OR end_date IS NULL)", new String[]{String.valueOf(employeeId), date, date});
        boolean result = false;
        if (c.moveToFirst()) result = c.getInt(0) > 0;
        c.close();
        return result;
    }

    public boolean isEmployeeOnVacation(int employeeId, String date) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Exact match on one vacation day row, whatever its type or status.
        Cursor c = db.rawQuery("SELECT count(*) FROM vacations WHERE employeeId = ? AND date = ?", new String[]{String.valueOf(employeeId), date});
        boolean result = false;
        if (c.moveToFirst()) result = c.getInt(0) > 0;
        c.close();
        return result;
    }

    public boolean isProjectManager(int employeeId) {
        if (employeeId <= 0) return false;
        SQLiteDatabase db = this.getReadableDatabase();
        // Check if employeeId is in the CSV list of project_managers
        Cursor c = db.rawQuery("SELECT id FROM sys_projects WHERE ',' || project_managers || ',' LIKE ? LIMIT 1", 
            new String[]{"%," + String.valueOf(employeeId) + ",%"});
        boolean result = c.moveToFirst();
        c.close();
        return result;
    }

    // --- Validated Reports History ---
    public long addValidatedReport(String csv, String hash, String employeeName, String date, String filePath, String fileName, int reportMonth, int reportYear, Integer reportEmployeeId, String installationId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("csv", csv);
        values.put("hash", hash);
        values.put("employeeName", employeeName);
        values.put("date", date);
        values.put("filePath", filePath);
        values.put("fileName", fileName);
        values.put("report_month", reportMonth);
        values.put("report_year", reportYear);
        if (reportEmployeeId != null) values.put("employee_id", reportEmployeeId);
        values.put("installation_id", installationId);
        // Locale.US stamp in the same text form pruneValidatedReports compares against.
        values.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        return db.insert("validated_reports", null, values);
    }

    public String getValidatedReportsHistory() {
        SQLiteDatabase db = this.getReadableDatabase();
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        String query = "SELECT * FROM validated_reports ORDER BY id DESC";
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                obj.put("csv", cursor.getString(cursor.getColumnIndexOrThrow("csv")));
                obj.put("hash", cursor.getString(cursor.getColumnIndexOrThrow("hash")));
                obj.put("employeeName", cursor.getString(cursor.getColumnIndexOrThrow("employeeName")));
                // A NULL employee_id puts null, and org.json removes the key for a null value, so
                // such entries lack employeeId.
                obj.put("employeeId", cursor.isNull(cursor.getColumnIndexOrThrow("employee_id")) ? null : cursor.getInt(cursor.getColumnIndexOrThrow("employee_id")));
                obj.put("date", cursor.getString(cursor.getColumnIndexOrThrow("date")));
                obj.put("filePath", cursor.getString(cursor.getColumnIndexOrThrow("filePath")));
                obj.put("fileName", cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
                obj.put("reportMonth", cursor.getInt(cursor.getColumnIndexOrThrow("report_month")));
                obj.put("reportYear", cursor.getInt(cursor.getColumnIndexOrThrow("report_year")));
                obj.put("installation_id", cursor.getString(cursor.getColumnIndexOrThrow("installation_id")));
                obj.put("created_at", cursor.getString(cursor.getColumnIndexOrThrow("created_at")));
                array.put(obj);
            }
        } catch (Exception e) { e.printStackTrace(); } finally { if(cursor!=null) cursor.close(); }
        return array.toString();
    }

    public JSONObject getValidatedReportById(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Only the stored file location is returned; null when no report has the id.
        Cursor cursor = db.rawQuery("SELECT filePath, fileName FROM validated_reports WHERE id = ?", new String[]{String.valueOf(id)});
        JSONObject obj = null;
        if (cursor.moveToFirst()) {
            try {
                obj = new JSONObject();
                obj.put("filePath", cursor.getString(0));
                obj.put("fileName", cursor.getString(1));
            } catch (Exception e) { e.printStackTrace(); }
        }
        cursor.close();
        return obj;
    }

    public boolean deleteValidatedReport(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        int rows = db.delete("validated_reports", "id = ?", new String[]{String.valueOf(id)});
        return rows > 0;
    }

    // --- Database Maintenance ---

    public boolean vacuumDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // File length before and after VACUUM gives the reclaimed space, which is logged
            // through logSystemActivity.
            long sizeBefore = new java.io.File(context.getDatabasePath(DATABASE_NAME).getAbsolutePath()).length();
            db.execSQL("VACUUM");
            long sizeAfter = new java.io.File(context.getDatabasePath(DATABASE_NAME).getAbsolutePath()).length();
            logSystemActivity("INFO", "Optimización de base de datos completada. Espacio recuperado: " + formatFileSize(sizeBefore - sizeAfter), "system");
            return true;
        } catch (Exception e) { e.printStackTrace(); return false; }
    }

    public int pruneSessions(int days) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Calculate cutoff
            java.util.Calendar cal = java.util.Calendar.getInstance();
            // The cutoff is now minus the given days, formatted like the stored stamps, so the
            // text comparison in the delete acts as a time comparison; for example days 30 removes
            // sessions saved more than 30 days ago. Returns the deleted count, or -1 on error.
            cal.add(java.util.Calendar.DAY_OF_MONTH, -days);
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
            return db.delete("sys_sessions", "created_at < ?", new String[]{dateStr});
        } catch (Exception e) { e.printStackTrace(); return -1; }
    }

    public int pruneSystemActivity(int days) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            // Same cutoff rule as pruneSessions, applied to activity entries.
            cal.add(java.util.Calendar.DAY_OF_MONTH, -days);
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
            return db.delete("sys_activity", "created_at < ?", new String[]{dateStr});
        } catch (Exception e) { e.printStackTrace(); return -1; }
    }

    public int pruneValidatedReports(int days) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            // Same cutoff rule as pruneSessions, applied to validated reports by their created_at.
            cal.add(java.util.Calendar.DAY_OF_MONTH, -days);
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
            return db.delete("validated_reports", "created_at < ?", new String[]{dateStr});
        } catch (Exception e) { e.printStackTrace(); return -1; }
    }

    public JSONObject getDatabaseStats() {
        JSONObject stats = new JSONObject();
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("\n--- DATABASE DIAGNOSTICS ---\n");
        try {
            java.io.File dbFile = context.getDatabasePath(DATABASE_NAME);
            stats.put("total_file_size_bytes", dbFile.length());
            // Human readable size
            String size = formatFileSize(dbFile.length());
            stats.put("total_file_size_formatted", size);
            sb.append("Total Size: ").append(size).append("\n");

            String[] tablesInOrder = {
                "employees", "attendance", "pauses", "vacations", "settings", "pause_reasons", "vacation_types",
                "sys_projects", "sys_project_employees", "sys_project_days", "sys_work_groups", "sys_work_group_employees",
                "sys_project_groups", "sys_tasks", "sys_task_kanban_comments", "sys_kanban_columns",
                "sys_milestones", "sys_task_completions", "sick_leaves", "sys_sessions", "validated_reports", "sys_activity"
            };

            // Table names come from this fixed list, so the concatenated SQL never takes outside
            // text; the try wraps the loop, so a missing table ends counting and the counts
            // gathered so far are returned.
            JSONObject tableCounts = new JSONObject();
            for (int i = 0; i < tablesInOrder.length; i++) {
                String t = tablesInOrder[i];
                Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + t, null);
                if (c.moveToFirst()) {
                    int count = c.getInt(0);
                    tableCounts.put(t, count);
                    sb.append("- ").append(t).append(": ").append(count).append(" rows\n");
                }
                c.close();
            }
            stats.put("table_counts", tableCounts);
            sb.append("----------------------------\n");
            android.util.Log.d("SELNELIA_STATS", sb.toString());
        } catch (Exception e) { e.printStackTrace(); }
        return stats;
    }

    private String formatFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // digitGroups is the whole part of the size's logarithm in base 1024; for 1536 bytes that
        // is 1, giving 1536 / 1024 = 1.5 and "1.5 KB". Zero or negative sizes print "0 B".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new java.text.DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    // --- Vacation Types (Banks) ---
    public boolean addVacationType(int employeeId, String name, int daysLimit, int year) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("employeeId", employeeId);
        cv.put("name", name);
        cv.put("daysLimit", daysLimit);
        cv.put("year", year);
        // Returns false when the insert fails.
        return db.insert("vacation_types", null, cv) != -1;
    }

    public boolean deleteVacationType(int typeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Days booked on the type are removed first, then the type itself, in two separate
        // statements without a transaction.
        db.delete("vacations", "typeId = ?", new String[]{String.valueOf(typeId)});
        return db.delete("vacation_types", "id = ?", new String[]{String.valueOf(typeId)}) > 0;
    }

    public String getVacationTypes(int employeeId, int year) {
        SQLiteDatabase db = this.getReadableDatabase();
        JSONArray array = new JSONArray();
        // First the banks defined for the requested year, then the carry-over entries below.
        Cursor cursor = db.rawQuery("SELECT * FROM vacation_types WHERE employeeId = ? AND year = ?", new String[]{String.valueOf(employeeId), String.valueOf(year)});
        try {
            while (cursor.moveToNext()) {
                JSONObject type = new JSONObject();
                type.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                type.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                type.put("daysLimit", cursor.getInt(cursor.getColumnIndexOrThrow("daysLimit")));
                type.put("year", cursor.getInt(cursor.getColumnIndexOrThrow("year")));
                array.put(type);
            }
        } catch (Exception e) { e.printStackTrace(); } finally { cursor.close(); }

        // Carryover from previous year
        if (year > 2000) {
            // 1. Get employee base vacationDays (standard)
            Cursor empCursor = db.rawQuery("SELECT vacationDays FROM employees WHERE id = ?", new String[]{String.valueOf(employeeId)});
            // Falls back to 30 when the employee row is missing.
            int baseDays = 30;
            if (empCursor.moveToFirst()) baseDays = empCursor.getInt(0);
            empCursor.close();

            int prevYear = year - 1;
            
            // 2. Count used from previous year (standard vacations only)
            Cursor usedCursor = db.rawQuery("SELECT count(*) FROM vacations WHERE employeeId = ? AND (typeId = 0 OR typeId IS NULL) AND date LIKE ?", 
                    new String[]{String.valueOf(employeeId), String.valueOf(prevYear) + "-%"});
            int usedPrev = 0;
            if (usedCursor.moveToFirst()) usedPrev = usedCursor.getInt(0);
            usedCursor.close();

            // Example: a base of 30 with 22 standard days used last year adds an entry of 8 days.
            // Its id is minus that year, so it never equals a real type id, which are positive.
            int remainingPrev = baseDays - usedPrev;
            if (remainingPrev > 0) {
                try {
                    JSONObject carry = new JSONObject();
                    carry.put("id", -prevYear); // Use negative ID to avoid collision with real type IDs
                    carry.put("name", "Vacaciones (" + prevYear + ")");
                    carry.put("daysLimit", remainingPrev);
                    carry.put("year", prevYear);
                    array.put(carry);
                } catch (Exception e) {}
            }

            // 3. CUSTOM TYPES CARRYOVER
            Cursor customTypes = db.rawQuery("SELECT * FROM vacation_types WHERE employeeId = ? AND year < ? ORDER BY year ASC", new String[]{String.valueOf(employeeId), String.valueOf(year)});
            try {
                while (customTypes.moveToNext()) {
                    int typeId = customTypes.getInt(customTypes.getColumnIndexOrThrow("id"));
                    int typeLimit = customTypes.getInt(customTypes.getColumnIndexOrThrow("daysLimit"));
                    String typeName = customTypes.getString(customTypes.getColumnIndexOrThrow("name"));
                    int typeYear = customTypes.getInt(customTypes.getColumnIndexOrThrow("year"));

                    // Days used for this typeId in any year
                    Cursor typeUsedCursor = db.rawQuery("SELECT count(*) FROM vacations WHERE typeId = ?", new String[]{String.valueOf(typeId)});
                    int totalUsedType = 0;
                    if (typeUsedCursor.moveToFirst()) totalUsedType = typeUsedCursor.getInt(0);
                    typeUsedCursor.close();

                    if (totalUsedType < typeLimit) {
                        JSONObject carryType = new JSONObject();
                        carryType.put("id", typeId);
                        carryType.put("name", typeName + " (" + typeYear + ")");
                        carryType.put("daysLimit", typeLimit);
                        carryType.put("year", typeYear);
                        array.put(carryType);
                    }
                }
            } catch (Exception e) { e.printStackTrace(); } finally { customTypes.close(); }
        }

        return array.toString();
    }

    public String getVacationReport(int year) {
        SQLiteDatabase db = this.getReadableDatabase();
        JSONArray report = new JSONArray();
        // Banks from earlier years are counted as used before this text, since "yyyy-MM-dd" dates
        // compare as text in calendar order.
        String startDate = year + "-01-01";

        // 1. Get employees
        Cursor empCursor = db.rawQuery("SELECT id, name, vacationDays FROM employees", null);
        try {
            while (empCursor.moveToNext()) {
                int empId = empCursor.getInt(empCursor.getColumnIndexOrThrow("id"));
                String name = empCursor.getString(empCursor.getColumnIndexOrThrow("name"));
                int baseDays = empCursor.getInt(empCursor.getColumnIndexOrThrow("vacationDays"));

                // 2. Count standard vacations for the specific year
                Cursor vCursor = db.rawQuery("SELECT count(*) FROM vacations WHERE employeeId=? AND (typeId IS NULL OR typeId=0) AND date LIKE ?", 
                        new String[]{String.valueOf(empId), String.valueOf(year) + "-%"});
                int used = 0;
                if(vCursor.moveToFirst()) used = vCursor.getInt(0);
                vCursor.close();

                // Standard remainder for the year; it can be zero or negative.
                int yearlyRemaining = baseDays - used;
                
                JSONArray customTypes = new JSONArray();
                // hasShit starts true when standard days remain and becomes true when any bank
                // still has days, deciding whether the employee appears in the report.
                boolean hasShit = yearlyRemaining > 0;

                // 3. Custom Types for this year
                Cursor ctCursor = db.rawQuery("SELECT * FROM vacation_types WHERE employeeId=? AND year=?", 
                        new String[]{String.valueOf(empId), String.valueOf(year)});
                while(ctCursor.moveToNext()) {
                    int typeId = ctCursor.getInt(ctCursor.getColumnIndexOrThrow("id"));
                    String typeName = ctCursor.getString(ctCursor.getColumnIndexOrThrow("name"));
                    int typeLimit = ctCursor.getInt(ctCursor.getColumnIndexOrThrow("daysLimit"));
                    
                    Cursor tUsedCursor = db.rawQuery("SELECT count(*) FROM vacations WHERE typeId=? AND date LIKE ?", 
                            new String[]{String.valueOf(typeId), String.valueOf(year) + "-%"});
                    int tUsed = 0;
                    if(tUsedCursor.moveToFirst()) tUsed = tUsedCursor.getInt(0);
                    tUsedCursor.close();

                    // Only banks with days left in this year are listed.
                    int tRemaining = typeLimit - tUsed;
                    if (tRemaining > 0) {
                        JSONObject ct = new JSONObject();
                        ct.put("name", typeName);
                        ct.put("remaining", tRemaining);
                        ct.put("year", year);
                        customTypes.put(ct);
                        hasShit = true;
                    }
                }
                ctCursor.close();

                // 4. Carryovers from past years, per type:
                // limit minus days used before this year and during this year

                Cursor oldTypesCursor = db.rawQuery("SELECT * FROM vacation_types WHERE employeeId=? AND year < ?", 
                        new String[]{String.valueOf(empId), String.valueOf(year)});
                while(oldTypesCursor.moveToNext()) {
                    int oldTypeId = oldTypesCursor.getInt(oldTypesCursor.getColumnIndexOrThrow("id"));
                    String oldTypeName = oldTypesCursor.getString(oldTypesCursor.getColumnIndexOrThrow("name"));
                    int limit = oldTypesCursor.getInt(oldTypesCursor.getColumnIndexOrThrow("daysLimit"));
                    int oldYear = oldTypesCursor.getInt(oldTypesCursor.getColumnIndexOrThrow("year"));

                    // Find total used for this typeId BEFORE startDate
                    Cursor usedBefore = db.rawQuery("SELECT count(*) FROM vacations WHERE typeId=? AND date < ?", 
                            new String[]{String.valueOf(oldTypeId), startDate});
                    int uBefore = 0;
                    if(usedBefore.moveToFirst()) uBefore = usedBefore.getInt(0);
                    usedBefore.close();

                    // Example: a bank of 10 with 4 days used before this year and 3 used during it
                    // shows 3 remaining; a bank exhausted before the year is skipped without the
                    // second count.
                    int remainingBeforeReport = limit - uBefore;
                    if (remainingBeforeReport > 0) {
                        // Now find how many were used DURING this reporting year
                        Cursor usedDuring = db.rawQuery("SELECT count(*) FROM vacations WHERE typeId=? AND date LIKE ?", 
                                new String[]{String.valueOf(oldTypeId), String.valueOf(year) + "-%"});
                        int uDuring = 0;
                        if(usedDuring.moveToFirst()) uDuring = usedDuring.getInt(0);
                        usedDuring.close();

                        int finalCarryover = remainingBeforeReport - uDuring;
                        if (finalCarryover > 0) {
                            JSONObject oc = new JSONObject();
                            oc.put("name", oldTypeName + " (" + oldYear + ")");
                            oc.put("remaining", finalCarryover);
                            oc.put("year", oldYear);
                            customTypes.put(oc);
                            hasShit = true;
                        }
                    }
                }
                oldTypesCursor.close();

                // Employees with nothing remaining anywhere are left out of the report entirely.
                if (hasShit) {
                    JSONObject entry = new JSONObject();
                    entry.put("id", empId);
                    entry.put("name", name);
                    entry.put("stdRemaining", yearlyRemaining);
                    entry.put("customTypes", customTypes);
                    report.put(entry);
                }
            }
        } catch (Exception e) { e.printStackTrace(); } finally { empCursor.close(); }

        return report.toString();
    }
}
