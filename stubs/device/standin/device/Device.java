/*
 * Stand-in for the phone: runs the app under Robolectric (the host) and takes one command a line from a file (the
 * system property device.commands, or the first argument of main) or from standard input, then prints what the screen
 * shows. It knows the app only by its manifest, view ids and classes. Commands:
 *   launch [uri]          the manifest's launcher activity, or a VIEW intent with that uri (a link tapped in another app)
 *   activity <class>      starts that activity of the app
 *   tap <view>            a finger tap on the middle of the view
 *   type <view> <text>    focuses the text field and replaces its text (a view that is no text field: the only text
 *                         field of its window, e.g. of the dialog whose title it is)
 *   enter <view>          the keyboard's action key in that text field (send, done, go... as the field asks; in a
 *                         field of several lines, a new line)
 *   check <view> [off]    ticks (or unticks) a check box, switch or radio button, or the one in a list row
 *   menu [<item>]         selects an item of the options menu (no item: lists them)
 *   back                  the back key
 *   network on|off        the phone's network: off cuts the app's connections and refuses new ones; on is Wi-Fi
 *   pick <file>           the next file chooser (ACTION_GET_CONTENT) hands back that file of this machine
 *   wait <seconds>        lets that much time pass: the main looper idles, background work runs, frames are drawn
 *   screen                prints the screen
 *   shot <file.png>       a screenshot of the windows on screen, half a second later, as a PNG
 * A <view> is an id name (`login_button`) or the text, hint or description the view shows (`"Server URL"`); it is looked
 * for in the top window (a dialog or popup on top, else the activity). `<view>@<text>` names the view in the list row
 * that shows that text (`Mute@Bob`). Lines that start with # are comments. The phone is charged and on Wi-Fi (Network),
 * has a front and a back camera (PhoneCamera), shows what is drawn into a SurfaceView's surface (SurfaceLayer),
 * draws its windows as time passes, and into each virtual display that mirrors the screen (ImageQueue), runs the app's services (DeviceServices), allows what a permission prompt, the
 * overlay permission screen and the screen-capture consent ask, hands another intent for another app back as
 * cancelled, and prints toasts.
 * System properties: device.commands (file), device.prefs ("file:key=value;..." strings written to the app's
 * SharedPreferences before the first command, as a user would set them), device.qualifiers (Robolectric qualifiers),
 * device.trustServer (the phone trusts the certificate of the stand-in conference server, as one installed on it).
 * Run by stubs/start; main runs this class with JUnit, so that the app lives in Robolectric's sandbox.
 */
package standin.device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IDisplayManager;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Device {
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("device.commands", args[0]);
        Result result = new JUnitCore().run(Device.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getException() instanceof AssertionError ? f.getMessage() : f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A command that cannot be done, as the screen stands. */
    public static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    /** An activity of the app on the back stack. */
    static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        Screen caller;
        int requestCode;
        boolean paused;
        boolean stopped;
        boolean translucent;

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    private Application app;
    private ShadowLooper looper;
    private int toastsSeen;
    private int refused;
    private File picked;
    private Bitmap display;
    /** The virtual displays with a surface that the app made, by display. */
    private final Map<IBinder, VirtualDisplayConfig> mirrors = new ConcurrentHashMap<>();

    static void say(String line) {
        System.out.println("  . " + line);
    }

    /** The phone switched on, for a test that already runs in Robolectric's sandbox; it takes one command a call. */
    public static Device switchedOn() {
        Device phone = new Device();
        phone.powerOn();
        return phone;
    }

    /** The app installed, the microphone and cameras plugged in, the battery charged and the phone on Wi-Fi. */
    private void powerOn() {
        app = RuntimeEnvironment.getApplication();
        looper = shadowOf(Looper.getMainLooper());
        Installation.sign(app);
        Microphone.plugIn();
        PhoneCamera.plugIn();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Network.set(app, true);
        // The platform's rule that a screen capture needs a callback first applies from target SDK 34 (U) on.
        final long captureNeedsCallback = ReflectionHelpers.getStaticField(MediaProjection.class, "MEDIA_PROJECTION_REQUIRES_CALLBACK");
        final boolean before34 = app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return !(before34 && changeId == captureNeedsCallback);
            }
        });
        // The display service keeps the surface of each virtual display, which the display draws the screen into.
        final IDisplayManager displays = ReflectionHelpers.getField(DisplayManagerGlobal.getInstance(), "mDm");
        ReflectionHelpers.setField(DisplayManagerGlobal.getInstance(), "mDm", Proxy.newProxyInstance(
                IDisplayManager.class.getClassLoader(), new Class<?>[] {IDisplayManager.class}, (self, method, args) -> {
                    Object result;
                    try {
                        result = method.invoke(displays, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    if (method.getName().equals("createVirtualDisplay") && ((VirtualDisplayConfig) args[0]).getSurface() != null) {
                        mirrors.put(((IVirtualDisplayCallback) args[1]).asBinder(), (VirtualDisplayConfig) args[0]);
                    } else if (method.getName().equals("releaseVirtualDisplay")) {
                        mirrors.remove(((IVirtualDisplayCallback) args[0]).asBinder());
                    }
                    return result;
                }));
    }

    /** Does one command as the user would, and returns the screen after it; a command that cannot be done throws. */
    public String does(String line) throws Exception {
        command(line);
        settle(true);
        return screen();
    }

    /** Waits up to the given seconds for a text on the screen, and returns the screen that shows it. */
    public String until(String text, int seconds) throws Exception {
        String screen = does("screen");
        for (int i = 0; i < seconds && !screen.contains(text); i++) {
            screen = does("wait 1");
        }
        if (!screen.contains(text)) throw new AssertionError("no " + text + " in\n" + screen);
        return screen;
    }

    /** The activity on top, for a test that looks further than the screen shows; null on the home screen. */
    public Activity topActivity() {
        return stack.isEmpty() ? null : top().activity();
    }

    /** The phone switched off: the app's activities end, so that none of them still listens when the next test runs. */
    public void switchOff() {
        while (!stack.isEmpty()) finish(top(), false);
    }

    @Test
    public void run() throws Exception {
        String qualifiers = System.getProperty("device.qualifiers");
        if (qualifiers != null && !qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        powerOn();
        Network.install();
        setPrefs(System.getProperty("device.prefs", ""));
        if (Boolean.getBoolean("device.trustServer")) {
            Class.forName("standin.server.ConferenceServer").getMethod("trustOnThisMachine").invoke(null);
        }
        String file = System.getProperty("device.commands", "");
        BufferedReader in = new BufferedReader(new InputStreamReader(
                file.isEmpty() || file.equals("-") ? System.in : new FileInputStream(file), StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                command(line);
                settle(true);
            } catch (Refused e) {
                refused++;
                System.out.println("  ! " + e.getMessage());
            } catch (Throwable t) {
                refused++;
                System.out.println("  ! the app stopped: " + trace(t));
            }
            System.out.print(screen());
            System.out.flush();
        }
        if (refused > 0) throw new AssertionError(refused + " command(s) failed");
    }

    /** The exception and its causes, each with its frames down to the device's own. */
    private static String trace(Throwable t) {
        StringBuilder out = new StringBuilder();
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            out.append(c == t ? "" : "\n    caused by: ").append(c);
            for (StackTraceElement e : c.getStackTrace()) {
                if (e.getClassName().startsWith(Device.class.getName())) break;
                out.append("\n      at ").append(e);
            }
        }
        return out.toString();
    }

    private void setPrefs(String prefs) {
        for (String entry : prefs.split(";")) {
            int colon = entry.indexOf(':'), equals = entry.indexOf('=');
            if (colon <= 0 || equals <= colon) continue;
            SharedPreferences sp = app.getSharedPreferences(entry.substring(0, colon).trim(), Context.MODE_PRIVATE);
            sp.edit().putString(entry.substring(colon + 1, equals).trim(), entry.substring(equals + 1).trim()).commit();
        }
    }

    // ---------------------------------------------------------------------------------------------------- commands

    private void command(String line) throws Exception {
        List<String> words = words(line);
        String command = words.get(0);
        String first = words.size() > 1 ? words.get(1) : "";
        String rest = words.size() > 2 ? words.get(2) : "";
        switch (command) {
            case "launch":
                Intent intent = first.isEmpty()
                        ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                        : new Intent(Intent.ACTION_VIEW, Uri.parse(first)).addCategory(Intent.CATEGORY_BROWSABLE);
                if (intent == null) throw new Refused("the manifest has no launcher activity");
                if (first.isEmpty() && top() != null) {
                    say("the app is already running: its task comes to the front");
                    break;
                }
                start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
                break;
            case "activity":
                if (first.isEmpty()) throw new Refused("activity <class>");
                start(new Intent().setClassName(app, first).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
                break;
            case "tap":
                tap(find(first, View.class));
                break;
            case "type":
                type(field(first), rest);
                break;
            case "enter":
                enter(field(first));
                break;
            case "check":
                check(find(first, View.class), !"off".equals(rest));
                break;
            case "menu":
                menu(first);
                break;
            case "back":
                back();
                break;
            case "network":
                if (!first.equals("on") && !first.equals("off")) throw new Refused("network on|off");
                Network.set(app, first.equals("on"));
                say(first.equals("on") ? "on Wi-Fi" : "no network");
                break;
            case "pick":
                if (!new File(first).isFile()) throw new Refused("pick <file>: no such file");
                picked = new File(first).getAbsoluteFile();
                break;
            case "wait":
                pass(Double.parseDouble(first.isEmpty() ? "1" : first));
                break;
            case "screen":
                break;
            case "shot":
                if (first.isEmpty()) throw new Refused("shot <file.png>");
                pass(0.5);
                shot(first);
                break;
            default:
                throw new Refused("unknown command: " + command);
        }
    }

    /** The command word, its first argument (quoted or one word) and the rest of the line (quotes taken off). */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        int space = line.indexOf(' ');
        words.add(space < 0 ? line : line.substring(0, space));
        String tail = space < 0 ? "" : line.substring(space + 1).trim();
        if (tail.isEmpty()) return words;
        int end;
        if (tail.startsWith("\"") && (end = tail.indexOf('"', 1)) > 0) {
            words.add(tail.substring(1, end));
        } else {
            end = tail.indexOf(' ');
            if (end < 0) end = tail.length();
            words.add(tail.substring(0, end));
        }
        String rest = tail.substring(Math.min(end + 1, tail.length())).trim();
        if (rest.length() >= 2 && rest.startsWith("\"") && rest.endsWith("\"")) rest = rest.substring(1, rest.length() - 1);
        words.add(rest);
        return words;
    }

    // ---------------------------------------------------------------------------------------------------- the looper

    /** Runs what is due on the main looper (and a frame's time later), then hands on what the app asked of the system. */
    private void settle(boolean frame) {
        for (int round = 0; round < 50; round++) {
            looper.idle();
            if (frame) looper.idleFor(Duration.ofMillis(16));
            DeviceServices.stopSelfStopped();
            boolean changed = false;
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
                start(started.intent, top(), started.requestCode);
                changed = true;
            }
            for (Screen s : new ArrayList<>(stack)) {
                if (s.activity().isFinishing() || s.activity().isDestroyed()) {
                    finish(s, true);
                    changed = true;
                }
            }
            if (!changed) break;
        }
        frame();
    }

    /**
     * The display draws each window on screen, as it does all the time, so that what animates goes on; a virtual display
     * that mirrors the screen (a screen capture's) gets the frame in its surface.
     */
    private void frame() {
        if (display == null) {
            display = Bitmap.createBitmap(app.getResources().getDisplayMetrics().widthPixels,
                    app.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        }
        drawScreen(new Canvas(display));
        for (VirtualDisplayConfig mirror : mirrors.values()) {
            if (!mirror.getSurface().isValid()) continue;
            ImageQueue.posted(mirror.getSurface(), Bitmap.createScaledBitmap(display, mirror.getWidth(), mirror.getHeight(), true));
            mirror.getSurface().unlockCanvasAndPost(mirror.getSurface().lockCanvas(null));
        }
    }

    /** Lets real time pass, the main looper's clock along with it. */
    private void pass(double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        long left;
        while ((left = end - System.nanoTime()) > 0) {
            long step = Math.min(100, left / 1000000 + 1);
            Thread.sleep(step);
            looper.idleFor(Duration.ofMillis(step));
            settle(false);
        }
    }

    // ---------------------------------------------------------------------------------------------------- activities

    private Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Screen caller, int requestCode) {
        if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
            allowPermissions(intent, caller);
            return;
        }
        ActivityInfo info = resolve(intent);
        if (info == null) {
            say("outside the app: " + intent.toUri(0));
            Instrumentation.ActivityResult answer = answer(intent);
            if (caller != null && requestCode >= 0) {
                pause(caller);
                shadowOf(caller.activity()).receiveResult(intent, answer.getResultCode(), answer.getResultData());
                wake(caller, null);
            }
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(info.name);
        } catch (ClassNotFoundException e) {
            throw new Refused("no such activity: " + info.name);
        }
        intent = new Intent(intent).setComponent(new ComponentName(info.packageName, info.name));
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) finish(top(), false);
        }
        // An activity that is finishing takes no new intent: a new one starts.
        Screen existing = null;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            for (Screen s : stack) if (s.activity().getClass() == type && !s.activity().isFinishing()) existing = s;
            if (existing != null) {
                while (top() != existing) finish(top(), false);
                if (!singleTop) {
                    finish(existing, false);
                    existing = null;
                }
            }
        } else if (top() != null && top().activity().getClass() == type && singleTop && !top().activity().isFinishing()) {
            existing = top();
        }
        if (existing != null) {
            say("new intent to " + info.name);
            pause(existing);
            wake(existing, intent);
            return;
        }
        Screen below = top();
        if (below != null) pause(below);
        Screen s = new Screen();
        s.intent = intent;
        s.caller = caller;
        s.requestCode = requestCode;
        s.controller = Robolectric.buildActivity(type, intent);
        stack.add(s);
        say("start " + info.name);
        s.controller.create();
        if (s.activity().isFinishing()) {
            s.paused = s.stopped = true;
            return;
        }
        s.controller.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
        s.translucent = translucent(s.activity());
        if (!s.translucent) {
            for (Screen other : new ArrayList<>(stack)) if (other != s) stop(other);
        }
    }

    private ActivityInfo resolve(Intent intent) {
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = null;
        if (intent.getComponent() != null) {
            try {
                info = pm.getActivityInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                info = null;
            }
            if (info == null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                try {
                    Class.forName(intent.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    throw new Refused("no such activity: " + intent.getComponent().getClassName());
                }
                info = new ActivityInfo();
                info.packageName = app.getPackageName();
                info.name = intent.getComponent().getClassName();
                say(info.name + " is not in the manifest");
            }
        } else {
            ResolveInfo r = pm.resolveActivity(intent, 0);
            if (r != null) info = r.activityInfo;
        }
        return info != null && app.getPackageName().equals(info.packageName) ? info : null;
    }

    private static boolean translucent(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
        boolean translucent = a.getBoolean(0, false) || a.getBoolean(1, false);
        a.recycle();
        return translucent;
    }

    /** What a screen of the system hands back as the user answers it: allowed, or the file picked; else cancelled. */
    private Instrumentation.ActivityResult answer(Intent intent) {
        MediaProjectionManager projections = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            ShadowSettings.setCanDrawOverlays(true);
            say("drawing over other apps: allowed");
        } else if (intent.getComponent() != null && intent.getComponent().equals(projections.createScreenCaptureIntent().getComponent())) {
            say("screen capture: allowed");
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, screenProjection());
        } else if (Intent.ACTION_GET_CONTENT.equals(intent.getAction()) && picked != null) {
            say("file chooser: picked " + picked);
            Intent data = new Intent().setData(Uri.fromFile(picked));
            picked = null;
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
    }

    /** The consent's token: a projection of the phone's screen, granted, that tells its callbacks when it stops. */
    private static Intent screenProjection() {
        final Binder token = new Binder();
        final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (self, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return token;
                        case "start":
                        case "registerCallback":
                            callbacks.add((IMediaProjectionCallback) args[0]);
                            return null;
                        case "unregisterCallback":
                            callbacks.remove(args[0]);
                            return null;
                        case "stop":
                            for (IMediaProjectionCallback c : new ArrayList<>(callbacks)) c.onStop();
                            return null;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "getTaskId":
                            return -1;
                        case "hashCode":
                            return System.identityHashCode(self);
                        case "equals":
                            return self == args[0];
                        default:
                            return method.getReturnType() == boolean.class ? method.getName().matches("canProjectVideo|isValid") : null;
                    }
                });
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** The permission prompt: the user allows every permission asked for. */
    private void allowPermissions(Intent intent, Screen caller) {
        String[] names = intent.getStringArrayExtra(PERMISSION_NAMES);
        if (names == null) names = new String[0];
        int[] results = new int[names.length];
        shadowOf(app).grantPermissions(names);
        say("permission prompt: allowed " + String.join(", ", names));
        if (caller == null) return;
        Intent data = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
        pause(caller);
        shadowOf(caller.activity()).receiveResult(intent, Activity.RESULT_OK, data);
        wake(caller, null);
    }

    /**
     * Takes a finished activity off the stack, giving its result to its caller and, when it was on top and wake is
     * set, the screen to the one below.
     */
    private void finish(Screen s, boolean wake) {
        boolean wasTop = s == top();
        stack.remove(s);
        Activity a = s.activity();
        say("finish " + a.getClass().getName());
        if (!a.isDestroyed()) pause(s);
        Screen next = wake && wasTop ? top() : null;
        if (next != null && next.stopped) {
            next.controller.restart();
            next.stopped = false;
        }
        if (s.requestCode >= 0 && s.caller != null && stack.contains(s.caller)) {
            ShadowActivity shadow = shadowOf(a);
            shadowOf(s.caller.activity()).receiveResult(s.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (next != null) wake(next, null);
        if (!a.isDestroyed()) {
            stop(s);
            s.controller.destroy();
        }
    }

    private static void pause(Screen s) {
        if (s.paused) return;
        s.controller.pause();
        s.paused = true;
    }

    private static void stop(Screen s) {
        pause(s);
        if (s.stopped) return;
        s.controller.stop();
        if (!s.activity().isFinishing()) s.controller.saveInstanceState(new Bundle());
        s.stopped = true;
    }

    /** Brings a paused or stopped activity back to the foreground, with a new intent when one is given. */
    private static void wake(Screen s, Intent newIntent) {
        if (s.stopped) s.controller.restart();
        if (newIntent != null) s.controller.newIntent(newIntent);
        if (s.paused) s.controller.resume().topActivityResumed(true).windowFocusChanged(true);
        s.stopped = false;
        s.paused = false;
    }

    // ---------------------------------------------------------------------------------------------------- windows

    /** The windows on screen, bottom first: the top opaque activity's and all added after it. */
    private List<View> windows() {
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<View> decors = new ArrayList<>();
        for (Screen s : stack) decors.add(s.activity().getWindow().peekDecorView());
        int from = 0;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).translucent || i == 0) {
                from = Math.max(0, roots.indexOf(decors.get(i)));
                break;
            }
        }
        List<View> shown = new ArrayList<>();
        for (int i = from; i < roots.size(); i++) {
            View root = roots.get(i);
            int screen = decors.indexOf(root);
            boolean stale = screen < 0 ? isActivityDecor(root) : stack.get(screen).stopped;
            if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE && !stale) shown.add(root);
        }
        // A dialog shown while its activity starts is added before the activity's own window: it still lies on top of it.
        for (int i = from - 1; i >= 0; i--) {
            View root = roots.get(i);
            if (decors.contains(root) || isActivityDecor(root) || !root.isAttachedToWindow() || root.getVisibility() != View.VISIBLE) continue;
            ViewGroup.LayoutParams lp = root.getLayoutParams();
            android.os.IBinder token = lp instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) lp).token : null;
            for (int j = decors.size() - 1; j >= 0 && token != null; j--) {
                if (stack.get(j).activity().getWindow().getAttributes().token == token && shown.contains(decors.get(j))) {
                    shown.add(shown.indexOf(decors.get(j)) + 1, root);
                    break;
                }
            }
        }
        return shown;
    }

    private static boolean isActivityDecor(View root) {
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        return lp instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) lp).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    private String label(View root) {
        for (Screen s : stack) {
            if (s.activity().getWindow().peekDecorView() == root) return "activity " + s.activity().getClass().getName();
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getWindow() != null && d.getWindow().peekDecorView() == root) {
                return "dialog " + d.getClass().getName();
            }
        }
        return "popup " + root.getClass().getSimpleName();
    }

    private boolean modal(View root) {
        String label = label(root);
        return label.startsWith("activity") || label.startsWith("dialog");
    }

    // ---------------------------------------------------------------------------------------------------- the screen

    private String screen() {
        StringBuilder out = new StringBuilder();
        int toasts = ShadowToast.shownToastCount();
        if (toasts > toastsSeen) out.append("  toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        toastsSeen = toasts;
        List<View> windows = windows();
        if (stack.isEmpty()) out.append("  (home screen: no activity of the app)\n");
        for (View root : windows) {
            out.append("  [").append(label(root)).append("]\n");
            describeTree(root, 2, out);
        }
        return out.toString();
    }

    private void describeTree(View v, int depth, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        boolean shown = !(v instanceof ViewGroup) || idName(v) != null && !isFramework(v) || v.isClickable()
                || v instanceof Checkable || v instanceof AdapterView;
        if (shown) {
            for (int i = 0; i < depth; i++) out.append("  ");
            out.append(describe(v)).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) describeTree(g.getChildAt(i), shown ? depth + 1 : depth, out);
        }
    }

    private String describe(View v) {
        StringBuilder d = new StringBuilder();
        String id = idName(v);
        d.append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
        CharSequence shown = shownText(v);
        if (shown != null && shown.length() > 0) d.append(" \"").append(oneLine(shown)).append('"');
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() == 0 && t.getHint() != null) d.append(" hint \"").append(oneLine(t.getHint())).append('"');
            if (t.getError() != null) d.append(" error \"").append(oneLine(t.getError())).append('"');
        }
        if (v.getContentDescription() != null) d.append(" desc \"").append(oneLine(v.getContentDescription())).append('"');
        if (v instanceof Checkable) d.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
        if (!v.isEnabled()) d.append(" disabled");
        if (!v.getGlobalVisibleRect(new Rect())) d.append(" offscreen");
        if (v.isFocused() && v instanceof EditText) d.append(" focused");
        return d.toString();
    }

    /** The text as the screen shows it (a password as dots, all caps as caps). */
    private static CharSequence shownText(View v) {
        if (!(v instanceof TextView)) return null;
        TextView t = (TextView) v;
        TransformationMethod m = t.getTransformationMethod();
        return m == null ? t.getText() : m.getTransformation(t.getText(), t);
    }

    private static String oneLine(CharSequence s) {
        return s.toString().replace("\n", "\\n");
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() <= 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static boolean isFramework(View v) {
        try {
            return "android".equals(v.getResources().getResourcePackageName(v.getId()));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------------- finding

    /** The view a command names, by id name or by the text it shows, in the top window (or a popup's window below). */
    private <T extends View> T find(String name, Class<T> type) {
        if (name.isEmpty()) throw new Refused("which view?");
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            View v = findIn(root, name, type);
            if (v != null) return type.cast(v);
            if (modal(root)) break;
        }
        for (View root : windows) {
            if (findIn(root, name, View.class) != null) {
                throw new Refused("\"" + name + "\" is " + (type == View.class ? "" : "no " + type.getSimpleName() + ", or ")
                        + "under another window");
            }
        }
        throw new Refused("no " + (type == View.class ? "view" : type.getSimpleName()) + " \"" + name + "\" on the screen");
    }

    private View findIn(View root, String name, Class<? extends View> type) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) if (type.isInstance(v) && name.equals(idName(v))) return v;
        for (View v : all) if (type.isInstance(v) && shows(v, name, false)) return v;
        for (View v : all) if (type.isInstance(v) && shows(v, name, true)) return v;
        int at = name.lastIndexOf('@');
        if (at <= 0) return null;
        // view@text: the view in the list row that shows the text
        for (View row : all) {
            if (!(row.getParent() instanceof AdapterView || row.getParent() instanceof RecyclerView)) continue;
            View v = findIn(row, name.substring(at + 1), View.class) == null ? null : findIn(row, name.substring(0, at), type);
            if (v != null) return v;
        }
        return null;
    }

    private static boolean shows(View v, String name, boolean ignoreCase) {
        List<CharSequence> texts = new ArrayList<>();
        texts.add(shownText(v));
        texts.add(v.getContentDescription());
        if (v instanceof TextView) texts.add(((TextView) v).getHint());
        for (CharSequence t : texts) {
            if (t == null) continue;
            String s = t.toString().trim();
            if (ignoreCase ? s.equalsIgnoreCase(name) : s.equals(name)) return true;
        }
        return false;
    }

    private static void collect(View v, List<View> all) {
        if (v.getVisibility() != View.VISIBLE) return;
        all.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), all);
        }
    }

    // ---------------------------------------------------------------------------------------------------- fingers

    /** A tap on the middle of the view, brought on screen first, as a touch down and up on its window. */
    private void tap(View v) {
        if (!v.isEnabled()) say("the view is disabled");
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        looper.idleFor(Duration.ofMillis(16));
        if (!v.getGlobalVisibleRect(new Rect())) throw new Refused("the view is off the screen");
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        looper.idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getPressedStateDuration()));
    }

    /** The text field a type command names: by its id or text, else the only one in the window of the named view. */
    private EditText field(String name) {
        try {
            return find(name, EditText.class);
        } catch (Refused notAField) {
            List<View> all = new ArrayList<>();
            collect(find(name, View.class).getRootView(), all);
            EditText only = null;
            for (View v : all) {
                if (v instanceof EditText) {
                    if (only != null) throw notAField;
                    only = (EditText) v;
                }
            }
            if (only == null) throw notAField;
            return only;
        }
    }

    private void type(EditText e, String text) {
        e.requestFocus();
        e.setText(text);
        e.setSelection(e.getText().length());
    }

    /** The on-screen keyboard's action key: the field's editor action through its input connection, or the enter key. */
    private void enter(EditText e) {
        e.requestFocus();
        EditorInfo info = new EditorInfo();
        InputConnection keyboard = e.onCreateInputConnection(info);
        if (keyboard == null) throw new Refused("the field takes no input");
        int action = info.actionLabel != null ? info.actionId : info.imeOptions & EditorInfo.IME_MASK_ACTION;
        if (action == EditorInfo.IME_ACTION_NONE || (info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            keyboard.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        } else {
            keyboard.performEditorAction(action);
        }
    }

    private void check(View v, boolean checked) {
        Checkable box = checkable(v);
        if (box == null) {
            View row = v;
            while (row.getParent() instanceof View && !row.isClickable()) row = (View) row.getParent();
            box = checkable(row);
        }
        if (box == null) throw new Refused("nothing to check there");
        if (box.isChecked() == checked) return;
        tap(v);
        settle(true);
        if (box.isChecked() != checked) throw new Refused("the tap did not change it");
    }

    private static Checkable checkable(View v) {
        if (v instanceof Checkable) return (Checkable) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Checkable c = checkable(g.getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    /** The back key, on the top window (a dialog or popup closes; the activity handles it). */
    private void back() {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            if (top() == null) throw new Refused("no activity of the app is on the screen");
            top().activity().onBackPressed();
            return;
        }
        View root = windows.get(windows.size() - 1);
        long t = SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        root.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /** Selects an item of the foreground activity's options menu, found by id name or title. */
    private void menu(String name) {
        if (top() == null) throw new Refused("no activity of the app is on the screen");
        Activity a = top().activity();
        // The menu that the window's action bar shows, else one made as a menu key makes it.
        Object panel = a.getWindow().getClass().getSimpleName().equals("PhoneWindow") ? ReflectionHelpers.callInstanceMethod(
                a.getWindow(), "getPanelState", ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ReflectionHelpers.ClassParameter.from(boolean.class, false)) : null;
        Menu menu = panel == null ? null : ReflectionHelpers.getField(panel, "menu");
        if (menu == null) {
            menu = new MenuBuilder(a);
            if (!a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)) throw new Refused("the activity has no options menu");
        }
        if (!a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) throw new Refused("the activity has no options menu");
        List<MenuItem> items = new ArrayList<>();
        collect(menu, items);
        StringBuilder list = new StringBuilder();
        for (MenuItem item : items) {
            String id = item.getItemId() > 0 ? a.getResources().getResourceEntryName(item.getItemId()) : "-";
            if (name.equals(id) || item.getTitle() != null && name.equalsIgnoreCase(item.getTitle().toString())) {
                if (!item.isEnabled()) throw new Refused("the menu item is disabled");
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
            list.append("\n    ").append(id).append(" \"").append(item.getTitle()).append('"');
        }
        if (name.isEmpty()) say("options menu:" + list);
        else throw new Refused("no menu item \"" + name + "\"; the menu has:" + list);
    }

    private static void collect(Menu menu, List<MenuItem> items) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            items.add(item);
            SubMenu sub = item.getSubMenu();
            if (sub != null) collect(sub, items);
        }
    }

    // ---------------------------------------------------------------------------------------------------- the camera

    /** Draws the windows on screen, each at its place, into a PNG the size of the display. */
    private void shot(String file) throws IOException {
        List<View> windows = windows();
        if (windows.isEmpty()) throw new Refused("nothing on the screen");
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (View root : windows) root.jumpDrawablesToCurrentState();
        drawScreen(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("wrote " + file + " (" + width + "x" + height + ")");
    }

    /** Draws the windows on screen, each at its place, on a canvas the size of the display. */
    private void drawScreen(Canvas canvas) {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        canvas.drawColor(Color.BLACK);
        for (View root : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            if (at[0] == 0 && at[1] == 0 && (root.getWidth() < width || root.getHeight() < height)) {
                Rect frame = new Rect();
                Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, root.getWidth(), root.getHeight(),
                        new Rect(0, 0, width, height), lp.x, lp.y, frame);
                at[0] = frame.left;
                at[1] = frame.top;
            }
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
    }
}
