/*
 * Drives the projects, tasks, kanban columns and work groups endpoints through the in-process Api
 * helper, whose bridge answers fetch calls without a network. setUp starts a fresh Api, opens an
 * admin session and creates two employees with usernames and passwords so they can log in later.
 * Each test creates its projects through project(), calls endpoints with call() or status() and
 * reads back the JSON body to check stored state, access rules and error codes. Ids returned by
 * creation calls feed later calls, so the steps within a test depend on their order.
 */
package com.selnelia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13 projects, J14 tasks, J15 kanban columns, J16 work groups. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsApiTest {

    private Api api;
    private String admin;
    private int ana;
    private int bea;

    @Before
    public void setUp() throws Exception {
        api = Api.start();
        admin = api.admin();
        ana = api.employee(admin, "Ana", "1", "username", "ana");
        bea = api.employee(admin, "Bea", "2", "username", "bea");
    }

    /**
     * Goes through bridge.handleFetch directly, so the options carry the method and the body as a
     * string. Extra key/value pairs in more become project fields, and the new id is read from the
     * body of the wrapped response.
     */
    private int project(String name, Object... more) throws Exception {
        JSONObject body = Api.obj(more).put("sessionToken", admin).put("name", name);
        JSONObject res = new JSONObject(api.bridge.handleFetch("/api/projects",
                Api.obj("method", "POST", "body", body.toString()).toString()));
        return res.getJSONObject("body").getInt("id");
    }

    /**
     * Logs in through the employee endpoint and returns the token in the body; which projects a
     * listing shows depends on whose token is sent.
     */
    private String login(String user, String password) throws Exception {
        return api.call("POST", "/api/employee/login", "username", user, "password", password)
                .getJSONObject("body").getString("sessionToken");
    }

    @Test
    public void projectsAreFilteredForManagersAndHoldEmployeesAndDays() throws Exception {
        // The manager is given by employee id inside a string field, which makes this the only
        // project ana's token should list.
        int obra = project("Obra Norte", "start_date", "2026-01-10", "project_managers", String.valueOf(ana));
        int taller = project("Taller");
        assertEquals(2, api.call("GET", "/api/projects", "sessionToken", admin).getJSONArray("body").length());

        JSONArray anas = api.call("GET", "/api/projects", "sessionToken", login("ana", "1")).getJSONArray("body");
        assertEquals(1, anas.length());
        assertEquals("Obra Norte", anas.getJSONObject(0).getString("name"));
        // bea manages no project, so her listing is refused with 403 rather than answered with an
        // empty array.
        assertEquals(403, api.status("GET", "/api/projects", "sessionToken", login("bea", "2")));

        // The colour is sent without a leading hash, and the next read expects it stored with one.
        assertEquals(200, api.status("PUT", "/api/projects", "sessionToken", admin, "id", taller, "name", "Taller Sur", "color", "22c55e"));
        assertEquals("#22c55e", api.call("GET", "/api/projects", "sessionToken", admin).getJSONArray("body").getJSONObject(0).getString("color"));
        // An update that names no id is rejected with 400.
        assertEquals(400, api.status("PUT", "/api/projects", "sessionToken", admin, "name", "Sin id"));

        api.call("POST", "/api/project-employees", "sessionToken", admin, "projectId", obra, "employeeId", bea);
        assertTrue(api.call("GET", "/api/project-employees?projectId=" + obra, "sessionToken", admin).getJSONArray("body").toString().contains(String.valueOf(bea)));
        api.call("POST", "/api/project-days", "sessionToken", admin, "projectId", obra, "date", "2026-03-02");
        api.call("POST", "/api/project-days", "sessionToken", admin, "projectId", obra, "date", "2026-03-03");
        // Posting an already added day with add false removes it, so of the two days only the
        // first remains in the year listing.
        api.call("POST", "/api/project-days", "sessionToken", admin, "projectId", obra, "date", "2026-03-03", "add", false);
        assertEquals(new JSONArray().put("2026-03-02").toString(),
                api.call("GET", "/api/project-days?projectId=" + obra + "&year=2026", "sessionToken", admin).getJSONArray("body").toString());

        assertEquals(200, api.status("DELETE", "/api/projects?id=" + taller, "sessionToken", admin));
        // Without a projectId query the employee listing answers 400.
        assertEquals(400, api.status("GET", "/api/project-employees", "sessionToken", admin));
    }

    @Test
    public void tasksAreStartedFinishedByEveryAssigneeAndCommented() throws Exception {
        int obra = project("Obra");
        // assigneeIds is a comma-separated string of ids; the finish calls below show that every
        // listed assignee must finish before the task counts as globally completed.
        int task = api.call("POST", "/api/tasks", "sessionToken", admin, "projectId", obra, "name", "Encofrado",
                "assigneeIds", ana + "," + bea, "startDate", "2026-12-01", "dueDate", "2026-12-20")
                .getJSONObject("body").getInt("id");
        api.call("POST", "/api/milestones", "sessionToken", admin, "projectId", obra, "name", "Entrega", "date", "2026-12-20");
        assertEquals("Entrega", api.call("GET", "/api/milestones?projectId=" + obra, "sessionToken", admin)
                .getJSONArray("body").getJSONObject(0).getString("name"));

        // The start call names the employee rather than giving an id and sends no session token;
        // the task then records ana's id in started_by_ids.
        assertEquals(200, api.status("POST", "/api/start-task", "taskId", task, "employeeId", "Ana"));
        JSONObject t = api.call("GET", "/api/tasks?projectId=" + obra, "sessionToken", admin).getJSONArray("body").getJSONObject(0);
        assertEquals("in_progress", t.getString("status"));
        assertEquals(String.valueOf(ana), t.getString("started_by_ids"));

        int carla = api.employee(admin, "Carla", "3"); // not an assignee: her finishing does not count
        api.call("POST", "/api/finish-task", "taskId", task, "employeeId", carla, "completed", true);
        // With one of two assignees finished, global_completed stays false, and the status now
        // reads the display label En Progreso instead of the in_progress code seen after the
        // start.
        assertFalse(api.call("POST", "/api/finish-task", "taskId", task, "employeeId", ana, "completed", true)
                .getJSONObject("body").getBoolean("global_completed"));
        t = api.call("GET", "/api/tasks?projectId=" + obra, "sessionToken", admin).getJSONArray("body").getJSONObject(0);
        assertEquals("En Progreso", t.getString("status"));
        // The second assignee's finish completes the set, and the task moves to the review label.
        assertTrue(api.call("POST", "/api/finish-task", "taskId", task, "employeeId", bea, "completed", true)
                .getJSONObject("body").getBoolean("global_completed"));
        t = api.call("GET", "/api/tasks?projectId=" + obra, "sessionToken", admin).getJSONArray("body").getJSONObject(0);
        assertEquals("En Revisión", t.getString("status"));
        JSONArray times = api.call("GET", "/api/task-time-details?taskId=" + task).getJSONArray("body");
        assertEquals(3, times.length()); // Carla's record too

        api.call("POST", "/api/task-comments", "taskId", task, "comment", "Falta material", "authorName", "Ana", "employeeId", ana);
        assertEquals("Falta material", api.call("GET", "/api/task-comments?taskId=" + task).getJSONArray("body")
                .getJSONObject(0).getString("comment"));

        // resetCompletions clears the finish records while the task is renamed and narrowed to one
        // assignee; the date queried next lies between its start and due dates.
        assertEquals(200, api.status("PUT", "/api/tasks", "sessionToken", admin, "id", task, "name", "Encofrado P1",
                "status", "pending", "resetCompletions", true, "assigneeIds", String.valueOf(ana)));
        // The day listing nests its array one level deeper, a body inside the response body.
        JSONArray day = api.call("GET", "/api/employee-day-tasks?employeeId=" + ana + "&date=2026-12-10")
                .getJSONObject("body").getJSONArray("body");
        assertEquals("Encofrado P1", day.getJSONObject(0).getString("name"));
        assertEquals(1, api.call("GET", "/api/tasks/employee?employeeName=Ana&startDate=2026-12-01&endDate=2026-12-31")
                .getJSONObject("body").getJSONArray("body").length());
        // An unknown employee name is a 400, not an empty result.
        assertEquals(400, api.status("GET", "/api/tasks/employee?employeeName=Nadie&startDate=2026-12-01&endDate=2026-12-31"));

        assertEquals(200, api.status("DELETE", "/api/tasks?id=" + task, "sessionToken", admin));
        assertEquals(0, api.call("GET", "/api/tasks?projectId=" + obra, "sessionToken", admin).getJSONArray("body").length());
    }

    @Test
    public void kanbanColumnsAreEditableButSystemColumnsStay() throws Exception {
        int obra = project("Obra");
        // isFixed together with a systemKey makes a system column. The second column has only a
        // WIP limit and stays editable and deletable.
        int fixed = api.call("POST", "/api/kanban-columns", "projectId", obra, "title", "Por hacer", "isFixed", 1, "systemKey", "pending")
                .getJSONObject("body").getInt("id");
        int extra = api.call("POST", "/api/kanban-columns", "projectId", obra, "title", "Bloqueado", "wipLimit", 2)
                .getJSONObject("body").getInt("id");
        // orderIndex 1 places the edited column second in the listing, after the fixed one, which
        // is what the title check at index 1 relies on.
        assertEquals(200, api.status("PUT", "/api/kanban-columns", "id", extra, "title", "Esperando", "wipLimit", 3, "orderIndex", 1));
        JSONArray columns = api.call("GET", "/api/kanban-columns?projectId=" + obra).getJSONArray("body");
        assertEquals(2, columns.length());
        assertEquals("Esperando", columns.getJSONObject(1).getString("title"));

        // Deleting the fixed column is forbidden with 403, while the ordinary column is removed.
        assertEquals(403, api.status("DELETE", "/api/kanban-columns?id=" + fixed));
        assertEquals(200, api.status("DELETE", "/api/kanban-columns?id=" + extra));
        assertEquals(1, api.call("GET", "/api/kanban-columns?projectId=" + obra).getJSONArray("body").length());
    }

    @Test
    public void workGroupsCannotBeDeletedWhileAssigned() throws Exception {
        int obra = project("Obra");
        int group = api.call("POST", "/api/groups", "name", "Albañiles", "color", "#f97316").getJSONObject("body").getInt("id");
        api.call("PUT", "/api/groups", "id", group, "name", "Albañilería", "color", "#f97316");
        api.call("POST", "/api/group-employees", "groupId", group, "employeeId", ana, "add", true);
        api.call("POST", "/api/group-employees", "groupId", group, "employeeId", bea, "add", true);
        assertEquals(2, api.call("GET", "/api/group-employees?groupId=" + group).getJSONArray("body").length());
        // all-employee-groups maps each employee id, written as a string key, to a group name;
        // employee-groups gives the same mapping for an admin token.
        assertEquals("Albañilería", api.call("GET", "/api/all-employee-groups").getJSONObject("body").getString(String.valueOf(ana)));
        assertEquals("Albañilería", api.call("GET", "/api/employee-groups", "sessionToken", admin).getJSONObject("body").getString(String.valueOf(bea)));

        api.call("POST", "/api/project-groups", "sessionToken", admin, "projectId", obra, "groupId", group);
        assertEquals(obra, api.call("GET", "/api/projects-by-group?groupId=" + group).getJSONArray("body").getJSONObject(0).getInt("id"));
        assertEquals("Albañilería", api.call("GET", "/api/project-groups?projectId=" + obra).getJSONArray("body").getJSONObject(0).getString("name"));
        api.call("POST", "/api/tasks", "sessionToken", admin, "projectId", obra, "name", "Muro", "assigneeIds", String.valueOf(ana));
        // The count covers tasks in the project that are assigned to group members; the single
        // task assigned to ana gives 1.
        assertEquals(1, api.call("GET", "/api/check-group-tasks?projectId=" + obra + "&groupId=" + group).getJSONObject("body").getInt("count"));

        // While the group is still linked to a project where its members have tasks, deleting it
        // is refused with 400.
        assertEquals(400, api.status("DELETE", "/api/groups?id=" + group));
        // Unlinking with cleanupTasks also removes the members' tasks in that project, which
        // leaves the project empty and lets the group be deleted.
        api.call("POST", "/api/project-groups", "sessionToken", admin, "projectId", obra, "groupId", group, "add", false, "cleanupTasks", true);
        assertEquals(0, api.call("GET", "/api/tasks?projectId=" + obra, "sessionToken", admin).getJSONArray("body").length());
        assertEquals(200, api.status("DELETE", "/api/groups?id=" + group));
        assertEquals(0, api.call("GET", "/api/groups").getJSONArray("body").length());
    }
}
