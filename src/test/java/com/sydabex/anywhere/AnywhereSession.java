package com.sydabex.anywhere;

import android.app.Application;
import android.os.Bundle;

import com.sydabex.StandInServer;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWHttpClient;
import com.sydabex.anywhere.controllers.ANWStreamingController;
import com.sydabex.anywhere.controllers.AnywhereConnectionController;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.common.controllers.ConnectionController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;
import com.sydabex.common.service.MainService;
import com.sydabex.common.service.MainServiceController;
import com.sydabex.common.tools.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * The app joined to an anywhere conference of the stand-in server, as a user gets there: the common service bound and
 * AnywhereConnectionController registered on its bus as DispatcherActivity does, the login of ConnectionController,
 * then LOGIN_ON_SUCCESS as the login screen posts it.
 */
public class AnywhereSession {
    private final Application app;
    private volatile Bundle calculated;

    public AnywhereSession(Application app) {
        this.app = app;
    }

    @Subscribe
    public void onEvent(InternalEvent event) {
        if (event.getType() == InternalMessage.CALCULATE_PERMISSIONS) {
            calculated = event.getBundle();
        }
    }

    public void join(String name, String ref, String pin, boolean moderator) throws Exception {
        StandInServer.use(app);
        final MainService[] common = new MainService[1];
        MainServiceController.getInstance().initController(app, new Utils.Callback() {
            @Override
            public void execute(Object result) {
                MainService service = MainServiceController.getInstance().getServiceInstance();
                AnywhereConnectionController.getInstance().setContext(service);
                service.registerToBusEvent(AnywhereConnectionController.getInstance());
                common[0] = service;
            }

            @Override
            public void failed(Object result, Throwable e) {
                throw new AssertionError("the common service was not bound", e);
            }
        });
        ShadowLooper.idleMainLooper();
        EventBus.getDefault().register(this);
        try {
            // The login screens name the server of the settings.
            ConnectionController.getInstance().loginAttempt("localhost", name, ref, pin, moderator, null, false, false, true);
            waitFor("the login", () -> calculated != null);
            // The login screen keeps the credentials of the answer, with no participant PIN yet.
            SettingsController.getInstance().settings.partPIN = calculated.getString("partPin");
            // The login screen posts LOGIN_ON_SUCCESS once it has the permissions, after the controller took the address.
            waitFor("the conference server's address", () -> ANWHttpClient.HTTP_CLIENT.getServerAddress() != null);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        Bundle success = new Bundle();
        success.putBoolean("isVision", false);
        common[0].postEventBus(InternalMessage.LOGIN_ON_SUCCESS, success);
        waitFor("my user in the conference", () -> {
            ANWConference conference = ANWConferenceController.getInstance().getConference();
            return conference != null && conference.getMyWebUser() != null && name.equals(conference.getMyWebUser().getUserName());
        });
    }

    /** Leaves the conference, as the exit popup does, and waits for the end of the disconnection. */
    public void leave() throws Exception {
        AnywhereConnectionController.getInstance().disconnect(false);
        waitFor("the disconnection", () -> !ANWStreamingController.getInstance().isConnected()
                && !AnywhereConnectionController.getInstance().getDisconnectingIsInProgress());
    }

    /** Lets the main looper and the background work run until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 25000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
