package com.sydabex;

import android.content.Context;

import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.service.MainService;
import com.sydabex.common.service.MainServiceController;
import com.sydabex.common.tools.Utils;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.BindException;

import standin.device.Microphone;
import standin.server.ConferenceServer;

/**
 * The stand-in conference server for the tests: started once for the whole run (it keeps its
 * state), trusted, and named in the app's own server settings as a user would set them.
 */
public final class StandInServer {
    private static boolean started;

    private StandInServer() {}

    public static synchronized void use(Context context) throws Exception {
        if (!started) {
            try {
                ConferenceServer.start(443);
            } catch (BindException e) {
                // started by an earlier test sandbox of this run
            }
            ConferenceServer.trustOnThisMachine();
            // A test run before this one (on a server of no TLS, say) may have made Conscrypt, Android's TLS provider,
            // fix its default trust before the server's certificate was added: it is made anew on next use.
            for (String cached : new String[] {"defaultX509TrustManager", "defaultParameters"}) {
                Field field = Class.forName("org.conscrypt.SSLParametersImpl").getDeclaredField(cached);
                field.setAccessible(true);
                field.set(null, null);
            }
            started = true;
        }
        Microphone.plugIn();
        SharedPreferencesController.getInstance().setServerUrl(context, "localhost");
        SharedPreferencesController.getInstance().setMWPServerUrl(context, "localhost");
    }

    /** The common service bound as DispatcherActivity binds it, with the subscribers registered on its bus. */
    public static MainService commonService(Context context, Object... subscribers) {
        final MainService[] service = new MainService[1];
        MainServiceController.getInstance().initController(context.getApplicationContext(), new Utils.Callback() {
            @Override
            public void execute(Object result) {
                service[0] = MainServiceController.getInstance().getServiceInstance();
            }

            @Override
            public void failed(Object result, Throwable e) {
                throw new AssertionError("the common service was not bound", e);
            }
        });
        ShadowLooper.idleMainLooper();
        for (Object subscriber : subscribers) {
            service[0].registerToBusEvent(subscriber);
        }
        return service[0];
    }
}
