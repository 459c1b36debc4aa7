package com.cyrevik.Fares_Abbad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the services the app started, waits for background work and records local broadcasts. */
final class CacheTestSupport {

    static final String X = "com.example.audioapp.extra.";

    /** Runs each service the app started, in order and each to its end, until none is left. */
    static void runStarted() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            finish(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
    }

    /** Waits until the IntentService has handled every intent, destroys it and delivers its broadcasts. */
    static void finish(ServiceController<? extends Service> controller) {
        Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(looper).idle();
        controller.destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For AsyncTask work: keeps the main looper running until the condition holds (at most 5 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Forgets what earlier tests left in the statics of this sandbox: the broadcast manager and the registered maps. */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** Records the local broadcasts of these actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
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
