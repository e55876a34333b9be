/*
 * Tests FLV_Connection against a server at localhost: connect, then play and publish on one stream
 * name, a written frame read back by the player, and the errors after a close or for a bad URL.
 * Each status is passed through a callback into a blocking queue, and next() takes them out one by
 * one in the order they were raised.
 */
package com.lanrotor.flvframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FLV_ConnectionTest {
    /**
     * Each callback given as statuses::add appends here, so next() sees the statuses in the order
     * they were raised.
     */
    private final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();

    private String next() throws InterruptedException {
        // poll returns null after five seconds with nothing queued, and fail turns that into a
        // test failure rather than a null handed to contains().
        String status = statuses.poll(5, TimeUnit.SECONDS);
        if (status == null) {
            fail("no status came");
        }
        return status;
    }

    @Test
    public void connectsPublishesPlaysAndCloses() throws Exception {
        FLV_Connection connection = new FLV_Connection(null, "rtmp://localhost:1935/voice", null, statuses::add);
        assertTrue(next().contains("NetConnection.Connect.Success"));

        // Play is opened before Publish on the same name, so Play.Start is expected before
        // Publish.Start, and the bytes the publisher writes must come back unchanged from the
        // player.
        FLV_PlayStream play = connection.Play("phone-1", statuses::add, new FLV_CodecContext());
        assertTrue(next().contains("NetStream.Play.Start"));
        FLV_PublishStream publish = connection.Publish("phone-1", statuses::add, null, new FLV_CodecContext());
        assertTrue(next().contains("NetStream.Publish.Start"));

        publish.Write(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, play.Read());

        // After Close, a Read must throw ERROR_CLOSED, and the second Close at the end must throw
        // nothing.
        connection.Close();
        try {
            play.Read();
            fail("a closed stream was read");
        } catch (FLV_Exception e) {
            assertEquals(FLV_ErrorCode.ERROR_CLOSED, e.getErrorCode());
        }
        connection.Close();
    }

    @Test
    public void badUrlOrClosedConnectionThrows() throws Exception {
        try {
            // A URL with no scheme is rejected with ERROR_INVALID_PARAMETER, and a URL with no
            // port is accepted.
            new FLV_Connection(null, "localhost", null, null);
            fail("a url without a scheme connected");
        } catch (FLV_Exception e) {
            assertEquals(FLV_ErrorCode.ERROR_INVALID_PARAMETER, e.getErrorCode());
        }
        FLV_Connection connection = new FLV_Connection(null, "rtmp://localhost", null, null);
        connection.Close();
        try {
            connection.Call("ping", "\"\"", null);
            fail("a closed connection was called");
        } catch (FLV_Exception e) {
            assertEquals(FLV_ErrorCode.ERROR_CLOSED, e.getErrorCode());
        }
    }
}
