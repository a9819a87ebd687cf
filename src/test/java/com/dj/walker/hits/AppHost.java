/*
 * Stands in for the Android system in Robolectric tests. It keeps one instance per service class
 * and wires the bind intents of AudioService and AudioCacheService to the binders those instances
 * return. It also runs the queue of started intents. A test creates one AppHost, reaches services
 * through service(), and drives worker and main-thread work with pump(), which repeats until no
 * started intent is left.
 */
package com.dj.walker.hits;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * What Android does for the app around its screens, done under Robolectric: one live instance of
 * each service, the binder it returns handed to bindService callers, and the intents sent with
 * startService delivered to it.
 */
public final class AppHost {

    /**
     * Only these services are set up for binding. Each gets a binder for every action listed
     * below.
     */
    private static final Class<?>[] BOUND = {AudioService.class, AudioCacheService.class};
    private static final String[] BIND_ACTIONS = {null, "com.dj.walker.hits.audio.action.START",
            "com.dj.walker.hits.audio.action.PLAY"};

    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public AppHost() {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: no receiver of an earlier test's screens and services is left.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Robolectric hands a binder to the bind intents it was given for, told apart by action.
        for (Class<?> type : BOUND) {
            // Creating the service now means that bound callers and started intents later reach
            // this same instance.
            Service service = service(new Intent(app, type));
            // The null action covers bind intents that name only the component, such as new
            // Intent(app, AudioCacheService.class).
            for (String action : BIND_ACTIONS) {
                Intent intent = new Intent(action, null, app, type);
                Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, type), service.onBind(intent));
            }
        }
    }

    /** The live instance of the service the intent names, created on first use. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Intent intent) {
        // Instances are keyed by class name, so the intent must name a component.
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                // create() runs onCreate once; onStartCommand and onBind are left to the callers.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(name, e);
            }
            services.put(name, service);
        }
        return (S) service;
    }

    /**
     * Delivers every started-service intent, waits for the intent services' workers to finish
     * them, and runs the main looper, until nothing is left.
     */
    public void pump() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        boolean delivered;
        do {
            // Runs pending main-thread work first, since it may start more services.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            delivered = false;
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                // startId rises across all services and calls, so every delivery gets a new id.
                service(intent).onStartCommand(intent, 0, ++startId);
                delivered = true;
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // The worker looper is IntentService's private field, read by reflection.
                    // Idling it runs the queued onHandleIntent work immediately.
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    Shadows.shadowOf(worker).idle();
                }
            }
            // A second idle delivers what the workers posted back, such as broadcasts. Those may
            // start more services, which the loop condition then picks up.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        } while (delivered || app.peekNextStartedService() != null);
    }
}
