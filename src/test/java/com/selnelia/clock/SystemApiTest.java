/*
 * Tests licence state, database maintenance, logs, validated reports and assorted bridge calls,
 * each starting from a fresh Api or activity. The licence tests show a new install on a 30-day
 * trial, keys that fail validation being refused, and two cases that mark the licence invalid: a
 * clock moved back, and data present without an install date. Database tests measure, vacuum,
 * prune and delete through the HTTP routes, and open a database from an older schema version.
 * Bridge tests check asynchronous WebView callbacks, log writing and sharing, reading bundled
 * files, and closing the activity.
 */
package com.selnelia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J17 licence, J18 database, J19 logs, J20 validated reports, J28 misc bridge. */
@RunWith(RobolectricTestRunner.class)
public class SystemApiTest {

    @Test
    public void newInstallIsOnTrialAndNoKeyThatDoesNotValidateIsTaken() throws Exception {
        Api api = Api.start();
        JSONObject license = api.call("GET", "/api/license").getJSONObject("body");
        assertEquals("trial", license.getString("status"));
        // A fresh install reports a trial with 30 days remaining.
        assertEquals(30, license.getInt("daysRemaining"));
        String admin = api.admin();

        // A key made of two parts joined by '|' is refused with 400 when it does not validate, and
        // so is a key with no such structure.
        assertEquals(400, api.status("POST", "/api/license", "sessionToken", admin, "licenseKey", "MjAzMC0wMS0wMQ==|0123456789abcdef"));
        assertEquals(400, api.status("POST", "/api/license", "sessionToken", admin, "licenseKey", "sin-formato"));
        // Deactivating returns the licence to trial status.
        assertEquals(200, api.status("POST", "/api/deactivate-license", "sessionToken", admin));
        assertEquals("trial", api.call("GET", "/api/license").getJSONObject("body").getString("status"));
    }

    @Test
    public void clockRollbackAndDataWithoutInstallDateInvalidateTheLicence() throws Exception {
        Api api = Api.start();
        String admin = api.admin();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 5);
        // Saves a last valid date five days ahead of now. If today is day D, the stored date is
        // D+5, so the current date now looks earlier than one already seen, and the licence
        // reports invalid.
        api.call("POST", "/api/settings", "sessionToken", admin,
                "sys_last_valid_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(later.getTime()));
        JSONObject license = api.call("GET", "/api/license").getJSONObject("body");
        assertEquals("invalid", license.getString("status"));
        assertEquals("Error: Cambio de fecha detectado", license.getString("expiry"));

        // Data present but no install anchor: the settings were reset.
        api.call("POST", "/api/settings", "sessionToken", admin, "sys_install_date", "", "trial_start_date", "");
        // With the install date and trial start emptied, adding an employee creates data, and the
        // licence then reports an invalid installation.
        api.employee(admin, "Ana", "1");
        assertEquals("Error: Instalación no válida", api.call("GET", "/api/license").getJSONObject("body").getString("expiry"));
    }

    @Test
    public void databaseIsMeasuredVacuumedPrunedAndDeleted() throws Exception {
        Api api = Api.start();
        String admin = api.admin();
        api.employee(admin, "Ana", "1");
        JSONObject stats = api.call("GET", "/api/database/stats").getJSONObject("body");
        // Stats report the database file size, which is above zero once it holds data.
        assertTrue(stats.getLong("total_file_size_bytes") > 0);

        // A vacuum writes one system-category activity entry, which is the only entry of that
        // category at this point.
        assertEquals(200, api.status("POST", "/api/database/vacuum"));
        JSONArray activity = api.call("GET", "/api/system-activity?category=system").getJSONArray("body");
        assertEquals(1, activity.length());
        assertTrue(activity.getJSONObject(0).getString("message").startsWith("Optimización de base de datos completada"));

        // Inserts an entry with an old timestamp directly. The prune then deletes exactly that one
        // and keeps the vacuum entry just written.
        api.bridge.getDbHelper().getWritableDatabase().execSQL(
                "INSERT INTO sys_activity (type, message, category, created_at) VALUES ('INFO', 'antiguo', 'system', '2020-01-01 00:00:00')");
        assertEquals(1, api.call("POST", "/api/database/prune").getJSONObject("body").getInt("deleted"));

        assertEquals(200, api.status("DELETE", "/api/database"));
        // After the database is deleted, the public employee list is empty.
        assertEquals(0, api.call("GET", "/api/employees/public").getJSONArray("body").length());
    }

    @Test
    public void fullOptimizationReportsProgressAndResultToThePage() throws Exception {
        Api api = Api.start();
        WebView page = new WebView(RuntimeEnvironment.getApplication());
        // The bridge reports to this WebView by evaluating JavaScript. The optimization runs
        // asynchronously, so Api.await polls until the callback call appears.
        api.bridge.setWebView(page);
        api.bridge.triggerFullOptimization();
        Api.await(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("onOptimizationResult"));
        // The callback receives true as its first argument.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("window.onOptimizationResult(true"));
    }

    @Test
    public void logsAreWrittenReadClearedAndShared() throws Exception {
        Api api = Api.start();
        Application app = RuntimeEnvironment.getApplication();
        api.bridge.logToFile("fichaje revisado");
        // The check below shows that jsLog entries reach the log prefixed with "JS_LOG: ".
        api.bridge.jsLog("pagina cargada");
        String admin = api.admin();
        String logs = api.call("GET", "/api/logs", "sessionToken", admin).getJSONObject("body").getString("logs");
        assertTrue(logs.contains("fichaje revisado"));
        assertTrue(logs.contains("JS_LOG: pagina cargada"));

        // reportProblem opens a chooser whose inner send intent attaches the log through the app's
        // FileProvider authority. The log is also written under the cache logs directory.
        api.bridge.reportProblem("Problema", "Detalle", "Enviar");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selnelia.clock.fileprovider", stream.getAuthority());
        assertTrue(new File(new File(app.getCacheDir(), "logs"), "selnelia_debug_log.txt").length() > 0);

        assertEquals(200, api.status("DELETE", "/api/logs", "sessionToken", admin));
        // After DELETE, the earlier entry is no longer in the log text.
        assertFalse(api.call("GET", "/api/logs", "sessionToken", admin).getJSONObject("body").getString("logs").contains("fichaje revisado"));
    }

    @Test
    public void validatedReportsAreRecordedListedAndDeleted() throws Exception {
        Api api = Api.start();
        String admin = api.admin();
        int ana = api.employee(admin, "Ana", "1");
        // The create request carries the CSV, hash, employee, date, file and report month and
        // year, and the response returns the new id.
        int id = api.call("POST", "/api/validation-history", "sessionToken", admin, "csv", "dia;entrada\n", "hash", "ab12",
                "employeeName", "Ana", "employeeId", ana, "date", "2026-12-01", "fileName", "ana.pdf", "filePath", "",
                "reportMonth", 11, "reportYear", 2026).getJSONObject("body").getInt("id");
        JSONObject report = api.call("GET", "/api/validation-history", "sessionToken", admin).getJSONArray("body").getJSONObject(0);
        assertEquals("ab12", report.getString("hash"));
        assertEquals(ana, report.getInt("employeeId"));
        assertEquals(11, report.getInt("reportMonth"));
        // Each report is stamped with the bridge's installation id.
        assertEquals(api.bridge.getInstallationId(), report.getString("installation_id"));

        assertEquals(200, api.status("DELETE", "/api/validation-history?id=" + id, "sessionToken", admin));
        assertEquals(404, api.status("DELETE", "/api/validation-history?id=" + id, "sessionToken", admin));
        // Listing reports without a token is refused.
        assertEquals(401, api.status("GET", "/api/validation-history"));
    }

    @Test
    public void aDatabaseFromBeforeTheReportsTableIsUpgradedAndOldReportsArePruned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("database.sqlite");
        file.getParentFile().mkdirs();
        // Opens an empty database file marked as schema version 39, so DatabaseHelper must bring
        // it up to date before any report can be added.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.setVersion(39);
        old.close();
        DatabaseHelper db = new DatabaseHelper(app);
        // One report twice: the upgraded table has installation_id and no UNIQUE csv.
        for (int i = 0; i < 2; i++)
            assertTrue(db.addValidatedReport("dia;entrada\n", "ab12", "Ana", "2026-12-01", "", "ana.pdf", 11, 2026, null, "x") > 0);
        // A 30-day window keeps both reports that were just added.
        assertEquals(0, db.pruneValidatedReports(30));
        assertEquals(2, db.pruneValidatedReports(-1)); // cut-off tomorrow: both are older
    }

    @Test
    public void miscBridgeCalls() throws Exception {
        // A plain Activity is used, so the bridge runs outside MainActivity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebAppInterface bridge = new WebAppInterface(activity);
        assertEquals("V2_CORS_ENABLED", bridge.getBridgeTag());
        // Before any installation id has been set, the bridge returns UNKNOWN_ID.
        assertEquals("UNKNOWN_ID", bridge.getInstallationId());
        assertTrue(bridge.readFile("index.html").contains("Fichar entrada"));
        // readFile returns the bundled index.html, but a path that climbs out with ".." gives
        // null.
        assertNull(bridge.readFile("../AndroidManifest.xml"));
        bridge.exitApp();
        // exitApp finishes the activity it was built with.
        assertTrue(activity.isFinishing());
    }
}
