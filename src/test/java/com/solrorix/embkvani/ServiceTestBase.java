/*
 * Gives Robolectric service tests a shared application and an ordered list of received broadcasts.
 * listen registers a receiver that appends matching local broadcasts to that list, so it must be
 * called before start, or broadcasts sent during start are missed. start builds, creates and
 * starts a service, then drains its worker and the main looper, so the service's work and
 * broadcasts are complete when it returns. await repeats that for services started indirectly
 * until a wanted broadcast shows up.
 */
package com.solrorix.embkvani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Hosts services as Android does: started by intent, their workers run, their broadcasts read */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();

    @After
    public void forgetReceivers() {
        // LocalBroadcastManager keeps a static singleton. Nulling it drops the receivers of the
        // finished test, so the next getInstance builds a fresh manager and old receivers no
        // longer add to stale lists.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent that carries no categories still matches this filter; the category only
        // restricts intents that do carry some.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts a service with an intent and runs what it queued on its worker */
    <T extends Service> T start(Class<T> type, Intent intent) {
        // Flags 0 and start id 1, as for a first start.
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        runWorker(service);
        return service;
    }

    /** Runs what an IntentService queued on its worker, then the main looper */
    void runWorker(Service service) {
        // An IntentService handles intents on its own looper, read here by reflection and idled so
        // the queued work runs synchronously; idling the main looper then runs whatever that work
        // posted there, such as broadcast delivery.
        if (service instanceof IntentService)
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        // Drains the services the app has started, loading each target class by name and running
        // it through start, which may queue more; the loop ends when none remain.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            start((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Runs started services and the main looper until a broadcast of the action arrives */
    Intent await(String action) throws Exception {
        // Polls up to 500 rounds with 10 ms sleeps, roughly five seconds, returning the first
        // matching broadcast, including one that arrived earlier.
        for (int i = 0; i < 500; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts)
                if (action.equals(intent.getAction()))
                    return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action + " in " + broadcasts);
    }
}
