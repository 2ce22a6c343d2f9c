/*
 * Exercises the staff HTTP routes against a fresh Api for each test, using the administrator
 * session that setUp obtains. Covered are administrator and inspection logins, session checks and
 * persistence, employee login and its refusals, and employee create, update and delete, including
 * a rename reaching attendance rows. Also covered are clocking in, pausing and out, blocks for
 * inactive or sick staff, and edits to attendance records with their pauses. Each test reads
 * results back through other routes or directly from the SQLite database.
 */
package com.selnelia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J4 admin and sessions, J5 employee login, J6 employees, J7 clocking, J8 attendance admin. */
@RunWith(RobolectricTestRunner.class)
public class StaffApiTest {

    /**
     * Rebuilt before every test, so no employees, sessions or records carry over between tests.
     */
    private Api api;
    /**
     * Session token from api.admin(), passed as sessionToken on every request that needs
     * administrator rights.
     */
    private String admin;

    @Before
    public void setUp() throws Exception {
        api = Api.start();
        admin = api.admin();
    }

    @Test
    public void adminSessionsAreCheckedAndPersisted() throws Exception {
        // setUp already left a working administrator login, so a second setup is refused with 403.
        assertEquals(403, api.status("POST", "/api/setup-admin", "username", "otro", "password", "x"));
        assertEquals(401, api.status("POST", "/api/verify-admin", "username", "admin", "password", "mal"));
        String token = api.call("POST", "/api/verify-admin", "username", "admin", "password", "secret")
                .getJSONObject("body").getString("sessionToken");
        // An administrator session reports role 2, while the employee session later in this class
        // reports role 0.
        assertEquals(2, api.call("POST", "/api/check-session", "sessionToken", token).getJSONObject("body").getInt("role"));
        assertEquals(401, api.status("POST", "/api/check-session", "sessionToken", "caducado"));
        // A new DatabaseHelper reads sessions back from storage, which shows the token was
        // persisted and not only held in memory.
        assertTrue(new DatabaseHelper(RuntimeEnvironment.getApplication()).loadSessions().has(token));

        // Inspection login is refused until an inspectionKey has been saved through the settings
        // route.
        assertEquals(401, api.status("POST", "/api/verify-inspection", "password", "k"));
        api.call("POST", "/api/settings", "sessionToken", admin, "inspectionKey", "k");
        assertTrue(api.call("POST", "/api/verify-inspection", "password", "k").getJSONObject("body").has("sessionToken"));
        // Listing employees without any token is refused.
        assertEquals(401, api.status("GET", "/api/employees"));
    }

    @Test
    public void employeeLoginRefusesWrongPasswordUnknownUserAndInactive() throws Exception {
        // The extra key and value pair gives the employee a username, which employee login uses
        // instead of the display name.
        int id = api.employee(admin, "Ana Ruiz", "1234", "username", "ana");
        JSONObject login = api.call("POST", "/api/employee/login", "username", "ana", "password", "1234").getJSONObject("body");
        assertEquals(id, login.getInt("id"));
        // The login body leaves out the password field.
        assertFalse(login.has("password"));
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Neither the employee's password nor the administrator's is stored as the plain text that
        // was sent.
        assertFalse(DatabaseUtils.stringForQuery(db, "SELECT password FROM employees", null).contains("1234"));
        assertFalse(DatabaseUtils.stringForQuery(db, "SELECT value FROM settings", null).contains("secret"));
        assertEquals(0, api.call("POST", "/api/check-session", "sessionToken", login.getString("sessionToken"))
                .getJSONObject("body").getInt("role"));
        // A wrong password and an unknown username both give 401, so the response does not reveal
        // which one failed.
        assertEquals(401, api.status("POST", "/api/employee/login", "username", "ana", "password", "0000"));
        assertEquals(401, api.status("POST", "/api/employee/login", "username", "nadie", "password", "1234"));
        api.call("PUT", "/api/employees", "sessionToken", admin, "id", id, "active", 0);
        // Once deactivated, correct credentials get 403 instead of 200.
        assertEquals(403, api.status("POST", "/api/employee/login", "username", "ana", "password", "1234"));
        // A request with no password is a bad request, not a failed login.
        assertEquals(400, api.status("POST", "/api/employee/login", "username", "ana"));
        // A password stored in clear before hashing still logs in.
        db.execSQL("UPDATE employees SET password = 'abcd', active = 1");
        // The update also sets active back to 1, so only the stored password decides this login.
        assertEquals(200, api.status("POST", "/api/employee/login", "username", "ana", "password", "abcd"));
    }

    @Test
    public void employeesAreManagedAndRenamingCascadesToAttendance() throws Exception {
        int ana = api.employee(admin, "Ana", "1");
        int bea = api.employee(admin, "Bea", "2");
        assertTrue(ana != bea); // two employees without a username
        // Creates an attendance record under Ana's name, so the rename below has a row to reach.
        api.call("POST", "/api/clock-in", "employeeName", "Ana", "password", "1");

        // One PUT changes the name and records compensation 2.5 under the given month key.
        assertEquals(200, api.status("PUT", "/api/employees", "sessionToken", admin, "id", ana, "name", "Ana María",
                "compensation", "2.5", "month", "2026-11"));
        JSONArray history = api.call("GET", "/api/history").getJSONArray("body");
        // The history row shows the new name and the same employee id, so renaming updates
        // existing attendance rows.
        assertEquals("Ana María", history.getJSONObject(0).getString("employeeName"));
        assertEquals(ana, history.getJSONObject(0).getInt("employeeId"));
        JSONArray all = api.call("GET", "/api/employees", "sessionToken", admin).getJSONArray("body");
        assertEquals(2, all.length());
        // Compensation comes back as an object keyed by month, with the value kept as the string
        // "2.5".
        assertEquals("2.5", all.getJSONObject(0).getJSONObject("compensation").getString("2026-11"));
        // The public list needs no token and still returns both employees.
        assertEquals(2, api.call("GET", "/api/employees/public").getJSONArray("body").length());

        assertEquals(200, api.status("DELETE", "/api/employees?id=" + bea + "&sessionToken=" + admin));
        // Deleting an id that no longer exists reports 404, as does updating the unknown id 999
        // below.
        assertEquals(404, api.status("DELETE", "/api/employees?id=" + bea + "&sessionToken=" + admin));
        assertEquals(404, api.status("PUT", "/api/employees", "sessionToken", admin, "id", 999, "name", "X"));
    }

    @Test
    public void clockingInPausingAndOut() throws Exception {
        api.employee(admin, "Ana", "1");
        // Traced sequence: before any clock-in, both clock-out and pause fail with 400, and a
        // wrong password fails with 401. After a remote clock-in, a second clock-in gets 400.
        // While that remote shift is open, pause and clock-out requests without isRemote also get
        // 400, and the same requests with isRemote 1 succeed.
        assertEquals(400, api.status("POST", "/api/clock-out", "employeeName", "Ana", "password", "1"));
        assertEquals(400, api.status("POST", "/api/pause", "employeeName", "Ana", "password", "1"));
        assertEquals(401, api.status("POST", "/api/clock-in", "employeeName", "Ana", "password", "9"));
        assertEquals(200, api.status("POST", "/api/clock-in", "employeeName", "Ana", "password", "1", "isRemote", 1));
        assertEquals(400, api.status("POST", "/api/clock-in", "employeeName", "Ana", "password", "1", "isRemote", 1));
        assertEquals(400, api.status("POST", "/api/pause", "employeeName", "Ana", "password", "1"));
        assertEquals(400, api.status("POST", "/api/clock-out", "employeeName", "Ana", "password", "1"));

        JSONObject pause = api.call("POST", "/api/pause", "employeeName", "Ana", "password", "1", "isRemote", 1, "reason", "Café");
        assertTrue(pause.getJSONObject("body").getBoolean("isPaused"));
        // Clocking out while paused succeeds, and the checks below show that both the record and
        // its pause end up with an end time.
        assertEquals(200, api.status("POST", "/api/clock-out", "employeeName", "Ana", "password", "1", "isRemote", 1));
        JSONObject record = api.call("GET", "/api/history").getJSONArray("body").getJSONObject(0);
        assertFalse(record.isNull("endTime"));
        assertTrue(record.getBoolean("isRemote"));
        JSONObject closedPause = record.getJSONArray("pauses").getJSONObject(0);
        assertEquals("Café", closedPause.getString("reason"));
        assertFalse(closedPause.isNull("endTime"));
    }

    @Test
    public void inactiveOrSickEmployeesCannotClock() throws Exception {
        int ana = api.employee(admin, "Ana", "1");
        int bea = api.employee(admin, "Bea", "2");
        api.call("PUT", "/api/employees", "sessionToken", admin, "id", ana, "active", 0);
        assertEquals(403, api.status("POST", "/api/clock-in", "employeeName", "Ana", "password", "1"));
        // Today's date in yyyy-MM-dd form. The US locale keeps the digits ASCII.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // A sick leave starting today with a null end date covers today, so Bea's clock-in is
        // refused with 403.
        api.call("POST", "/api/sick-leaves", "sessionToken", admin, "employeeId", bea, "start_date", today, "end_date", JSONObject.NULL);
        assertEquals(403, api.status("POST", "/api/clock-in", "employeeName", "Bea", "password", "2"));
    }

    @Test
    public void attendanceRecordsAreEditedWithTheirPauses() throws Exception {
        api.employee(admin, "Ana", "1");
        // An administrator can create an attendance record directly, and the response body returns
        // its new id.
        int id = api.call("POST", "/api/attendance", "sessionToken", admin, "employeeName", "Ana",
                "startTime", "2026-11-02T08:00:00.000Z").getJSONObject("body").getInt("id");
        JSONArray pauses = new JSONArray()
                .put(Api.obj("startTime", "2026-11-02T10:00:00.000Z", "endTime", "2026-11-02T10:15:00.000Z", "reason", "Café"))
                .put(Api.obj("startTime", "2026-11-02T13:00:00.000Z", "endTime", "2026-11-02T13:30:00.000Z"));
        // The PUT sends the full pause list, and two pauses are read back afterwards.
        assertEquals(200, api.status("PUT", "/api/attendance", "sessionToken", admin, "id", id,
                "startTime", "2026-11-02T08:00:00.000Z", "endTime", "2026-11-02T16:00:00.000Z", "pauses", pauses));
        JSONObject record = api.call("GET", "/api/attendance/history/public").getJSONArray("body").getJSONObject(0);
        assertEquals("2026-11-02T16:00:00.000Z", record.getString("endTime"));
        assertEquals(2, record.getJSONArray("pauses").length());

        // A pause without startTime rolls the whole change back.
        assertEquals(500, api.status("PUT", "/api/attendance", "sessionToken", admin, "id", id,
                "startTime", "2026-11-02T09:00:00.000Z", "pauses", new JSONArray().put(Api.obj("reason", "x"))));
        // The failed edit left the start time and both pauses unchanged, so none of its steps were
        // kept.
        record = api.call("GET", "/api/history").getJSONArray("body").getJSONObject(0);
        assertEquals("2026-11-02T08:00:00.000Z", record.getString("startTime"));
        assertEquals(2, record.getJSONArray("pauses").length());

        // The id goes in the query string and the token in the request data. A second delete of
        // the same id gives 404, and the history is empty afterwards.
        assertEquals(200, api.status("DELETE", "/api/attendance?id=" + id, "sessionToken", admin));
        assertEquals(404, api.status("DELETE", "/api/attendance?id=" + id, "sessionToken", admin));
        assertEquals(0, api.call("GET", "/api/history").getJSONArray("body").length());
    }
}
