// Stand-in (stubs/): the part of the phone's system that Robolectric leaves to its caller.
package ua.zt.peha84.rtomaker.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the part of the phone's system that Robolectric leaves to its caller. As the shadow
 * of ContextImpl it runs the app's own services the way the system does, on the main thread: a
 * start or a bind creates the service, a start delivers onStartCommand, a bind hands the service's
 * binder to the connection, and a service that is neither started nor bound any more is destroyed.
 * Its static part mounts external storage, answers the permission and Bluetooth dialogs as a user
 * would, and keeps the main looper going in step with real time.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class PhoneSystem extends ShadowContextImpl {

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Set<String> started = new HashSet<>();
    private static final Map<ServiceConnection, String> bindings = new HashMap<>();
    private static int startId;

    /** A freshly booted phone: no services run, external storage is mounted. */
    public static void boot() {
        running.clear();
        started.clear();
        bindings.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The running instance of an app's service, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    public static boolean isBound(Class<? extends Service> type) {
        return bindings.containsValue(type.getName());
    }

    /** Runs the main looper, its clock kept in step with real time, for ms milliseconds. */
    public static void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Runs the main looper until done is true or ms milliseconds have passed; returns done. */
    public static boolean runUntil(BooleanSupplier done, long ms) {
        long last = System.currentTimeMillis();
        long end = last + ms;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (done.getAsBoolean()) return true;
            if (now >= end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The permission dialog: the user grants, or refuses, what the activity asked for last. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The dialog that asks to turn Bluetooth on: the user allows it, and it turns on, or refuses. */
    public static void answerBluetoothRequest(Activity activity, boolean allow) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.getAction())) {
            throw new IllegalStateException("no Bluetooth request: " + request);
        }
        if (allow) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        onMain(() -> {
            String name = intent.getComponent().getClassName();
            started.add(name);
            create(name).get().onStartCommand(intent, 0, ++startId);
        });
        return super.startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        onMain(() -> {
            String name = intent.getComponent().getClassName();
            started.remove(name);
            destroyIfUnused(name);
        });
        return super.stopService(intent);
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        onMain(() -> {
            String name = intent.getComponent().getClassName();
            bindings.put(connection, name);
            connection.onServiceConnected(intent.getComponent(), create(name).get().onBind(intent));
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        onMain(() -> {
            String name = bindings.remove(connection);
            if (name != null) destroyIfUnused(name);
        });
    }

    private static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The service's controller; creating it runs the main looper, so it is registered first. */
    private static ServiceController<? extends Service> create(String name) {
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            running.put(name, controller);
            controller.create();
        }
        return controller;
    }

    private static void destroyIfUnused(String name) {
        if (!started.contains(name) && !bindings.containsValue(name) && running.containsKey(name)) {
            running.remove(name).destroy();
        }
    }
}
