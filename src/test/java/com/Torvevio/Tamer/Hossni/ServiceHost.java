package com.Torvevio.Tamer.Hossni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;

/**
 * Plays Android's part for services under Robolectric, which creates none: each service the app
 * starts or binds is created once, its binder is handed to bindService, recorded startService
 * intents reach its onStartCommand, an IntentService's worker runs, and the main looper idles so
 * that broadcasts reach their receivers. Nothing of the app's own logic is done here.
 */
final class ServiceHost {
    private final Application app;
    /**
     * One instance per service class, as Android keeps it.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Start IDs rise across all services and begin at 1.
     */
    private int startId;

    ServiceHost(Application app) {
        this.app = app;
    }

    /** The one instance of a service, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // Only onCreate runs here; start intents come later, through run.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Lets bindService reach the service for intents with any of these actions (null: none). */
    void bindable(Class<? extends Service> type, String... actions) {
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // Registering a binding already creates the service, so its onCreate runs before any
            // screen binds it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    service(type).onBind(intent));
        }
    }

    /** Delivers every started intent and idles until nothing is left to do. */
    void run() {
        // Idling first lets work posted during setup issue its startService calls before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services started from inside onStartCommand are queued too, and this loop picks them up
        // as well.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The service class is taken from the intent's component, so only explicit intents
                // are expected.
                Service service = service(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                idle(service);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until an IntentService's worker has done its queued work, then idles the main looper. */
    void idle(Service service) {
        if (service instanceof IntentService) {
            try {
                // IntentService keeps its worker looper in this private field. Idling that looper
                // runs onHandleIntent for the queued intents.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Broadcasts sent by the worker are posted to the main looper, so it is idled afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
