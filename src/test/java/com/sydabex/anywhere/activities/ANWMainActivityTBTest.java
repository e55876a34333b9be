/*
 * Drives Alice's tablet conference screen in a web conference that Bob also joins. It covers the
 * participant and chat panels, and a document uploaded from a file, shown as a slide, annotated,
 * and copied again from the content bank. It also covers an image-based screen share. Setup
 * switches MainService to tablet mode before joining and building the screen, and teardown
 * switches it back last, because the flag is static and would carry into later tests. Bob's client
 * records the text it pulled from the server; tests parse it for document ids and combine it with
 * polling the thumbnail strip and conference state.
 */
package com.sydabex.anywhere.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sydabex.anywhere.AnywhereSession;
import com.sydabex.anywhere.OtherClient;
import com.sydabex.anywhere.R;
import com.sydabex.anywhere.activities.tablet.ANWMainActivityTB;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWAppShareController;
import com.sydabex.anywhere.controllers.ANWOldAppShareController;
import com.sydabex.anywhere.controllers.ANWServerCommandsController;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWContentBank;
import com.sydabex.common.service.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static com.sydabex.anywhere.AnywhereSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tablet's conference screen, with the documents and the screen shares of a web conference (no audio bridge, so the
 * tablet takes the web interface), on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ANWMainActivityTBTest {
    private final AnywhereSession session = new AnywhereSession(RuntimeEnvironment.getApplication());
    private OtherClient bob;
    private ActivityController<ANWMainActivityTB> screen;

    @Before
    public void join() throws Exception {
        // Set before the screen is built, so the activity is created in tablet mode.
        MainService.setIsTablet(true);
        session.join("Alice", "1001003", "9191", true);
        bob = new OtherClient("Bob", "1001003", "9191", true);
        screen = Robolectric.buildActivity(ANWMainActivityTB.class).setup();
    }

    @After
    public void leave() throws Exception {
        screen.pause().stop().destroy();
        bob.leave();
        session.leave();
        MainService.setIsTablet(false);
    }

    private static ANWConference conference() {
        return ANWConferenceController.getInstance().getConference();
    }

    /**
     * Finds a thumbnail whose content description equals the content id. Returns null when none
     * matches, for example before the strip is filled.
     */
    private ImageView thumbnail(String contentId) {
        LinearLayout strip = screen.get().findViewById(R.id.slide_thumbnails);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (contentId.equals(String.valueOf(strip.getChildAt(i).getContentDescription()))) {
                return (ImageView) strip.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Scans all of Bob's pulled text for iC('id','marker' entries and keeps the last id found, so
     * a later document of the same name yields its newer id. It also waits until that id's
     * thumbnail holds a BitmapDrawable.
     */
    private String documentNamed(String marker) throws Exception {
        final String[] id = new String[1];
        waitFor("the document " + marker, () -> {
            Matcher m = Pattern.compile("iC\\('(\\d+)','" + marker + "'").matcher(bob.pulled());
            while (m.find()) {
                id[0] = m.group(1);
            }
            return id[0] != null && thumbnail(id[0]) != null && thumbnail(id[0]).getDrawable() instanceof BitmapDrawable;
        });
        return id[0];
    }

    /**
     * Consumes the next start recorded on the given activity, checks the dialog id it carries, and
     * builds that popup.
     */
    private Activity startedPopup(Activity from, int dialog) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(dialog, intent.getIntExtra("EDI", 0));
        return Robolectric.buildActivity(ANWPopupActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheParticipantsTheChatsAndTheThumbnails() throws Exception {
        ListView participants = screen.get().findViewById(R.id.attendees_participant_list);
        // Waits for exactly two rows. Alice's name is matched by prefix because of her suffix;
        // Bob's must match exactly.
        waitFor("both participants", () -> participants.getChildCount() == 2);
        assertTrue(((TextView) participants.getChildAt(0).findViewById(R.id.participant_row_name)).getText().toString().startsWith("Alice"));
        assertEquals("Bob", ((TextView) participants.getChildAt(1).findViewById(R.id.participant_row_name)).getText().toString());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.slide_drawer).getVisibility());

        // The chat button swaps the chat panel in for the participant list, and the attendee
        // button swaps it back.
        screen.get().findViewById(R.id.side_chat_button).performClick();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.chat_list_panel).getVisibility());
        assertEquals(View.GONE, participants.getVisibility());
        screen.get().findViewById(R.id.side_attendee_button).performClick();
        assertEquals(View.VISIBLE, participants.getVisibility());
    }

    @Test
    public void sharesDocumentsWithTheirAnnotations() throws Exception {
        // A small text file in the cache directory serves as the document to upload.
        File notes = new File(screen.get().getCacheDir(), "notes.txt");
        FileOutputStream out = new FileOutputStream(notes);
        out.write("Notes of the week".getBytes(StandardCharsets.UTF_8));
        out.close();
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.top_bar_item_upload));
        Activity sharing = startedPopup(screen.get(), R.id.dialog_sharing);
        ListView options = sharing.findViewById(R.id.dialog_list);
        // The first sharing option starts a picker. Its result, the file's URI, is delivered to
        // the popup by hand.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        shadowOf(sharing).receiveResult(shadowOf(sharing).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        String uploaded = documentNamed("notes.txt");

        // Clicking the thumbnail shows the document, which Bob's client sees as sD('id'.
        thumbnail(uploaded).performClick();
        bob.waitForPulled("sD('" + uploaded + "'");
        ANWShareView slide = (ANWShareView) ((ANWShareViewLayout) screen.get().findViewById(R.id.app_share_slide)).getChildAt(0);
        // The slide view must hold the very bitmap of the conference's current slide, not just any
        // image.
        waitFor("the slide", () -> uploaded.equals(conference().getCurrentSlideID()) && slide.getImageBitmap() != null
                && slide.getImageBitmap() == conference().getCurrentSlide().bitmap);
        // The action returns a value identifying the annotation, which is passed back later to
        // remove it.
        String annotation = bob.action(ANWServerCommandsController.ActionCode.ACTION_ANNOTATION.getValue(), "32", uploaded, "#FF0000", "40", "60", "", "", "Agreed");
        // The canvas shadow counts text draws; exactly one means the annotation's text was drawn
        // on the slide.
        waitFor("the annotation on the slide", () -> slide.getCanvasBuffer() != null
                && ((ShadowLegacyCanvas) Shadow.extract(slide.getCanvasBuffer())).getTextHistoryCount() == 1);
        bob.action(ANWServerCommandsController.ActionCode.ACTION_ANNOTATION.getValue(), "0", uploaded, annotation);
        waitFor("the annotation taken off", () -> conference().getAnnotationForCurrentSlide().isEmpty());

        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.top_bar_item_upload));
        // The content bank must list notes.txt before the second sharing option is chosen, or the
        // search below would find no row.
        waitFor("the content bank with the upload", () -> {
            if (conference().getContentBankFiles() != null) {
                for (ANWContentBank file : conference().getContentBankFiles()) {
                    if ("notes.txt".equals(file.getFileTitle())) {
                        return true;
                    }
                }
            }
            return false;
        });
        Activity sharingAgain = startedPopup(screen.get(), R.id.dialog_sharing);
        ListView optionsAgain = sharingAgain.findViewById(R.id.dialog_list);
        // Position 1 of the sharing options opens the content bank popup.
        optionsAgain.performItemClick(optionsAgain.getAdapter().getView(1, null, optionsAgain), 1, 1);
        Activity bank = startedPopup(sharingAgain, R.id.dialog_content_bank);
        ListView files = bank.findViewById(R.id.dialog_list);
        int position = 0;
        while (!"notes.txt".equals(((ANWContentBank) files.getAdapter().getItem(position)).getFileTitle())) {
            position++;
        }
        files.performItemClick(files.getAdapter().getView(position, null, files), position, position);
        // Splitting on the iC pattern gives more than two pieces only if the name appears at least
        // twice. Two occurrences give three pieces, which shows that the copy arrived as a second
        // document.
        waitFor("the copy from the content bank", () -> bob.pulled().split("iC\\('\\d+','notes\\.txt'").length > 2);
        // documentNamed keeps the last id, so here it returns the copy's id, which must differ
        // from the upload's.
        assertTrue(!documentNamed("notes.txt").equals(uploaded));
    }

    @Test
    public void showsTheImagesOfASharedScreen() throws Exception {
        // A tablet's screens never pause the image-based share; the phone screens of earlier tests in this JVM did.
        ANWOldAppShareController.getInstance().appShareResume();
        // Waits until the conference leaves audio mode, that is, until the tablet takes the web
        // interface.
        waitFor("the web interface", () -> !conference().getUserAudioMode());
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(10, 10, 50, 30);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        bob.pushFrame(bob.action(ANWServerCommandsController.ActionCode.ACTION_APPLICATIONSHARINGSTART.getValue()), jpeg.toByteArray());

        ANWShareView view = (ANWShareView) ((ANWShareViewLayout) screen.get().findViewById(R.id.app_share_slide)).getChildAt(0);
        // The view must show the frame's 320 width and restore its 200 height.
        waitFor("the shared screen", () -> view.getImageBitmap() != null && view.getImageBitmap().getWidth() == 320
                && view.getRestoredHeight() == 200);
        bob.action(ANWServerCommandsController.ActionCode.ACTION_APPLICATIONSHARINGSTOP.getValue());
        waitFor("the end of the share", () -> !ANWAppShareController.getInstance().isRunning());
    }
}
