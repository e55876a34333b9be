/*
 * Checks that a screen Bob shares reaches Alice's phone share screen, and that it leaves the
 * screen when he stops sharing. Each test starts with Alice joined through AnywhereSession, Bob
 * added as a second client in the same conference, and the phone main screen set up. The teardown
 * undoes these steps in reverse order. The test pushes one JPEG frame and opens the share screen
 * from the drawer. It waits until the AppShareView draws the controller's buffered bitmap, then
 * stops the share and waits for the view to hide.
 */
package com.sydabex.anywhere.activities;

import android.content.Intent;
import android.view.View;

import com.sydabex.anywhere.AnywhereSession;
import com.sydabex.anywhere.OtherClient;
import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.smartphone.ANWAppShareActivitySP;
import com.sydabex.anywhere.activities.smartphone.ANWMainActivitySP;
import com.sydabex.anywhere.controllers.ANWAppShareController;
import com.sydabex.anywhere.controllers.ANWServerCommandsController;
import com.sydabex.anywhere.shareview.AppShareView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static com.sydabex.anywhere.AnywhereSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's share screen showing the screen that another participant shares, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ANWAppShareActivitySPTest {
    /**
     * Built on the Robolectric application. The ANWAppShareController singleton that the test
     * reads is separate from this session and outlives it.
     */
    private final AnywhereSession session = new AnywhereSession(RuntimeEnvironment.getApplication());
    private OtherClient bob;
    private ActivityController<ANWMainActivitySP> main;

    @Before
    public void join() throws Exception {
        session.join("Alice", "1001001", "1111", true);
        bob = new OtherClient("Bob", "1001001", "1111", true);
        // The main screen is set up last, after both clients are already in the conference.
        main = Robolectric.buildActivity(ANWMainActivitySP.class).setup();
    }

    @After
    public void leave() throws Exception {
        // Reverse of the setup: the activity is torn down first, then Bob leaves, then Alice.
        main.pause().stop().destroy();
        bob.leave();
        session.leave();
    }

    /**
     * Encodes an image of the given size, with one filled rectangle, as JPEG bytes. Its width, for
     * example 320, is what the controller later reports for the share.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(10, 10, 50, 30);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void showsTheSharedScreen() throws Exception {
        // pushFrame takes what the start action returns together with the 320 by 200 frame.
        bob.pushFrame(bob.action(ANWServerCommandsController.ActionCode.ACTION_APPLICATIONSHARINGSTART.getValue()), jpeg(320, 200));
        // Waits for at least one frame, so the share screen opened next has an image to show.
        waitFor("a frame", () -> ANWAppShareController.getInstance().getFramesCount() > 0);

        main.get().findViewById(R.id.drawer_list_sharing).performClick();
        // Robolectric records the start instead of launching it. The test checks the recorded
        // intent, then builds the share activity from it by hand.
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ANWAppShareActivitySP.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("EAPS", false));
        ActivityController<ANWAppShareActivitySP> share = Robolectric.buildActivity(ANWAppShareActivitySP.class, opened).setup();
        // The AppShareView is the child at index 2 of the slide layout.
        AppShareView view = (AppShareView) ((ANWShareViewLayout) share.get().findViewById(R.id.app_share_slide)).getChildAt(2);
        // Being visible is not enough: the view must hold the very bitmap the controller currently
        // buffers.
        waitFor("the shared screen", () -> view.getVisibility() == View.VISIBLE
                && view.isBufferedBitmap(ANWAppShareController.getInstance().getBufferedBitmapWithKey().bitmap));
        assertEquals(320, ANWAppShareController.getInstance().getWidth());

        bob.action(ANWServerCommandsController.ActionCode.ACTION_APPLICATIONSHARINGSTOP.getValue());
        // After the stop, both the controller and the view must react: it stops running and the
        // view becomes GONE.
        waitFor("the end of the share", () -> !ANWAppShareController.getInstance().isRunning() && view.getVisibility() == View.GONE);
        share.pause().stop().destroy();
    }
}
