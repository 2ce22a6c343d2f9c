/*
 * Runs a monthly report job in the background. doWork reads the stored scheduler settings and,
 * when they are active, loads a local HTML page in an off-screen WebView on the main thread. It
 * then blocks the worker thread on a latch until the page's script reports a count through the
 * JavaScript bridge, or until ten minutes pass. Failures go to handleFailure, which asks
 * WorkManager to retry for the first two run attempts and gives up on the third. schedule turns
 * the "day" and "time" settings into a delay and enqueues one unique one-time request, so a run
 * that succeeds or fails for the last time queues the next one.
 */
package com.selnelia.clock;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ReportAutomationWorker extends Worker {

    private static final String WORK_NAME = "ReportAutomationWorker";
    /**
     * Written only on the main thread. It is kept in a field so the setup lambda, the bridge
     * callback and the timeout cleanup can all reach it and null it.
     */
    private WebView persistentWebView;
    private WebAppInterface persistentBridge;

    public ReportAutomationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // This instance handles logging, the database and the server start for the worker. The
        // page gets a different instance, persistentBridge.
        WebAppInterface webInterface = new WebAppInterface(getApplicationContext());
        webInterface.logToFile("WORKER: Started execution.");

        JSONObject sched = null;
        try {
            // 1. Check if still active and get config
            String jsonStr = webInterface.getDbHelper().getSettingsJson();
            // If reading or parsing the settings throws, the catch below runs with sched still
            // null, so a final failure schedules no next run.
            JSONObject all = new JSONObject(jsonStr);

            sched = all.optJSONObject("scheduler_config");

            // Returning here does not call schedule, so no later run is queued from this worker.
            if (sched == null || !sched.optBoolean("active", false)) {
                webInterface.logToFile("WORKER: Scheduler inactive, stopping.");
                return Result.success();
            }

            // === AUTOMATION HEADLESS WEBVIEW ===
            final CountDownLatch latch = new CountDownLatch(1);
            // A one-element array lets the bridge callback write a result that the lambda can
            // capture. The latch's countDown/await pair makes that write visible to the waiting
            // worker thread.
            final int[] generatedCount = { 0 };

            // The WebView must be built and driven on the main thread. Posting returns at once, so
            // the worker thread goes straight on to await the latch.
            new Handler(Looper.getMainLooper()).post(() -> {
                persistentWebView = new WebView(getApplicationContext());
                persistentWebView.getSettings().setJavaScriptEnabled(true);
                persistentWebView.getSettings().setAllowFileAccess(true);
                persistentWebView.getSettings().setAllowContentAccess(true);
                persistentWebView.getSettings().setDomStorageEnabled(true);
                persistentWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
                persistentWebView.getSettings().setAllowFileAccessFromFileURLs(true);

                persistentWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        // Script console output goes into the same log file as the worker.
                        // Returning true marks the message as handled.
                        webInterface.logToFile("WORKER_JS: [" + consoleMessage.messageLevel() + "] "
                                + consoleMessage.message());
                        return true;
                    }
                });

                persistentBridge = new WebAppInterface(getApplicationContext()) {
                    @JavascriptInterface
                    @Override
                    public void onAutomationFinished(int count) {
                        // The count is stored before countDown() so the waiting thread reads the
                        // final value; super counts down the same latch (setAutomationLatch).
                        generatedCount[0] = count;
                        super.onAutomationFinished(count);
                        // The latch starts at 1, so whichever countDown comes first releases the
                        // await, and the other has no effect.
                        latch.countDown();

                        // Cleanup on Main Thread
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (persistentWebView != null) {
                                persistentWebView.destroy();
                                persistentWebView = null;
                            }
                            persistentBridge = null;
                        });
                    }
                };
                // The page's script reaches this bridge under the name "AndroidBackend", so the
                // two names must match.
                persistentWebView.addJavascriptInterface(persistentBridge, "AndroidBackend");
                persistentBridge.setWebView(persistentWebView);
                persistentBridge.setAutomationLatch(latch);

                // Calculate target Month/Year
                Calendar cal = Calendar.getInstance();
                // Calendar.MONTH is zero-based, hence the +1.
                int currentMonth = cal.get(Calendar.MONTH) + 1; // 1-12
                int currentYear = cal.get(Calendar.YEAR);

                int targetMonth = currentMonth;
                int targetYear = currentYear;

                // Target is the previous month
                if (currentMonth == 1) {
                    targetMonth = 12;
                    targetYear--;
                } else {
                    targetMonth--;
                }

                webInterface.startServer();

                webInterface.logToFile("WORKER: Loading WebView for " + (targetMonth) + "/" + targetYear);

                // Auto-flags to trigger background logic in JS
                String sessionToken = "AUTO_" + UUID.randomUUID().toString().substring(0, 8);
                WebAppInterface.injectSystemSession(sessionToken);

                String url = "file:///android_asset/www/validation_config.html?auto=true&sessionToken=" + sessionToken
                        + "&month=" + targetMonth + "&year=" + targetYear;
                persistentWebView.loadUrl(url);
            });

            // Blocca il worker fino alla fine (Timeout 10 min)
            boolean finished = latch.await(10, TimeUnit.MINUTES);

            if (!finished) {
                webInterface.logToFile("WORKER: Timeout reached.");
                // The page never finished: its WebView goes, as on success; a retry makes a new one.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (persistentWebView != null) persistentWebView.destroy();
                    persistentWebView = null;
                    persistentBridge = null;
                });
                return handleFailure(webInterface, sched);
            }

            // A count of -1 signals a connectivity error from JS
            if (generatedCount[0] == -1) {
                webInterface.logToFile("WORKER: Connectivity error signaled from JS.");
                return handleFailure(webInterface, sched);
            }

            webInterface.logToFile("WORKER: Success. Generated " + generatedCount[0] + " reports.");

            // Reschedule per il prossimo mese
            schedule(getApplicationContext(), sched);
            return Result.success();

        } catch (Exception e) {
            webInterface.logToFile("WORKER ERROR: " + e.getMessage());
            return handleFailure(webInterface, sched);
        }
    }

    /**
     * getRunAttemptCount starts at 0. Attempts 0 and 1 return retry and attempt 2 returns failure.
     * With the linear backoff set in schedule, the retries come roughly 5 and then 10 minutes
     * after each failure.
     */
    private Result handleFailure(WebAppInterface webInterface, JSONObject sched) {
        int attempts = getRunAttemptCount();
        if (attempts < 2) { // 0, 1, 2 = 3 attempts
            webInterface.logToFile("WORKER: Will retry (Attempt " + (attempts + 1) + "/3)");
            return Result.retry();
        } else {
            webInterface.logToFile(
                    "WORKER CRITICAL: Programación automática de informes fallida tras 3 intentos.");
            webInterface.getDbHelper().logSystemActivity("ERROR",
                    "Programación automática de informes fallida tras 3 intentos por problemas de conexión.",
                    "scheduler");
            // Re-schedule for next month even on failure so it doesn't stop forever
            if (sched != null)
                schedule(getApplicationContext(), sched);
            return Result.failure();
        }
    }

    public static void schedule(Context ctx, JSONObject sched) {
        try {
            boolean active = sched.optBoolean("active", false);
            WorkManager workManager = WorkManager.getInstance(ctx);
            // Cancelling comes first, so an inactive config or a parse error below leaves no
            // pending run.
            workManager.cancelUniqueWork(WORK_NAME);

            if (!active) {
                new WebAppInterface(ctx).logToFile("SCHEDULER: Inactive. Work cancelled.");
                return;
            }

            String day = sched.optString("day", "1");
            String time = sched.optString("time", "00:00");

            Calendar now = Calendar.getInstance();
            Calendar target = Calendar.getInstance();

            // time must be "H:M" with numeric parts. Anything else throws, the catch only prints
            // it, and nothing is enqueued.
            String[] hm = time.split(":");
            target.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            target.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            target.set(Calendar.SECOND, 0);
            target.set(Calendar.MILLISECOND, 0);

            if (day.equals("last")) {
                // "last" picks the final day of the current month. Any other value must parse as a
                // day number.
                target.set(Calendar.DAY_OF_MONTH, target.getActualMaximum(Calendar.DAY_OF_MONTH));
            } else {
                target.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
            }

            // Se l'obiettivo è già passato questo mese, posticipa al prossimo
            if (target.before(now)) {
                target.add(Calendar.MONTH, 1);
                // Aggiorna anche il giorno corretto per il nuovo mese se era "last"
                if (day.equals("last")) {
                    // add(MONTH, 1) can leave the wrong day for "last". Going from a 30-day to a
                    // 31-day month leaves the 30th, so the day is set to the new month's maximum.
                    target.set(Calendar.DAY_OF_MONTH, target.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
            }

            // After the adjustment above, target is not before now, so the delay is zero or
            // positive.
            long delay = target.getTimeInMillis() - now.getTimeInMillis();

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ReportAutomationWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES) // Retry dopo 5, 10, 15... min
                    .addTag(WORK_NAME)
                    .build();

            // REPLACE, together with the cancel above, keeps at most one request queued under
            // WORK_NAME.
            workManager.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);

            new WebAppInterface(ctx).logToFile(
                    "SCHEDULER: Next run scheduled for " + target.getTime().toString() + " (Delay: " + (delay / 1000 / 60)
                            + " mins)");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
