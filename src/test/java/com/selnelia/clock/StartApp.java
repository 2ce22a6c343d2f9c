package com.selnelia.clock;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.startup.InitializationProvider;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.RouterStandIn;
import standin.VendorStandIn;

/**
 * The start command (README): Robolectric as the app's host. It does the host's part only: the
 * stand-ins of the router and the vendor's server, the manifest's InitializationProvider (which
 * starts WorkManager and which Robolectric does not create), the device's ANDROID_ID (random per
 * run, as for a fresh install), the real MainActivity created and resumed, and every service
 * intent the app starts handed to the real service, which ActivityManager lists as running until
 * it stops itself. Runs until interrupted.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        RouterStandIn router = new RouterStandIn(Integer.getInteger("router.port", 49152), "203.0.113.10");
        System.setProperty(UpnpHelper.GATEWAY_PROPERTY, router.descriptionUrl());
        new VendorStandIn(443, Path.of("target/vendor-standin.p12"), "changeit", Path.of("stubs/standin/version.json"));

        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("HOST: MainActivity started");

        Map<String, ServiceController<?>> services = new HashMap<>();
        int startId = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ServiceController<?> service = services.get(intent.getComponent().getClassName());
                if (service == null) {
                    service = Robolectric.buildService(ServerService.class, intent).create();
                    services.put(intent.getComponent().getClassName(), service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
                ComponentName component = intent.getComponent();
                running.removeIf(info -> info.service.equals(component));
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    // As a device does: a service that stopped itself is destroyed; a later
                    // START creates a new one.
                    service.destroy();
                    services.remove(component.getClassName());
                } else {
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = component;
                    info.started = true;
                    running.add(info);
                }
                shadowOf(activityManager).setServices(running);
                System.out.println("HOST: " + intent.getAction() + " " + intent.getExtras());
            }
            Thread.sleep(200);
        }
    }
}
