/*
 * Stand-in for the phone's service host (part of the device, stubs/device/standin/device/Device): under Robolectric a
 * started or bound service of the app is only recorded, and a binding gets a null binder. This shadow of ContextImpl,
 * registered in src/test/resources/robolectric.properties for the device and the tests, runs the app's own services
 * as a phone does: one instance a service, created on
 * the main looper at the first start or bind, onStartCommand for each start, onBind once and the binder handed to every
 * connection, destroyed when it is stopped (stopService, stopSelf) and no connection is left. Other intents keep
 * Robolectric's behaviour.
 */
package standin.device;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class DeviceServices extends ShadowContextImpl {
    /** A running service of the app. */
    static class Running {
        ServiceController<? extends Service> controller;
        final Set<ServiceConnection> connections = new LinkedHashSet<>();
        IBinder binder;
        boolean bound;
        boolean started;
        int lastStartId;
    }

    static final Map<ComponentName, Running> running = new LinkedHashMap<>();

    /** Each test starts on a phone with no service running. */
    @Resetter
    public static void reset() {
        running.clear();
    }

    private static final Handler main = new Handler(Looper.getMainLooper());

    /** The app's service that an intent names, or null for any other service. */
    private static ComponentName ownService(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null || info.serviceInfo == null) return null;
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        if (!component.getPackageName().equals(app.getPackageName())) return null;
        try {
            Class.forName(component.getClassName(), false, DeviceServices.class.getClassLoader());
            return component;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Running create(ComponentName component, Intent intent) throws ClassNotFoundException {
        Running r = running.get(component);
        if (r == null) {
            r = new Running();
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            r.controller = Robolectric.buildService(type, new Intent(intent).setComponent(component));
            running.put(component, r);
            Device.say("service " + component.getClassName() + " created");
            r.controller.create();
        }
        return r;
    }

    private static void destroyIfUnused(ComponentName component) {
        Running r = running.get(component);
        if (r != null && !r.started && r.connections.isEmpty()) {
            running.remove(component);
            Device.say("service " + component.getClassName() + " destroyed");
            r.controller.destroy();
        }
    }

    /** Services that called stopSelf since the last check are stopped; called by the device after each idle. */
    static void stopSelfStopped() {
        for (Map.Entry<ComponentName, Running> e : new ArrayList<>(running.entrySet())) {
            ShadowService shadow = shadowOf(e.getValue().controller.get());
            if (e.getValue().started && shadow.isStoppedBySelf()) {
                e.getValue().started = false;
                destroyIfUnused(e.getKey());
            }
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        final ComponentName component = ownService(intent);
        if (component == null) return super.startService(intent);
        final Intent copy = new Intent(intent).setComponent(component);
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Running r = create(component, copy);
                    r.started = true;
                    r.controller.get().onStartCommand(copy, 0, ++r.lastStartId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return component;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        // Runs as a plain start: Android stops an app whose service was started this way and does
        // not call startForeground in time, but nothing here checks for that call.
        return startService(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        final ComponentName component = ownService(intent);
        if (component == null) return super.stopService(intent);
        Running r = running.get(component);
        if (r == null || !r.started) return false;
        r.started = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                destroyIfUnused(component);
            }
        });
        return true;
    }

    private boolean bind(final Intent intent, final ServiceConnection connection) {
        final ComponentName component = ownService(intent);
        if (component == null) return false;
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The bind flags never reach this point, so the service is created at every
                    // bind, while Android creates it on a bind only when BIND_AUTO_CREATE is
                    // given.
                    Running r = create(component, intent);
                    if (!r.bound) {
                        r.binder = r.controller.get().onBind(new Intent(intent).setComponent(component));
                        r.bound = true;
                    }
                    if (!r.connections.add(connection)) return;
                    if (r.binder != null) connection.onServiceConnected(component, r.binder);
                    else connection.onNullBinding(component);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return bind(intent, connection) || super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        return bind(intent, connection) || super.bindService(intent, flags, executor, connection);
    }

    @Implementation
    @Override
    protected boolean bindServiceAsUser(Intent intent, ServiceConnection connection, int flags, UserHandle user) {
        return bind(intent, connection) || super.bindServiceAsUser(intent, connection, flags, user);
    }

    @Implementation
    @Override
    protected void unbindService(final ServiceConnection connection) {
        for (final Map.Entry<ComponentName, Running> e : running.entrySet()) {
            final Running r = e.getValue();
            if (r.connections.remove(connection)) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (r.connections.isEmpty() && r.bound) {
                            // The value that onUnbind returns is dropped, so a later bind calls
                            // onBind again, where Android calls onRebind if onUnbind returned
                            // true.
                            r.controller.get().onUnbind(r.controller.getIntent());
                            r.bound = false;
                        }
                        destroyIfUnused(e.getKey());
                    }
                });
                return;
            }
        }
        super.unbindService(connection);
    }
}
