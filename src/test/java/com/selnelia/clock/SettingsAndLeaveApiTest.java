/*
 * Covers settings, network configuration, pause reasons, vacations and sick leaves through the
 * in-process Api helper. setUp starts a fresh Api and an admin session. Each test posts data,
 * reads it back and checks status codes, feeding ids from creation calls into later approve, deny,
 * update and delete calls. The network test also inspects the service intent that saving the
 * settings starts, and permissionsFor goes through the bridge directly so it can put a clientType
 * into the fetch options.
 */
package com.selnelia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J9 settings and network, J10 pause reasons, J11 vacations, J12 sick leaves. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndLeaveApiTest {

    private Api api;
    private String admin;

    @Before
    public void setUp() throws Exception {
        api = Api.start();
        admin = api.admin();
    }

    @Test
    public void settingsMergeAndRetentionPrunesOldAttendance() throws Exception {
        api.call("POST", "/api/settings", "sessionToken", admin, "companyName", "Talleres Sol");
        // The two attendance records lie far apart, so setting retention to two years below must
        // prune the older one as soon as the setting is saved.
        api.call("POST", "/api/attendance", "sessionToken", admin, "employeeName", "Ana", "startTime", "2019-03-01T08:00:00.000Z");
        api.call("POST", "/api/attendance", "sessionToken", admin, "employeeName", "Ana", "startTime", "2026-11-03T08:00:00.000Z");

        assertEquals(200, api.status("POST", "/api/settings", "sessionToken", admin, "retentionYears", 2));
        // companyName from the earlier post survives the retention post, so a settings post merges
        // into the stored values instead of replacing them.
        JSONObject settings = api.call("GET", "/api/settings", "sessionToken", admin).getJSONObject("body");
        assertEquals("Talleres Sol", settings.getString("companyName"));
        assertEquals(2, settings.getInt("retentionYears"));
        assertTrue(settings.getBoolean("setupCompleted"));
        JSONArray history = api.call("GET", "/api/history").getJSONArray("body");
        assertEquals(1, history.length());
        assertEquals("2026-11-03T08:00:00.000Z", history.getJSONObject(0).getString("startTime"));

        // Public settings are read without a token and must expose companyName but not
        // adminPassword.
        JSONObject pub = api.call("GET", "/api/settings/public").getJSONObject("body");
        assertEquals("Talleres Sol", pub.getString("companyName"));
        assertFalse(pub.has("adminPassword"));
    }

    private JSONObject permissionsFor(String clientType) throws Exception {
        JSONObject options = Api.obj("method", "GET", "clientType", clientType);
        return new JSONObject(api.bridge.handleFetch("/api/ui-permissions", options.toString())).getJSONObject("body");
    }

    @Test
    public void networkSettingsAreSavedServerStartedAndPermissionsPerClient() throws Exception {
        // appUiSettings and wifiUiSettings are sent as JSON strings, not as nested objects.
        assertEquals(200, api.status("POST", "/api/network-settings", "sessionToken", admin, "enableLan", true,
                "enableHttps", false, "port", 8181, "appUiSettings", Api.obj("employees", true).toString(),
                "wifiUiSettings", Api.obj("employees", false).toString()));
        // Saving must start ServerService with the new port and LAN flag; Robolectric records the
        // intent instead of running the service.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServerService.ACTION_START, start.getAction());
        assertEquals(8181, start.getIntExtra("port", 0));
        assertTrue(start.getBooleanExtra("enableLan", false));

        JSONObject info = api.call("GET", "/api/network-info").getJSONObject("body");
        assertEquals(8181, info.getInt("port"));
        assertFalse(info.getBoolean("enablePublic"));
        // Local clients get appUiSettings and lan clients get wifiUiSettings, while wan clients
        // get an empty permissions object.
        assertTrue(permissionsFor("local").getJSONObject("permissions").getBoolean("employees"));
        assertFalse(permissionsFor("lan").getJSONObject("permissions").getBoolean("employees"));
        assertEquals(0, permissionsFor("wan").getJSONObject("permissions").length());

        // After the server id reset the ping still answers and sync-check reports lastUpdate 0
        // until a write; creating a project then raises it above zero.
        assertEquals(200, api.status("POST", "/api/reset-server-id", "sessionToken", admin));
        assertEquals("pong", api.call("GET", "/api/ping").getJSONObject("body").getString("status"));
        assertEquals(0, api.call("GET", "/api/sync-check").getJSONObject("body").getLong("lastUpdate"));
        api.call("POST", "/api/projects", "sessionToken", admin, "name", "Obra", "start_date", "2026-01-01");
        assertTrue(api.call("GET", "/api/sync-check").getJSONObject("body").getLong("lastUpdate") > 0);
    }

    @Test
    public void pauseReasonsAreAddedListedAndDeleted() throws Exception {
        // The starting count is read rather than assumed, so the later check holds whatever
        // reasons already exist.
        int before = api.call("GET", "/api/pause-reasons").getJSONArray("body").length();
        assertEquals(200, api.status("POST", "/api/pause-reasons", "reason", "Médico"));
        assertEquals(200, api.status("POST", "/api/pause-reasons", "reason", "Gestión"));
        // An empty reason is rejected with 400.
        assertEquals(400, api.status("POST", "/api/pause-reasons", "reason", ""));
        JSONArray reasons = api.call("GET", "/api/pause-reasons").getJSONArray("body");
        assertEquals(before + 2, reasons.length());
        assertTrue(reasons.toString().contains("Médico"));
        // The reason is matched by its URL-encoded text. Deleting it a second time answers 500,
        // while leaving out the parameter is a 400.
        assertEquals(200, api.status("DELETE", "/api/pause-reasons?reason=M%C3%A9dico"));
        assertEquals(500, api.status("DELETE", "/api/pause-reasons?reason=M%C3%A9dico"));
        assertEquals(400, api.status("DELETE", "/api/pause-reasons"));
    }

    @Test
    public void vacationsWithTypesApprovalsAndReport() throws Exception {
        int ana = api.employee(admin, "Ana", "1", "username", "ana", "vacationDays", 22);
        int bea = api.employee(admin, "Bea", "2");
        assertEquals(200, api.status("POST", "/api/vacation-types", "sessionToken", admin, "employeeId", ana,
                "name", "Asuntos propios", "daysLimit", 3, "year", 2026));
        JSONArray types = api.call("GET", "/api/vacation-types?employeeId=" + ana + "&year=2026", "sessionToken", admin).getJSONArray("body");
        JSONObject own = types.getJSONObject(0);
        assertEquals("Asuntos propios", own.getString("name"));
        // The listing puts the custom type first and the standard vacation entry second, and the
        // standard entry holds the 22 vacationDays set on the employee.
        assertEquals("Vacaciones (2025)", types.getJSONObject(1).getString("name"));
        assertEquals(22, types.getJSONObject(1).getInt("daysLimit"));

        // status 0 marks a pending request. bea's entry is posted without a status, and the filter
        // below finds only ana's two at status 0.
        int v1 = api.call("POST", "/api/vacations", "sessionToken", admin, "employeeId", ana, "date", "2026-08-03", "status", 0)
                .getJSONObject("body").getInt("id");
        int v2 = api.call("POST", "/api/vacations", "sessionToken", admin, "employeeId", ana, "date", "2026-08-04",
                "typeId", own.getInt("id"), "status", 0).getJSONObject("body").getInt("id");
        int v3 = api.call("POST", "/api/vacations", "sessionToken", admin, "employeeId", bea, "date", "2026-08-03")
                .getJSONObject("body").getInt("id");
        // A second request for the same employee and date is refused with 400.
        assertEquals(400, api.status("POST", "/api/vacations", "sessionToken", admin, "employeeId", ana, "date", "2026-08-03"));
        assertEquals(2, api.call("GET", "/api/vacations?status=0", "sessionToken", admin).getJSONArray("body").length());

        assertEquals(1, api.call("POST", "/api/vacations/approve", "sessionToken", admin, "ids", new JSONArray().put(v1))
                .getJSONObject("body").getInt("count"));
        assertEquals(200, api.status("POST", "/api/vacations/deny", "sessionToken", admin, "id", v2));
        // After the deny, v2 is no longer found: repeating the deny gives 404, and ana's public
        // list holds only the approved v1 with status 1.
        assertEquals(404, api.status("POST", "/api/vacations/deny", "sessionToken", admin, "id", v2));
        JSONArray anas = api.call("GET", "/api/vacations/public?year=2026&employeeId=" + ana).getJSONArray("body");
        assertEquals(1, anas.length());
        assertEquals(1, anas.getJSONObject(0).getInt("status"));

        // An employee reaches their own vacations only.
        String anaToken = api.call("POST", "/api/employee/login", "username", "ana", "password", "1")
                .getJSONObject("body").getString("sessionToken");
        assertEquals(200, api.status("GET", "/api/vacations?employeeId=" + ana, "sessionToken", anaToken));
        assertEquals(403, api.status("GET", "/api/vacations?employeeId=" + bea, "sessionToken", anaToken));
        // The query's employeeId matches the token, but the body names another employee, and that
        // write is refused with 403.
        assertEquals(403, api.status("POST", "/api/vacations?employeeId=" + ana, "sessionToken", anaToken,
                "employeeId", bea, "date", "2026-08-10"));

        JSONObject report = api.call("GET", "/api/vacation-report?year=2026", "sessionToken", admin).getJSONArray("body").getJSONObject(0);
        // 22 standard days minus the one approved day leaves 21, and the custom type keeps all 3
        // because the request that used it was denied.
        assertEquals(21, report.getInt("stdRemaining"));
        assertEquals(3, report.getJSONArray("customTypes").getJSONObject(0).getInt("remaining"));
        assertTrue(api.call("GET", "/api/is-on-vacation?employeeId=" + ana + "&date=2026-08-03").getJSONObject("body").getBoolean("onVacation"));

        // Deleting by employee and date removes v3, so deleting it again by id answers 404.
        assertEquals(200, api.status("DELETE", "/api/vacations?employeeId=" + bea + "&date=2026-08-03", "sessionToken", admin));
        assertEquals(404, api.status("DELETE", "/api/vacations?id=" + v3, "sessionToken", admin));
        assertEquals(200, api.status("DELETE", "/api/vacation-types?id=" + own.getInt("id"), "sessionToken", admin));
        // Listing vacation types without an employeeId is a 400.
        assertEquals(400, api.status("GET", "/api/vacation-types", "sessionToken", admin));
    }

    @Test
    public void sickLeavesAreRecordedApprovedAndEnded() throws Exception {
        int ana = api.employee(admin, "Ana", "1");
        int bea = api.employee(admin, "Bea", "2");
        int s1 = api.call("POST", "/api/sick-leaves", "sessionToken", admin, "employeeId", ana,
                "start_date", "2026-10-01", "end_date", JSONObject.NULL).getJSONObject("body").getInt("id");
        int s2 = api.call("POST", "/api/sick-leaves", "sessionToken", admin, "employeeId", bea,
                "start_date", "2026-10-05", "end_date", "2026-10-06").getJSONObject("body").getInt("id");
        assertTrue(api.call("GET", "/api/is-on-sick-leave?employeeId=" + ana + "&date=2026-12-01").getJSONObject("body").getBoolean("onSickLeave"));

        assertEquals(200, api.status("PUT", "/api/sick-leaves", "sessionToken", admin, "id", s1, "start_date", "2026-10-01", "end_date", "2026-10-10"));
        assertFalse(api.call("GET", "/api/is-on-sick-leave?employeeId=" + ana + "&date=2026-12-01").getJSONObject("body").getBoolean("onSickLeave"));
        assertEquals(200, api.status("POST", "/api/sick-leaves/approve", "sessionToken", admin, "id", s1));
        JSONArray approved = api.call("GET", "/api/sick-leaves?status=1", "sessionToken", admin).getJSONArray("body");
        assertEquals(1, approved.length());
        assertEquals("Ana", approved.getJSONObject(0).getString("employeeName"));

        assertEquals(200, api.status("POST", "/api/sick-leaves/deny", "sessionToken", admin, "id", s2));
        // After s2 is denied the public list holds a single leave.
        assertEquals(1, api.call("GET", "/api/sick-leaves/public").getJSONArray("body").length());
        assertEquals(200, api.status("DELETE", "/api/sick-leaves?id=" + s1, "sessionToken", admin));
        assertEquals(400, api.status("DELETE", "/api/sick-leaves", "sessionToken", admin));
        // Checking sick leave without a date parameter answers 400.
        assertEquals(400, api.status("GET", "/api/is-on-sick-leave?employeeId=" + ana));
    }
}
