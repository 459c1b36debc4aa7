/*
 * Robolectric test helpers that act for the system around the app. bind registers services that
 * clients bind to. runStarted drains the queue of started intents into those bound services or
 * into freshly built ones. finish, idle and waitFor drive the loopers so that queued work and
 * local broadcasts are delivered. The two static collections persist across tests, so reset must
 * run before each test. record and find let a test collect and search local broadcasts.
 */
package com.cyrevik.Fares_Abbad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the system around the app in tests: binds and runs the services the app started,
 * waits for background work and records local broadcasts.
 */
final class AppTestSupport {

    /**
     * Prefix of the extra names that tests put on intents and read back from them.
     */
    static final String X = "com.example.audioapp.extra.";

    /** The services that clients bind to, by class name: started intents go to them. */
    private static final Map<String, Service> bound = new HashMap<>();
    /** The intents given to bind(): Robolectric lists a bind among the started services, the system doesn't. */
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();

    /**
     * Creates the service and has bindService hand out its binder for the given intent, as the
     * system would; without an intent, for every intent that no other binding names.
     */
    static <S extends Service> S bind(Class<S> type, Intent... bindIntents) {
        // Created but not started; the binder comes from onBind with a plain intent for the
        // service class.
        S service = Robolectric.buildService(type).create().get();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, type);
        IBinder binder = service.onBind(new Intent(app, type));
        if (bindIntents.length == 0) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        }
        for (Intent intent : bindIntents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            // Wrapped in FilterComparison, which compares action, data, type, component and
            // categories, since Intent itself compares by identity.
            AppTestSupport.bindIntents.add(new Intent.FilterComparison(intent));
        }
        bound.put(type.getName(), service);
        return service;
    }

    /**
     * Runs each service the app started, in order and each to its end, until none is left; a bound
     * service takes the intent itself.
     */
    static void runStarted() throws Exception {
        // Idles the main looper first, so that work posted there can still start services.
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = bound.get(intent.getComponent().getClassName());
            // Checked after the lookup above, so a bind intent never reaches onStartCommand, even
            // for a bound service.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
                idle();
                continue;
            }
            // A service that nothing is bound to is built from the component's class name, given
            // the intent and run to its end by finish.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            finish(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
    }

    /** Waits until the IntentService has handled every intent, destroys it and delivers its broadcasts. */
    static void finish(ServiceController<? extends Service> controller) {
        // IntentService handles intents on its own looper, held in this private field; idling it
        // runs every queued intent.
        Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(looper).idle();
        controller.destroy();
        // LocalBroadcastManager posts its deliveries to the main looper, so receivers see them
        // only after this idle.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For AsyncTask work: keeps the main looper running until the condition holds (at most 5 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a 10 ms sleep plus one main-looper idle give the 5 s limit; the final
        // assert fails the test if the condition never held.
        for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Forgets what earlier tests left in the statics of this sandbox: the broadcast manager, the
     * registered maps, the bound services and the current playlist.
     */
    static void reset() {
        // A fresh broadcast manager drops the receivers that record() registered in earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        bound.clear();
        bindIntents.clear();
        Audio23501_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Records the local broadcasts of these actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts such as SetRingtoneService's carry the default category, and an intent
        // matches only a filter that lists every category it carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list is filled on the main looper as broadcasts are delivered, so it grows
                // only after idle().
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    /** The first recorded broadcast of the action, or null. */
    static Intent find(List<Intent> seen, String action) {
        for (Intent intent : seen) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
