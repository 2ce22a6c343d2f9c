/*
 * Checks the monthly report automation. The bridge's scheduler update enqueues or cancels unique
 * work named ReportAutomationWorker, and the worker loads a validation page in a WebView and waits
 * for that page to report back. runPlayingThePage takes the page's part: it runs doWork on a
 * second thread, polls the worker's private persistentWebView field until it is set, checks the
 * loaded URL and calls onAutomationFinished on the registered JavaScript interface. A positive
 * count must record the run, post one notification and enqueue the next month, while -1 ends in
 * retry with nothing scheduled.
 */
package com.selnelia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.webkit.WebView;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J25 report automation. */
@RunWith(RobolectricTestRunner.class)
public class ReportAutomationTest {

    private Application app;
    private Api api;
    private String admin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        api = Api.start();
        admin = api.admin();
    }

    private List<WorkInfo> scheduled() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("ReportAutomationWorker").get();
    }

    @Test
    public void schedulerBridgePlansTheNextRunAtTheChosenDayAndTime() throws Exception {
        // Day 1 at midnight is never later than now in the current month, so the expected delay
        // reaches the first of next month; the assertion allows 60000 ms of slack for the time
        // between scheduling and reading now.
        api.bridge.updateReportScheduler("{\"active\": true, \"day\": \"1\", \"time\": \"00:00\"}");
        Calendar now = Calendar.getInstance();
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        next.add(Calendar.MONTH, 1);
        List<WorkInfo> work = scheduled();
        assertEquals(1, work.size());
        assertEquals(next.getTimeInMillis() - now.getTimeInMillis(), work.get(0).getInitialDelayMillis(), 60_000);

        api.bridge.updateReportScheduler("{\"active\": false}");
        // An inactive config cancels the unique work, which stays listed with CANCELLED state
        // rather than disappearing.
        assertEquals(WorkInfo.State.CANCELLED, scheduled().get(0).getState());
    }

    /** Runs the worker while the test plays the page: it answers onAutomationFinished(count). */
    private ListenableWorker.Result runPlayingThePage(int count) throws Exception {
        // The active scheduler config is saved first; the finished-run test later reads last_run
        // back from this same settings entry.
        api.call("POST", "/api/settings", "sessionToken", admin,
                "scheduler_config", Api.obj("active", true, "day", "last", "time", "23:00"));
        ReportAutomationWorker worker = TestListenableWorkerBuilder.from(app, ReportAutomationWorker.class).build();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // doWork does not return until the page answers, so it runs on its own thread while this
        // thread plays the page.
        Future<ListenableWorker.Result> result = executor.submit(worker::doWork);
        Field field = ReportAutomationWorker.class.getDeclaredField("persistentWebView");
        field.setAccessible(true);
        // Polls until doWork has set the WebView field, since the URL and the JavaScript interface
        // can only be read after that.
        Api.await(() -> {
            try {
                return field.get(worker) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        WebView page = (WebView) field.get(worker);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL must carry auto=true and a token with the AUTO_ prefix and name the previous
        // month. Calendar months are zero-based, hence the plus one: in January the previous month
        // is December of the year before, month 12.
        assertTrue(url, url.startsWith("file:///android_asset/www/validation_config.html?auto=true&sessionToken=AUTO_"));
        Calendar previous = Calendar.getInstance();
        previous.add(Calendar.MONTH, -1);
        assertTrue(url, url.endsWith("&month=" + (previous.get(Calendar.MONTH) + 1) + "&year=" + previous.get(Calendar.YEAR)));

        ((WebAppInterface) shadowOf(page).getJavascriptInterface("AndroidBackend")).onAutomationFinished(count);
        // result.get() returns once the callback above has let doWork finish.
        ListenableWorker.Result done = result.get();
        executor.shutdown();
        return done;
    }

    @Test
    public void finishedRunRecordsNotifiesAndSchedulesTheNextMonth() throws Exception {
        assertEquals(ListenableWorker.Result.success(), runPlayingThePage(2));
        JSONObject settings = api.call("GET", "/api/settings", "sessionToken", admin).getJSONObject("body");
        assertEquals(2, settings.getJSONObject("scheduler_config").getJSONObject("last_run").getInt("count"));
        // The count passed to the page is stored both in last_run and as the new-reports counter.
        assertEquals(2, settings.getInt("scheduler_new_reports_count"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(WorkInfo.State.ENQUEUED, scheduled().get(0).getState());

        // Clearing through the bridge removes the notification the run posted.
        api.bridge.clearSystemNotifications();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void connectionErrorFromThePageEndsInRetry() throws Exception {
        // -1 stands for a connection error on the page; the worker asks for a retry and enqueues
        // no next run.
        assertEquals(ListenableWorker.Result.retry(), runPlayingThePage(-1));
        assertTrue(scheduled().isEmpty());
    }
}
