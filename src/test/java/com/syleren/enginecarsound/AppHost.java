package com.syleren.enginecarsound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the part of Android that hosts the app under Robolectric: it creates the services that
 * the app binds and starts, hands bindService their binders, runs each started intent on its
 * service (an IntentService's worker thread included) and stops a service that stopped itself.
 * The device's media framework plays every source for {@link #TRACK_MS} ms.
 */
final class AppHost {
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> running = new HashMap<>();
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    /** Robolectric records bindService intents among the started ones: these are binds, not starts. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private int startId;
    ActivityController<Audio70349> controller;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // AsyncTasks run their background part on the thread that executes them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The running instance of a service, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return (T) service;
    }

    /** Hands bindService the binders of the services that Audio70349 binds. */
    void bindServices() {
        Intent audio = new Intent("com.syleren.enginecarsound.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(audio));
        Intent cache = new Intent(app, AudioCacheService.class);
        bindIntents.add(new Intent.FilterComparison(audio));
        bindIntents.add(new Intent.FilterComparison(cache));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cache));
    }

    /** Starts Audio70349 from the launcher and runs what its start asks of the services. */
    Audio70349 start() {
        bindServices();
        controller = Robolectric.buildActivity(Audio70349.class).setup();
        run();
        return controller.get();
    }

    /** Delivers every started intent, and each one that follows from it, until none is left. */
    void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindIntents.contains(new Intent.FilterComparison(intent))) continue;
            deliver(intent, true);
            idle();
        }
    }

    /** Hands one intent to its service; with wait, also waits for an IntentService's worker. */
    void deliver(Intent intent, boolean wait) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            lastStartId.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
            if (wait) finish(service);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for an IntentService's worker to go idle, then stops the service if it stopped itself. */
    void finish(Service service) {
        if (service instanceof IntentService) {
            try {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Integer id = lastStartId.get(service);
        if (shadowOf(service).isStoppedBySelf() || (id != null && shadowOf(service).getStopSelfId() == id)) {
            running.values().remove(service);
            lastStartId.remove(service);
            service.onDestroy();
        }
    }

    /** Runs what is due on the main thread. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
