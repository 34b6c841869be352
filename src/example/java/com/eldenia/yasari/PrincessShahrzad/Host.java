package com.eldenia.yasari.PrincessShahrzad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for the launcher and the tests, since Robolectric runs no service by itself:
 * one instance of each service, created on first use; start intents (startService,
 * startForegroundService, PendingIntent.send) delivered to onStartCommand; the binders of the
 * bound services handed to bindService; IntentService and AsyncTask work waited for; a service
 * that stopped itself and is not bound destroyed, as Android does.
 */
public final class Host {
    /**
     * Robolectric's application; all started-service records, binder registrations and broadcasts
     * go through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();

    /**
     * Holds one controller per service class. An entry is removed when its service stopped itself
     * and was destroyed, so the next start of that class creates a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    /** Robolectric records each bindService call as a started service too; those are skipped. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();

    /**
     * Start ids count up across all services and start at 1.
     */
    private int startId;

    /**
     * Both bound services are created and their binders registered before any screen starts, so
     * bindService finds them. Their intents must equal the app's bindService intents by action,
     * data, type, component and categories, the fields Intent.FilterComparison compares.
     */
    public Host() {
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        bind(new Intent("com.eldenia.yasari.PrincessShahrzad.audio.action.START", null, app, AudioService.class),
                AudioService.class);
    }

    /** Every MediaPlayer data source plays for the given time; preparing takes 100 ms. */
    public static void media(int durationMillis) {
        // The source is ignored, so every track gets the same length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(durationMillis, 100));
    }

    /** Starts the screen as Android does (create, start, resume, visible) and settles. */
    public ActivityController<Audio521004> launch() {
        // setup() is the create, start, resume, visible sequence. Settling after it runs the
        // services the screen started on the way.
        ActivityController<Audio521004> controller = Robolectric.buildActivity(Audio521004.class).setup();
        settle();
        return controller;
    }

    /** The running instance of a service, created (onCreate) on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Moves the main looper's clock, then settles. */
    public void advance(long millis) {
        // Only the main looper's clock moves. Background threads and IntentService loopers run on
        // real time during settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Runs started services, main-looper work and background work until all is quiet (at most 20 s). */
    public void settle() {
        // The deadline is wall-clock time, not looper time.
        long deadline = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Three rounds in a row with nothing to do count as quiet. Background work can post to the
        // main looper after one idle round, so a single idle round does not end the loop.
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            boolean busy = false;
            Intent intent;
            // Bind records are drained too and still count as work.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                    deliver(intent);
                }
                busy = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
                if (controller.get() instanceof IntentService) {
                    // IntentService keeps its worker looper in the private field mServiceLooper. A
                    // runnable posted behind the queued intents runs only after they are handled.
                    // Each wait gives up after 20 s.
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    await(runnable -> new Handler(looper).post(runnable));
                }
            }
            // A no-op behind AsyncTask's serial executor returns once the earlier tasks have
            // finished their background part. Their onPostExecute is then on the main looper and
            // runs in the next round.
            await(AsyncTask.SERIAL_EXECUTOR::execute);
            // Iterates over a copy because entries are removed inside the loop.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(running.entrySet())) {
                Class<?> type = entry.getKey();
                // The two bound services are never destroyed here, because their binders stay
                // handed out.
                if (type != AudioService.class && type != AudioCacheService.class
                        && shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    entry.getValue().destroy();
                    running.remove(type);
                    busy = true;
                }
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                sleep(10);
            }
        }
    }

    /**
     * Only explicit intents can be delivered; getComponent must name a Service class.
     */
    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            Service service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
            // Flags are always 0.
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bind(Intent intent, Class<? extends Service> type) {
        Service service = service(type);
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /**
     * A timeout or an interrupt returns without an error. The interrupt flag is restored so
     * callers can see it.
     */
    private static void await(java.util.function.Consumer<Runnable> poster) {
        CountDownLatch latch = new CountDownLatch(1);
        poster.accept(latch::countDown);
        try {
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
