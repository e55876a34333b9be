/*
 * Drives ConnectionController.loginAttempt against the StandInServer and checks the InternalEvent
 * that each case posts on the EventBus. onEvent queues every event this test object receives, and
 * next() drains the queue until the awaited type turns up. The cases are a moderator login
 * followed by a forced disconnect, a participant waiting for a moderator, a wrong PIN, and an
 * unreachable server.
 */
package com.sydabex.common.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.sydabex.StandInServer;
import com.sydabex.common.models.InternalEvent;
import com.sydabex.common.models.InternalMessage;

import standin.server.ConferenceServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The login chain of every product, against the stand-in conference server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionControllerTest {
    /**
     * Filled from the EventBus thread through onEvent and read by the test thread, hence a
     * thread-safe blocking queue.
     */
    private final BlockingQueue<InternalEvent> events = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Subscribe
    public void onEvent(InternalEvent event) {
        events.add(event);
    }

    @Before
    public void login() throws Exception {
        StandInServer.use(app);
        // This object is handed to commonService, and @After unregisters it from the default
        // EventBus, so its subscription does not outlive the test.
        StandInServer.commonService(app, this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Events of other types are skipped and dropped. Each poll waits up to 20 seconds, so the
     * limit applies per event, not to the whole wait, and an empty poll fails the test with the
     * awaited type named.
     */
    private InternalEvent next(InternalMessage type) throws InterruptedException {
        InternalEvent event;
        do {
            event = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + type + " came", event);
        } while (event.getType() != type);
        return event;
    }

    @Test
    public void aModeratorLogsInAndCanAskToDisconnect() throws Exception {
        ConnectionController.getInstance().loginAttempt("", "Alice", "2002001", "5555", true, null, false, true, true);
        // A moderator login ends in CALCULATE_PERMISSIONS, whose bundle carries isVision, the name
        // and a non-empty securityKey.
        Bundle logged = next(InternalMessage.CALCULATE_PERMISSIONS).getBundle();
        assertTrue(logged.getBoolean("isVision"));
        assertEquals("Alice", logged.getString("name"));
        assertFalse(logged.getString("securityKey").isEmpty());
        assertTrue(ConnectionController.getInstance().isVision());

        ConnectionController.getInstance().disconnect(false, true);
        // This disconnect(false, true) call posts DISCONNECT with force set.
        assertTrue(next(InternalMessage.DISCONNECT).getBundle().getBoolean("force"));
    }

    @Test
    public void aParticipantWaitsWhileNoModeratorIsIn() throws Exception {
        ConnectionController.getInstance().loginAttempt("", "Bob", "1001005", "3434", false, null, false, false, true);
        Bundle waiting = next(InternalMessage.CONNECTION_ON_WAIT_MODERATOR).getBundle();
        // A participant who logs in while no moderator is in gets CONNECTION_ON_WAIT_MODERATOR.
        // Its url points at the LoginParticipantWithMobile page.
        assertEquals("Bob", waiting.getSerializable("name"));
        assertTrue(String.valueOf(waiting.getSerializable("url")).contains("LoginParticipantWithMobile"));
    }

    @Test
    public void aWrongPinIsRefused() throws Exception {
        ConnectionController.getInstance().loginAttempt("", "Eve", "2002002", "0000", true, null, false, false, true);
        // Only a non-empty error message is required, not its wording.
        assertFalse(next(InternalMessage.LOGIN_FAILED).getBundle().getSerializable("errorMessage").toString().isEmpty());
    }

    @Test
    public void aLoginFailsWhenTheServerCannotBeReached() throws Exception {
        // reachable(false) is static server state, so the finally block restores it even when the
        // assertion fails, and later tests still reach the server.
        ConferenceServer.reachable(false);
        try {
            ConnectionController.getInstance().loginAttempt("", "Eve", "2002002", "7777", true, null, false, false, true);
            assertFalse(next(InternalMessage.LOGIN_FAILED).getBundle().getSerializable("errorMessage").toString().isEmpty());
        } finally {
            ConferenceServer.reachable(true);
        }
    }
}
