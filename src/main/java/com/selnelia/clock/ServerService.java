/*
 * Foreground service that hosts the app's embedded web server. onStartCommand maps START, STOP and
 * RESTART intents onto startServer and stopServer, and START also posts the notification that
 * keeps the service in the foreground. startServer does its work on a new thread that holds the
 * service's monitor: it takes a Wi-Fi lock and a partial wake lock, then either updates a running
 * server in place or builds, configures and starts one in up to three attempts. stopServer holds
 * the same monitor, bumps startGeneration, unmaps any UPnP port, stops the server and releases
 * both locks. A pending start thread compares its captured generation against startGeneration to
 * tell whether it has been superseded.
 */
package com.selnelia.clock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

public class ServerService extends Service {

    private static final String CHANNEL_ID = "SelneliaServerChannel";
    private static final int NOTIFICATION_ID = 1;

    public static final String ACTION_START = "com.selnelia.clock.action.START";
    public static final String ACTION_STOP = "com.selnelia.clock.action.STOP";

    /**
     * Null while no server exists. It is only read or replaced under the service's monitor, either
     * in the start thread's synchronized block or in stopServer.
     */
    private AndroidWebServer webServer;
    private WebAppInterface webInterface;
    private DatabaseHelper dbHelper;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    /**
     * Last port a server started on successfully. stopServer falls back to it when the live server
     * reports no listening port.
     */
    private int currentPort = 8080;
    /** Counts starts and stops: a start's thread goes on only while no later start or stop came. */
    private int startGeneration;

    @Override
    public void onCreate() {
        super.onCreate();
        // These helpers are created once per service instance and shared by every start and stop.
        dbHelper = new DatabaseHelper(this);
        webInterface = new WebAppInterface(this);
        webInterface.logToFile("ServerService Created. Installation ID: " + webInterface.getInstallationId());
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, the system can restart the service with a null intent. In that case
        // no action runs and no server is started.
        if (intent != null) {
            String action = intent.getAction();
            webInterface.logToFile("ServerService: onStartCommand action=" + action);

            if (ACTION_START.equals(action)) {
                // Read config from Intent
                final boolean enableLan = intent.getBooleanExtra("enableLan", false);
                final boolean enablePublic = intent.getBooleanExtra("enablePublic", false);
                final boolean enableHttps = intent.getBooleanExtra("enableHttps", false);
                final int port = intent.getIntExtra("port", 8080);

                webInterface.logToFile("ServerService: Starting with LAN=" + enableLan + " Pub=" + enablePublic
                        + " HTTPS=" + enableHttps + " Port=" + port);

                // The notification goes up before the server thread is launched, so the service is
                // already in the foreground while the server starts.
                startForegroundService();
                startServer(enableLan, enablePublic, enableHttps, port);
            } else if (ACTION_STOP.equals(action)) {
                webInterface.logToFile("ServerService: Stopping service...");
                stopServer();
                // true also removes the notification.
                stopForeground(true);
                stopSelf();
            } else if ("com.selnelia.clock.action.RESTART".equals(action)) {
                // Re-read config from Intent
                final boolean enableLan = intent.getBooleanExtra("enableLan", false);
                final boolean enablePublic = intent.getBooleanExtra("enablePublic", false);
                final boolean enableHttps = intent.getBooleanExtra("enableHttps", false);
                final int port = intent.getIntExtra("port", 8080);

                webInterface.logToFile("ServerService: Restarting with LAN=" + enableLan + " Pub=" + enablePublic
                        + " HTTPS=" + enableHttps + " Port=" + port);
                // stopServer bumps startGeneration, so any start thread still waiting for the
                // monitor quits before the new one runs.
                stopServer();
                startServer(enableLan, enablePublic, enableHttps, port);
            }
        }
        return START_STICKY; // Restart if killed by system
    }

    private void startForegroundService() {
        // On API 26 and above the channel must already exist, so onCreate creates it first.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Servidor Selnelia Activo")
                .setContentText("El servicio de control horario está ejecutándose en segundo plano.")
                .setSmallIcon(R.drawable.ic_launcher_icon) // Use app icon
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * The work runs on a new thread that holds the service's lock, so a STOP waits for it or, when
     * it came first, the thread does nothing.
     */
    private synchronized void startServer(boolean enableLan, boolean enablePublic, boolean enableHttps, int port) {
        webInterface.logToFile("ServerService: startServer() called. LAN=" + enableLan + " Pub=" + enablePublic
                + " HTTPS=" + enableHttps);
        // The method is synchronized, so the increment and the capture are atomic. Example: a
        // START captures 1, and a STOP then sets startGeneration to 2. When the thread gets the
        // monitor, it sees 1 != 2 and returns.
        final int generation = ++startGeneration;
        new Thread(() -> {
            synchronized (ServerService.this) {
                if (generation != startGeneration) {
                    return; // a STOP or a newer START came first
                }
                try {
                    // 1. Wake Lock & Wifi Lock
                    try {
                        // Each lock is created once and reused. With reference counting off, a
                        // single release frees it however often it was acquired, and the isHeld
                        // check skips a redundant acquire.
                        if (wifiLock == null) {
                            WifiManager wm = (WifiManager) getApplicationContext()
                                    .getSystemService(Context.WIFI_SERVICE);
                            if (wm != null) {
                                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                                        "Selnelia:ServerLock");
                                wifiLock.setReferenceCounted(false);
                            }
                        }
                        if (wifiLock != null && !wifiLock.isHeld()) {
                            wifiLock.acquire();
                        }
                    } catch (Exception e) {
                        webInterface.logToFile("WifiLock Error: " + e.getMessage());
                    }

                    try {
                        if (wakeLock == null) {
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            if (pm != null) {
                                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Selnelia:WakeLock");
                                wakeLock.setReferenceCounted(false);
                            }
                        }
                        if (wakeLock != null && !wakeLock.isHeld()) {
                            // No timeout is given, so the wake lock stays held until stopServer
                            // releases it.
                            wakeLock.acquire();
                        }
                    } catch (Exception e) {
                        webInterface.logToFile("WakeLock Error: " + e.getMessage());
                    }

                    // 2. Server Start with Retry
                    int retries = 3;
                    while (retries > 0) {
                        try {
                            // Check if already running
                            if (webServer != null && webServer.isAlive()) {
                                // Protocol or port can only change with a new server instance. A
                                // change in the network flags alone is applied to the live server
                                // below.
                                if (enableHttps != webServer.isSecure() || port != webServer.getListeningPort()) {
                                    webInterface.logToFile(
                                            "Server settings changed (HTTPS or Port), restarting server safely...");
                                    // This bumps the generation and releases the locks. The new
                                    // start thread takes the locks again.
                                    stopServer();

                                    // Give more time for port cleanup before restarting
                                    try {
                                        // sleep keeps the monitor, so a STOP arriving now blocks
                                        // for this second.
                                        Thread.sleep(1000);
                                    } catch (Exception ignored) {
                                    }

                                    // Trigger restart in a new thread (startServer starts one)
                                    startServer(enableLan, enablePublic, enableHttps, port);
                                    return;
                                }
                                webServer.setNetworkFlags(enableLan, enablePublic, enableHttps);

                                // Update UI Permissions
                                JSONObject appUi = new JSONObject();
                                JSONObject wifiUi = new JSONObject();
                                JSONObject internetUi = new JSONObject();
                                try {
                                    String jsonStr = dbHelper.getSettingsJson();
                                    JSONObject allSettings = new JSONObject(jsonStr);
                                    appUi = allSettings.optJSONObject("appUiSettings");
                                    wifiUi = allSettings.optJSONObject("wifiUiSettings");
                                    internetUi = allSettings.optJSONObject("internetUiSettings");
                                    // When a Wi-Fi or internet section is absent, the shared
                                    // "remoteUiSettings" section is used instead.
                                    if (wifiUi == null)
                                        wifiUi = allSettings.optJSONObject("remoteUiSettings");
                                    if (internetUi == null)
                                        internetUi = allSettings.optJSONObject("remoteUiSettings");
                                } catch (Exception ignored) {
                                }
                                webServer.setUiPermissions(appUi, wifiUi, internetUi);

                                webInterface.logToFile("Server Config Updated (Dynamic): LAN=" + enableLan + " Public="
                                        + enablePublic + " HTTPS=" + enableHttps);
                                return;
                            }

                            // A server that exists but is not alive is reused here, not rebuilt.
                            if (webServer == null) {
                                webServer = new AndroidWebServer(port, this, webInterface);
                            }

                            webServer.setNetworkFlags(enableLan, enablePublic, enableHttps);

                            // Update UI Permissions
                            JSONObject appUi = new JSONObject();
                            JSONObject wifiUi = new JSONObject();
                            JSONObject internetUi = new JSONObject();
                            try {
                                String jsonStr = dbHelper.getSettingsJson();
                                JSONObject allSettings = new JSONObject(jsonStr);
                                appUi = allSettings.optJSONObject("appUiSettings");
                                wifiUi = allSettings.optJSONObject("wifiUiSettings");
                                internetUi = allSettings.optJSONObject("internetUiSettings");
                                if (wifiUi == null)
                                    wifiUi = allSettings.optJSONObject("remoteUiSettings");
                                if (internetUi == null)
                                    internetUi = allSettings.optJSONObject("remoteUiSettings");
                            } catch (Exception ignored) {
                            }
                            webServer.setUiPermissions(appUi, wifiUi, internetUi);

                            // SSL/HTTPS Configuration
                            if (enableHttps) {
                                try {
                                    webInterface.logToFile("Configuring SSL (HTTPS)...");
                                    webServer.makeSecure(SslHelper.getSslServerSocketFactory(this), null);
                                    webInterface.logToFile("Server Security Configured (HTTPS enabled)");
                                } catch (Exception e) {
                                    webInterface.logToFile("CRITICAL: Failed to configure SSL: " + e.getMessage());
                                    throw e; // never serve plain HTTP when HTTPS was asked for
                                }
                            }

                            webInterface.logToFile("Server Config Loaded (Start): LAN=" + enableLan + " Public="
                                    + enablePublic + " HTTPS=" + enableHttps);
                            webServer.start();
                            // Set only after start succeeds, so stopServer's fallback names a port
                            // that was actually opened.
                            currentPort = port;
                            webInterface.logToFile("Background Server Started on Port " + port + ".");

                            if (enablePublic) {
                                webInterface.logToFile("UPnP: Attempting to map port " + port + "...");
                                // The mapping result arrives later through the callback, which
                                // only logs it.
                                UpnpHelper.mapPort(ServerService.this, port, "Selnelia Time Control", (ok, msg) -> {
                                    webInterface.logToFile("UPnP Status: " + msg);
                                });
                            }
                            break; // Success! Exit retry loop
                        } catch (Exception e) {
                            webInterface.logToFile("Server Start Attempt Failed: " + e.getMessage());
                            // The failed server is dropped, so the next attempt builds a new
                            // instance with the current settings.
                            if (webServer != null) {
                                webServer.stop();
                                webServer = null;
                            }
                            retries--;
                            if (retries > 0) {
                                webInterface.logToFile("Retrying server start in 1000ms... (" + retries + " left)");
                                try {
                                    // Unlike sleep, wait releases the monitor, so a STOP or a
                                    // newer START can run during the pause. Nothing here calls
                                    // notify, so the pause lasts about a second.
                                    ServerService.this.wait(1000); // lets a STOP in meanwhile
                                } catch (InterruptedException ignored) {
                                }
                                if (generation != startGeneration) {
                                    return;
                                }
                            } else {
                                webInterface
                                        .logToFile("CRITICAL: Failed to start server after retries. Port 8080 might be blocked.");
                                // This also bumps startGeneration.
                                stopServer(); // releases the locks
                            }
                        }
                    }
                } catch (Exception e) {
                    webInterface.logToFile("Critical Server Start Loop Error: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Shares the monitor with the start thread's synchronized block, so a stop never runs in the
     * middle of a start attempt.
     */
    private synchronized void stopServer() {
        startGeneration++;
        if (webServer != null) {
            // A non-positive value means the server reports no bound port. In that case the last
            // successfully started port is unmapped instead.
            int portToUnmap = webServer.getListeningPort();
            if (portToUnmap <= 0)
                portToUnmap = currentPort;

            // The unmap request is only sent for a server that is still alive. The callback is
            // null, so its result is not observed.
            if (webServer.isAlive()) {
                webInterface.logToFile("Cleaning up UPnP for port " + portToUnmap + " before stop.");
                UpnpHelper.unmapPort(ServerService.this, portToUnmap, null);
            }
            webServer.stop();
            webServer = null;
            webInterface.logToFile("Background Server Stopped.");
        }

        // Reference counting is off, so this single release frees each lock fully.
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        webInterface.logToFile("Background Server Stopped.");
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions the channel ID passed to
        // the builder is unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Selnelia Server Service",
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start and stop the service through intents, not
        // bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the server, releases both locks and invalidates any start thread still pending.
        stopServer();
        super.onDestroy();
    }
}
