/*
 * Checks that NetworkController.checkConnection reports the configured server as reachable only
 * while something listens on its port 443.
 */
package com.sydabex.common.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sydabex.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NetworkControllerTest {

    @Test
    public void theServerIsReachableOnlyWhileItsPortIsOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.commonService(app);
        // a loopback address of its own, so the stand-in server on 127.0.0.1:443 does not answer
        SharedPreferencesController.getInstance().setServerUrl(app, "127.0.0.3");
        // A listening socket bound with a backlog of 1 on that address makes the check succeed;
        // leaving the try block closes it, after which the same check fails.
        try (ServerSocket server = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.3"))) {
            assertTrue(NetworkController.getInstance().checkConnection(false));
        }
        assertFalse(NetworkController.getInstance().checkConnection(false));
    }
}
