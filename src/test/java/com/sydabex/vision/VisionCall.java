package com.sydabex.vision;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sydabex.StandInServer;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.service.MainService;
import com.sydabex.vision.activities.DialogFragmentBase;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.controllers.WebRTCController;
import com.sydabex.vision.lobby.LobbyActivity;
import com.sydabex.vision.main.MainActivity;
import com.sydabex.vision.models.VisionConference;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A vision call as the app starts it: the phone on Wi-Fi and charged, the login, and the vision flow that follows. */
public final class VisionCall {
    /** The screens opened by this test, closed by leave as the phone closes a task's screens. */
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    private VisionCall() {}

    /** Opens a screen of the app with the intent that the app gives. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        SCREENS.add(screen);
        return screen.get();
    }

    public static void login(Application app, String name, String conference, String pin, boolean moderator) throws Exception {
        login(app, "localhost", name, conference, pin, moderator);
    }

    /** The login, with the management server that the app asks for the participant PIN at that address. */
    public static void login(Application app, String mwpServer, String name, String conference, String pin, boolean moderator)
            throws Exception {
        // frames come as the clock passes (the screens run endless animations, such as the active speaker's pulse)
        ShadowChoreographer.setPaused(true);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        StandInServer.use(app);
        SharedPreferencesController.getInstance().setMWPServerUrl(app, mwpServer);
        // this process may hold the peer connection of an earlier test's call: it goes as a leaving call's does
        WebRTCController.getInstance().disposePeerConnection(false, false);
        waitFor("no peer connection left", () -> ReflectionHelpers.getField(WebRTCController.getInstance(), "mConnection") == null);
        MainService common = StandInServer.commonService(app);
        VisionConnectionController vision = VisionConnectionController.getInstance();
        vision.setContext(common);
        common.registerToBusEvent(vision);
        String server = SharedPreferencesController.getInstance().getServerUrl(app);
        ConnectionController.getInstance().loginAttempt(server, name, conference, pin, moderator, null, false, true, true);
        waitFor("my user in the conference", () -> {
            VisionConference c = VisionConferenceController.getInstance().getConference();
            return c != null && c.getMyWebUser() != null && c.getMyWebUser().getUserName().equals(name);
        });
    }

    /** The login, then the lobby's Enter: the conference screen as the lobby starts it. */
    public static MainActivity enter(Application app, String name, String conference, String pin, boolean moderator)
            throws Exception {
        login(app, name, conference, pin, moderator);
        LobbyActivity lobby = open(LobbyActivity.class, new Intent(app, LobbyActivity.class).putExtra("BgImage", R.drawable.login_image_1));
        lobby.findViewById(R.id.lobby_connect_button).performClick();
        final Intent[] main = new Intent[1];
        waitFor("the conference screen", () -> {
            main[0] = shadowOf(app).getNextStartedActivity();
            return main[0] != null && main[0].getComponent().getClassName().equals(MainActivity.class.getName());
        });
        return open(MainActivity.class, main[0]);
    }

    /** Leaves the conference, if still in it, as the exit button does (the next test starts anew). */
    public static void leave() throws Exception {
        VisionConnectionController.getInstance().disconnect(false);
        waitFor("the conference left", () -> !VisionConnectionController.getInstance().getDisconnectingIsInProgress()
                && !ConnectionController.getInstance().isConnected() && !WebRTCController.getInstance().isCameraInitialized());
        for (ActivityController<?> screen : SCREENS) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        SCREENS.clear();
        ShadowLooper.idleMainLooper();
    }

    /** The view of the dialog of that class that the screen shows, once it shows it. */
    public static View dialog(FragmentActivityBase screen, Class<? extends DialogFragmentBase> type) throws Exception {
        waitFor("the " + type.getSimpleName(), () -> screen.getDialog(type).getView() != null && screen.getDialog(type).isResumed());
        return screen.getDialog(type).getView();
    }

    /** A finger down and up on the window, in the middle of the view, as a tap on the screen: a view above it takes it. */
    public static void tap(View view) throws Exception {
        waitFor("the view on the screen", () -> view.isShown() && view.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Lets that much real time pass, the main looper's clock with it. */
    public static void pass(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Lets real time pass, the main looper's clock with it, until the condition holds (20 s at most). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        fail("no " + what);
    }
}
