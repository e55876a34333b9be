/*
 * Each public entry point obtains its button, either looked up by id under a parent view or passed
 * in directly, and hands it to updateImage or updateState. Both of these call setUnlocked first,
 * so enabled and alpha are set on every update, and then apply the image or the selected state.
 * For example, updateMuteButton(parent, id, false, true) finds the button, disables it, sets its
 * alpha to 0.5 and shows vision_mic_off. No state is kept between calls; each call sets every
 * visual property it controls.
 */
package com.sydabex.vision.tools;

import android.view.View;
import android.widget.ImageView;

import com.sydabex.vision.R;
import com.sydabex.vision.components.AnimateImageButton;

/**
 * Puts the conference buttons in their state. A button waiting for the server's answer is
 * locked: disabled and half transparent. The on/off buttons show their state as selected, for
 * the selector drawables of the layouts; mute, video and low consumption swap their image. A
 * parent or button that is not there is skipped.
 */
public class IconsUpdateHelper {

    /**
     * Alpha of a locked button; setUnlocked puts it back to 1 on unlock, so a button never stays
     * faded after its answer arrives.
     */
    private static final float LOCKED_ALPHA = 0.5f;

    public static void updateMuteButton(View parent, int id, boolean unlocked, boolean muted) {
        updateImage(find(parent, id), unlocked, muted ? R.drawable.vision_mic_off : R.drawable.vision_mic_on);
    }

    public static void updateMuteButton(AnimateImageButton button, boolean unlocked, boolean muted) {
        updateImage(button, unlocked, muted ? R.drawable.vision_mic_off : R.drawable.vision_mic_on);
    }

    public static void updateVideoButton(View parent, int id, boolean enabled) {
        // Always passes unlocked as true, so each update re-enables the video button and clears
        // any fade left on it.
        updateImage(find(parent, id), true, enabled ? R.drawable.vision_cam_on : R.drawable.vision_cam_off);
    }

    public static void updateLowConsumptionButton(View parent, int id, boolean unlocked, boolean lowConsumption) {
        updateImage(find(parent, id), unlocked, lowConsumption ? R.drawable.vision_ecomode_on : R.drawable.vision_ecomode_off);
    }

    public static void updateMuteAllButton(View parent, int id, boolean unlocked, boolean muted) {
        updateState(find(parent, id), unlocked, muted);
    }

    public static void updateLockButton(View parent, int id, boolean unlocked, boolean locked) {
        updateState(find(parent, id), unlocked, locked);
    }

    public static void updateRecordingButton(View parent, int id, boolean unlocked, boolean recording) {
        updateState(find(parent, id), unlocked, recording);
    }

    public static void updateScreenSharingButton(View parent, int id, boolean unlocked, boolean sharing) {
        updateState(find(parent, id), unlocked, sharing);
    }

    public static void updateShareLinkButton(AnimateImageButton button, boolean unlocked, boolean available) {
        updateState(button, unlocked, available);
    }

    /**
     * Yields null both for a missing parent and for an id not found under it; the update methods
     * then return without touching anything.
     */
    private static View find(View parent, int id) {
        return (parent != null) ? parent.findViewById(id) : null;
    }

    private static void updateImage(View button, boolean unlocked, int drawableRes) {
        if (button == null) {
            return;
        }
        setUnlocked(button, unlocked);
        // The first matching branch wins, so an AnimateImageButton uses changeImage; a view of
        // neither type still gets its enabled state and alpha but keeps its image.
        if (button instanceof AnimateImageButton) {
            ((AnimateImageButton) button).changeImage(drawableRes);
        } else if (button instanceof ImageView) {
            ((ImageView) button).setImageResource(drawableRes);
        }
    }

    private static void updateState(View button, boolean unlocked, boolean value) {
        if (button == null) {
            return;
        }
        setUnlocked(button, unlocked);
        // For example, updateLockButton(parent, id, true, true) leaves the button enabled at alpha
        // 1 and selected, so its selector drawable shows the locked look.
        button.setSelected(value);
    }

    private static void setUnlocked(View button, boolean unlocked) {
        button.setEnabled(unlocked);
        button.setAlpha(unlocked ? 1f : LOCKED_ALPHA);
    }
}
