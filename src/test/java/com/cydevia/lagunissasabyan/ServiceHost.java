/*
 * Runs started services inside Robolectric for the tests: start() only queues an intent with the
 * application, and nothing happens until runUntil() drains that queue, creates each service class
 * once through a ServiceController kept by class name, calls onStartCommand, then idles the main
 * looper so posted work and local broadcasts arrive. The receiver registered in the constructor
 * appends each matching broadcast to received, which receivedAll and waitFor filter by name.
 * Nothing here clears received, so waitFor can return a broadcast from an earlier step. service()
 * needs its class to have been started through runUntil first, because the map lookup otherwise
 * gives null.
 */
package com.cydevia.lagunissasabyan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Android's part as the host, for the tests and the example: external storage mounted, each
// recorded service started as Android would (one instance per class, onCreate once,
// onStartCommand for each intent), the main looper run, and AudioCache broadcasts recorded.
final class ServiceHost {

    static final String PREFIX = "com.cydevia.lagunissasabyan.";

    final Application application = RuntimeEnvironment.getApplication();
    /**
     * Filled only when the main looper runs the posted deliveries, in delivery order.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * Keyed by class name, so a second start of the same class reuses its instance; entries are
     * never removed.
     */
    private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
    /**
     * Shared by all services: the first delivered intent gets startId 1, the next 2, and so on.
     */
    private int startId;

    ServiceHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // A broadcast carrying CATEGORY_DEFAULT would otherwise fail the match, since each
        // category of the intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * For action "X" the intent action becomes PREFIX + "AudioCache.action.X", addressed
     * explicitly to AudioCacheService.
     */
    static Intent cacheIntent(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .setAction(PREFIX + "AudioCache.action." + action);
    }

    void start(Intent intent) {
        // Under Robolectric this only queues the intent; runUntil picks it up.
        application.startService(intent);
    }

    <T extends Service> T service(Class<T> cls) {
        return cls.cast(controllers.get(cls.getName()).get());
    }

    // The bound API of AudioCacheService, as a client gets it from onBind.
    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        // A condition that is already true makes runUntil do exactly one pass, so queued starts
        // have created the service before the lookup below.
        runUntil(() -> true);
        return ((ServiceBinder<AudioCacheService>) service(AudioCacheService.class).onBind(new Intent())).getService();
    }

    List<Intent> receivedAll(String broadcast) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            // Compares whole actions, so "DELETED" matches only the DELETED broadcast.
            if ((PREFIX + "AudioCache.broadcast." + broadcast).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    Intent waitFor(String broadcast) {
        runUntil(() -> !receivedAll(broadcast).isEmpty());
        // The earliest match, even one that arrived before this call.
        return receivedAll(broadcast).get(0);
    }

    void runUntil(BooleanSupplier done) {
        // Wall-clock limit of 60 seconds.
        final long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            Intent intent;
            // Also picks up intents that a service queued during its own onStartCommand, before
            // the looper is idled.
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                final String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = controllers.get(name);
                if (controller == null) {
                    try {
                        // The first intent for a class builds the service with that intent and
                        // runs onCreate; the component must name a loadable Service subclass.
                        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    controllers.put(name, controller);
                }
                // Flags 0 and the next startId.
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Checked only after a full pass, so the condition always sees the broadcasts
            // delivered by this idle.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                // The pause gives other threads time to post more work before the next pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
