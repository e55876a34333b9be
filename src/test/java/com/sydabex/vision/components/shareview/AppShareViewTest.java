/*
 * Checks screen sharing on the conference screen from both directions. When Max starts a share,
 * his pull names a source with a sharerToken. JPEG frames he pushes there must appear as the
 * AppShareView's bitmap, each replacing the one before, and his stop must remove the view. When
 * the app's user starts a share, the overlay check and the consent result are answered first.
 * Max's pull must then carry the announcement, and the share controller must report the share as
 * the user's own until Max stops it.
 */
package com.sydabex.vision.components.shareview;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sydabex.vision.R;
import com.sydabex.vision.SecondClient;
import com.sydabex.vision.VisionCall;
import com.sydabex.vision.controllers.VisionAppShareController;
import com.sydabex.vision.controllers.VisionServerCommandsController;
import com.sydabex.vision.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screen sharing on the conference screen, with another moderator on a second client. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AppShareViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leave() throws Exception {
        VisionCall.leave();
    }

    @Test
    public void theScreenOfAnotherShowsFrameByFrame() throws Exception {
        MainActivity main = VisionCall.enter(app, "Sara", "2002001", "5555", true);
        SecondClient max = new SecondClient("Max", "2002001", "5555", true);
        max.action(VisionServerCommandsController.ActionCode.ACTION_APPLICATIONSHARINGSTART.getValue());
        // Group 1 is the third quoted argument of startSharing, the one holding sharerToken=; the
        // first two arguments must be digits.
        Matcher source = Pattern.compile("startSharing\\('\\d+','\\d+','([^']*sharerToken=\\w+)'").matcher(max.pullUntil("sharerToken="));
        assertTrue(source.find());
        max.push(source.group(1), jpeg(64, 48));

        // Frames are told apart by size alone. The first is 64 by 48 and the next 80 by 60, so a
        // width of 80 means the second frame replaced the first.
        VisionCall.waitFor("Max's screen", () -> shown(main) != null && shown(main).getWidth() == 64);
        max.push(source.group(1), jpeg(80, 60));
        VisionCall.waitFor("Max's next frame", () -> shown(main).getWidth() == 80);
        assertEquals(60, shown(main).getHeight());

        max.action(VisionServerCommandsController.ActionCode.ACTION_APPLICATIONSHARINGSTOP.getValue());
        VisionCall.waitFor("the share ended", () -> shown(main) == null);
        max.leave();
    }

    @Test
    public void myScreenShareIsAnnouncedToTheOthers() throws Exception {
        MainActivity main = VisionCall.enter(app, "Sam", "2002001", "5555", true);
        SecondClient max = new SecondClient("Max", "2002001", "5555", true);
        // Makes Settings.canDrawOverlays report true under the shadow.
        ShadowSettings.setCanDrawOverlays(true);
        main.findViewById(R.id.vision_main_activity_navigation_view_right).findViewById(R.id.video_button_share_screen).performClick();
        // The share button starts an activity for result; answering it with RESULT_OK and an empty
        // intent completes the consent step.
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());

        // Blocks until Max's pulled text holds the announcement carrying the share title and Sam's
        // name.
        max.pullUntil("'Screen of Sam','Sam');");
        VisionCall.waitFor("my share", () -> VisionAppShareController.getInstance().isMyAppShare());
        max.action(VisionServerCommandsController.ActionCode.ACTION_APPLICATIONSHARINGSTOP.getValue());
        VisionCall.waitFor("my share ended", () -> !VisionAppShareController.getInstance().isRunning());
        max.leave();
    }

    /** The frame that the app share view shows (the view is on the screen while a share runs). */
    private static Bitmap shown(MainActivity main) {
        AppShareView view = main.findViewById(R.id.vision_fragment_mainview_appshare);
        // Null both when no view is shown and when the view has no bitmap yet, which is why the
        // first wait checks for null before reading the width.
        return view == null ? null : view.getImageBitmap();
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        // A blank RGB image; its pixels don't matter, only its width and height are checked.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
