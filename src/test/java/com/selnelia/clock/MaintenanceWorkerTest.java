/*
 * Runs the maintenance worker under Robolectric with a test WorkManager. setUp stores one session
 * through saveSession and inserts a second one straight into sys_sessions with an old created_at.
 * Each test then runs doWork with the isImmediate flag and checks three things: the session table,
 * the system activity log and the unique work named MaintenanceWorker. The nightly run must prune
 * only the old session, log the optimisation and enqueue its own next run. An immediate run prunes
 * the same way but leaves the nightly chain untouched.
 */
package com.selnelia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J26 nightly maintenance. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceWorkerTest {

    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The test WorkManager has to be initialized before the worker is built or getInstance is
        // called, so the work queries below have an instance to read from.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        db = new DatabaseHelper(app);
        db.saveSession("reciente", "{\"id\":-1,\"role\":2}");
        // This row bypasses saveSession so it can carry an old created_at, which is how the tests
        // tell the pruned session from the kept one.
        db.getWritableDatabase().execSQL(
                "INSERT INTO sys_sessions (token, data, created_at) VALUES ('antigua', '{}', '2020-01-01 00:00:00')");
    }

    /**
     * Builds the worker with only the isImmediate input and calls doWork on this thread, so its
     * result and side effects are in place when it returns.
     */
    private ListenableWorker.Result run(boolean immediate) {
        MaintenanceWorker worker = TestListenableWorkerBuilder.from(app, MaintenanceWorker.class)
                .setInputData(new Data.Builder().putBoolean("isImmediate", immediate).build()).build();
        return worker.doWork();
    }

    private List<WorkInfo> nightly() throws Exception {
        // get() blocks on the returned future until the list of work infos under the nightly
        // unique name is ready.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("MaintenanceWorker").get();
    }

    @Test
    public void nightlyRunPrunesOldSessionsVacuumsAndPlansTheNextRun() throws Exception {
        assertEquals(ListenableWorker.Result.success(), run(false));
        assertFalse(db.loadSessions().has("antigua"));
        assertTrue(db.loadSessions().has("reciente"));
        assertTrue(db.getSystemActivity("system", 5).contains("Optimización de base de datos completada"));
        List<WorkInfo> next = nightly();
        assertEquals(1, next.size());
        assertEquals(WorkInfo.State.ENQUEUED, next.get(0).getState());
    }

    @Test
    public void immediateRunLeavesTheNightlyChainAlone() throws Exception {
        assertEquals(ListenableWorker.Result.success(), run(true));
        assertFalse(db.loadSessions().has("antigua"));
        // An empty list means the immediate run enqueued nothing under the nightly name.
        assertTrue(nightly().isEmpty());

        // The immediate schedule goes under its own unique name with the NOW suffix, and the last
        // check expects exactly one nightly entry to exist afterwards as well.
        MaintenanceWorker.schedule(app, true);
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("MaintenanceWorker_NOW").get().size());
        assertEquals(1, nightly().size());
    }
}
