package com.sydabex.vision;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.sydabex.StandInServer;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.service.MainService;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionConnectionController;
import com.sydabex.vision.models.VisionConference;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A vision call as the app starts it: the phone on Wi-Fi and charged, the login, and the vision flow that follows. */
public final class VisionCall {
    private VisionCall() {}

    public static void login(Application app, String name, String conference, String pin, boolean moderator) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        StandInServer.use(app);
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

    /** Lets real time pass, running the main looper, until the condition holds (20 s at most). */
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
        }
        fail("no " + what);
    }
}
