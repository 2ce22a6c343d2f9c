/*
 * Runs nightly database upkeep through WorkManager. schedule() enqueues a one-shot job under a
 * unique name, delayed until the next 03:00 local time, and each nightly run schedules the
 * following one when it finishes, forming a chain. An immediate request also enqueues a separate
 * one-shot job 5 seconds out, marked through its input data so that its run leaves the chain
 * alone. doWork prunes sessions and system activity with an argument of 3, then vacuums the
 * database, and reports failure on any exception.
 */
package com.selnelia.clock;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MaintenanceWorker extends Worker {
    private static final String WORK_NAME = "MaintenanceWorker";

    public MaintenanceWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // Built from the application context, since a worker has no activity to attach to.
        WebAppInterface webInterface = new WebAppInterface(getApplicationContext());
        boolean immediate = getInputData().getBoolean("isImmediate", false);
        Result result;
        try {
            // Los mismos pasos que triggerFullOptimization: sesiones, actividad (3 días) y VACUUM.
            DatabaseHelper db = webInterface.getDbHelper();
            int sessions = db.pruneSessions(3);
            int activity = db.pruneSystemActivity(3);
            // A false result from VACUUM is turned into an exception so that the run reports
            // failure and the error is logged.
            if (!db.vacuumDatabase()) {
                throw new IllegalStateException("VACUUM failed");
            }
            webInterface.logToFile("MAINTENANCE: Done. Sessions pruned: " + sessions + ", activity pruned: " + activity);
            result = Result.success();
        } catch (Exception e) {
            webInterface.logToFile("MAINTENANCE ERROR: " + e.getMessage());
            result = Result.failure();
        }
        // La ejecución nocturna programa la siguiente; la inmediata no toca la cadena.
        if (!immediate) {
            // Rescheduling happens after success and after failure alike, so one failed night does
            // not end the nightly chain.
            schedule(getApplicationContext());
        }
        return result;
    }
    
    public static void schedule(Context context) {
        schedule(context, false);
    }

    public static void schedule(Context context, boolean immediate) {
        WorkManager wm = WorkManager.getInstance(context);

        // Si es inmediato, lanzamos un worker de un solo disparo (con delay de 5s)
        if (immediate) {
            androidx.work.Data inputData = new androidx.work.Data.Builder()
                .putBoolean("isImmediate", true)
                .build();

            OneTimeWorkRequest immediateWork = 
                new OneTimeWorkRequest.Builder(MaintenanceWorker.class)
                    .setInputData(inputData)
                    .setInitialDelay(5, java.util.concurrent.TimeUnit.SECONDS)
                    .addTag(WORK_NAME + "_NOW")
                    .build();
            // KEEP ignores a second immediate request while one is still pending or running.
            wm.enqueueUniqueWork(WORK_NAME + "_NOW", ExistingWorkPolicy.KEEP, immediateWork);
        }

        // Programar la próxima ejecución a las 03:00 AM
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar tomorrowThreeAm = java.util.Calendar.getInstance();
        tomorrowThreeAm.set(java.util.Calendar.HOUR_OF_DAY, 3);
        tomorrowThreeAm.set(java.util.Calendar.MINUTE, 0);
        tomorrowThreeAm.set(java.util.Calendar.SECOND, 0);
        tomorrowThreeAm.set(java.util.Calendar.MILLISECOND, 0);

        // If 03:00 today has already passed, the target moves to tomorrow: at 14:00 the delay is
        // 13 hours, and at 01:00 it is 2 hours.
        if (tomorrowThreeAm.before(now)) {
            tomorrowThreeAm.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }

        long delay = tomorrowThreeAm.getTimeInMillis() - now.getTimeInMillis();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MaintenanceWorker.class)
                .setInitialDelay(delay, java.util.concurrent.TimeUnit.MILLISECONDS)
                .addTag(WORK_NAME)
                .build();

        // Usar enqueueUniqueWork con REPLACE para actualizar la hora programada
        wm.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
        
        // Logging
        WebAppInterface webInterface = new WebAppInterface(context);
        webInterface.logToFile("MAINTENANCE: Scheduled for " + tomorrowThreeAm.getTime().toString());
    }
}
