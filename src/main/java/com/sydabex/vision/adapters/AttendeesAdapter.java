/*
 * Lists conference attendees from the conference controller's sorted display list, each row being
 * a front layer that slides left to uncover back buttons for mute, rename and remove. A touch
 * listener on each row's front layer tracks drags and taps, while the adapter records open rows in
 * mOpenedItems under a lock on mOpenedItemsToken. Opening a row first closes every open row, then
 * starts a 5000 ms timer that closes it again on the UI thread; each new timer cancels the
 * previous one. mItemInProgress ties the down, move, up and cancel events of one gesture together
 * across all row listeners.
 */
package com.sydabex.vision.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.components.AnimateImageButton;
import com.sydabex.vision.components.ImageViewExtended;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionPopupController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.models.Attendee;
import com.sydabex.vision.models.User;
import com.sydabex.vision.tools.IconsUpdateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AttendeesAdapter extends RecyclerView.Adapter<AttendeesAdapter.AttendeeViewHolder>
{
    private static final String TAG = AttendeesAdapter.class.getSimpleName();
    /**
     * Users whose rows are open, taken from each row's participant_adapter_item_user tag; a user
     * is added only when the tag holds a User with a non-null reference id, and the list is
     * cleared together with mOpenedItems.
     */
    private List<User> mOpenedUsers = new ArrayList<>();
    /**
     * Whole row views that are open; isItemOpen matches entries by identity, not equality.
     */
    private List<View> mOpenedItems = new ArrayList<>();
    private Context mContext;
    /**
     * Used as the lock object; every change to mOpenedItems and mOpenedUsers happens while holding
     * it.
     */
    private final String mOpenedItemsToken = "mOpenedItemsToken";
    /**
     * Row currently under the finger, set on ACTION_DOWN and cleared on ACTION_UP or
     * ACTION_CANCEL; move, up and cancel events are ignored while it is null.
     */
    private View mItemInProgress = null;

    /**
     * The pending auto-close task and the timer that runs it; each timer carries one task, and a
     * new one replaces both.
     */
    private TimerTask mCloseTask = null;
    private Timer mCloseTimer = null;


    /**
     * Direction a horizontal drag last implied, used at release when vertical drift is too large
     * to judge by dX, and on cancel.
     */
    private enum ActionInProgress { NONE, OPEN, CLOSE };

    public AttendeesAdapter(Context context)
    {
        this.mContext = context;
    }

    /**
     * Holds one row's views and the attendee last bound to it, which the click handlers read at
     * click time.
     */
    class AttendeeViewHolder extends RecyclerView.ViewHolder {
        TextView mNameTextView;
        TextView mRoleTextView;
        ImageViewExtended mMuteIcon;
        AnimateImageButton mMuteButton;
        Attendee mAttendee;

        AttendeeViewHolder(View view) {
            super(view);
            this.mNameTextView = view.findViewById(R.id.nameTextView);
            this.mRoleTextView = view.findViewById(R.id.roleTextView);
            this.mMuteIcon = view.findViewById(R.id.vision_participant_item_icon);
            this.mMuteButton = view.findViewById(R.id.vision_participant_item_button_mute);
        }

        public void setAttendee(Attendee attendee) {
            ANWDebug.log(TAG, "Setting attendee " + attendee.toString());
            this.mAttendee = attendee;

            this.mNameTextView.setText(attendee.getUserName());

            String roleText;
            // When the main id differs from the audio user id, the role and connection mode are
            // shown; when they match, the row is labelled audio only.
            if(!attendee.getMainId().equals(attendee.getAudioUserId()))
            {
                roleText = Attendee.getUserRoleString(AttendeesAdapter.this.mContext,
                        attendee.getUserRole()) + " - " + attendee.getTranslatedPexipConnectionMode();
            }
            else
            {
                roleText = AttendeesAdapter.this.mContext.getString(R.string.common_audio_only);
            }

            this.mRoleTextView.setText(roleText);

            // The mute button is drawn dimmed while a mute change still awaits confirmation.
            boolean isFullOpaque = !this.mAttendee.isWaitingForMuteState();

            // Muted takes precedence over talking; a silent attendee shows the first talk frame,
            // and a talking one gets a looping four-frame animation of 200 ms each, 800 ms per
            // cycle.
            if(attendee.isMuted()) {
                this.mMuteIcon.setImageResource(R.drawable.vision_mobile_2_line_muted_red);
                IconsUpdateHelper.updateMuteButton(this.mMuteButton, isFullOpaque, true);
            }
            else if(!attendee.isTalking()) {
                this.mMuteIcon.setImageResource(R.drawable.vision_mobile_14_talk_indicator1);
                IconsUpdateHelper.updateMuteButton(this.mMuteButton, isFullOpaque, false);
            }
            else  if (!(this.mMuteIcon.getDrawable() instanceof AnimationDrawable)) {
                AnimationDrawable animation = new AnimationDrawable();
                animation.setOneShot(false);
                Drawable img1 = AppCompatResources.getDrawable(AttendeesAdapter.this.mContext, R.drawable.vision_mobile_14_talk_indicator1);
                Drawable img2 = AppCompatResources.getDrawable(AttendeesAdapter.this.mContext, R.drawable.vision_mobile_15_talk_indicator2);
                Drawable img3 = AppCompatResources.getDrawable(AttendeesAdapter.this.mContext, R.drawable.vision_mobile_16_talk_indicator3);
                Drawable img4 = AppCompatResources.getDrawable(AttendeesAdapter.this.mContext, R.drawable.vision_mobile_17_talk_indicator4);
                animation.addFrame(img1, 200);
                animation.addFrame(img2, 200);
                animation.addFrame(img3, 200);
                animation.addFrame(img4, 200);
                this.mMuteIcon.setImageDrawable(animation);
                animation.start();
                IconsUpdateHelper.updateMuteButton(this.mMuteButton, isFullOpaque, false);
            }
            else {
                IconsUpdateHelper.updateMuteButton(this.mMuteButton, isFullOpaque, false);
            }
            ANWDebug.log(TAG, "Attendee set");
        }

        public Attendee getAttendee() {
            return this.mAttendee;
        }
    }

    @Override
    public AttendeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder called");
        FrameLayout itemLayoutView = (FrameLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vision_item_participant_row, parent, false);

        return new AttendeeViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(AttendeeViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder called");
        // New listeners are made on every bind, so each row's drag state starts fresh; they are
        // attached before the range check below.
        AttendeeRowTouchListener listener = new AttendeeRowTouchListener();
        View frontLayout = holder.itemView.findViewById(R.id.vision_participant_item_front);
        frontLayout.setOnTouchListener(listener);

        AttendeeRowClickListener clickListener = new AttendeeRowClickListener(holder);
        View backLayout = holder.itemView.findViewById(R.id.vision_participant_item_back);
        backLayout.findViewById(R.id.vision_participant_item_button_mute).setOnClickListener(clickListener);
        backLayout.findViewById(R.id.vision_participant_item_button_update).setOnClickListener(clickListener);
        backLayout.findViewById(R.id.vision_participant_item_button_remove).setOnClickListener(clickListener);

        SortedList<Attendee> values = VisionConferenceController.getInstance()
                .getConference().getAttendeesToDisplay();
        // A null list or a position past its current size leaves the row showing whatever attendee
        // it last held.
        if (values == null || position >= values.size()) {
            return;
        }
        Attendee attendee = values.get(position);

        holder.setAttendee(attendee);
    }

    private class AttendeeRowClickListener implements View.OnClickListener {
        /**
         * Blocks a second rename dialog while one is showing; the dialog's dismiss listener clears
         * it.
         */
        private boolean mRenameDialogOpened = false;
        private AttendeeViewHolder mAttendeeViewHolder;

        AttendeeRowClickListener(AttendeeViewHolder attendeeViewHolder) {
            this.mAttendeeViewHolder = attendeeViewHolder;
        }

        @Override
        public void onClick(View v) {
            try {
                // Any exception, such as the context not being a FragmentActivityBase, is caught
                // and logged, and the click then does nothing more.
                int id = v.getId();
                if (id == R.id.vision_participant_item_button_update)
                {
                    if (!this.mRenameDialogOpened) {
                        this.mRenameDialogOpened = true;
                        ((FragmentActivityBase) AttendeesAdapter.this.mContext)
                                .showRenameDialogFragment(this.mAttendeeViewHolder.getAttendee().getMainId())
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AttendeeRowClickListener.this.mRenameDialogOpened = false;
                            }
                        });
                        // Open rows slide shut once the rename dialog is shown.
                        AttendeesAdapter.this.closeAllItems();
                    }
                } else if (id == R.id.vision_participant_item_button_mute) {
                    // Sends the opposite of the current state, e.g. a muted attendee yields muteOn
                    // false, an unmute request; the button shows the requested state dimmed until
                    // the attendee's new state is bound.
                    boolean muteOn = true;
                    if (this.mAttendeeViewHolder.getAttendee().isMuted()) {
                        muteOn = false;
                    }
                    VisionServerCommandsHelper.muteToggle(this.mAttendeeViewHolder.getAttendee().getMainId(), muteOn);
                    IconsUpdateHelper.updateMuteButton((AnimateImageButton) v, false, muteOn);
                } else if (id == R.id.vision_participant_item_button_remove) {
                    // Removing only asks for confirmation through a global popup keyed by the
                    // attendee's main id.
                    VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_KICK_USER_CONFIRMATION,
                            this.mAttendeeViewHolder.getAttendee().getMainId());
                }
            } catch (Exception e) {
                ANWDebug.log(TAG, e);
            }
        }
    }

    private class AttendeeRowTouchListener implements View.OnTouchListener {
        /**
         * mDx is the offset between the finger's raw X and the front layer at touch-down, so rawX
         * + mDx keeps the layer at that offset from the finger; mClickX and mClickY are the
         * touch-down coordinates.
         */
        private float mDx, mClickX, mClickY;
        private long mStartClickTime;
        private int mPosX;
        private ActionInProgress itemActionInProgress = ActionInProgress.NONE;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                boolean consumed;
                View parent = (View)view.getParent();
                // Measured from the last touch-down; positive dX means the finger moved left,
                // toward opening.
                float dX = this.mClickX - motionEvent.getRawX();
                float dY = this.mClickY - motionEvent.getRawY();

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(parent != null) {
                            View dragButton = parent.findViewById(R.id.vision_participant_item_back);
                            // An open row starts from minus the back layer's width, e.g. width 300
                            // gives mPosX -300; a touch at raw X 500 makes mDx -800, and moving to
                            // 450 yields xPosition -350.
                            if(isItemOpen(parent)) {
                                this.mPosX = -dragButton.getWidth();
                            } else {
                                this.mPosX = 0;
                            }
                        }
                        this.mStartClickTime = Calendar.getInstance().getTimeInMillis();
                        this.mDx = this.mPosX - motionEvent.getRawX();
                        this.mClickX = motionEvent.getRawX();
                        this.mClickY = motionEvent.getRawY();
                        AttendeesAdapter.this.mItemInProgress = parent;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(AttendeesAdapter.this.mItemInProgress == null) {
                               break;

                        }
                        View parent2 = AttendeesAdapter.this.mItemInProgress.findViewById(R.id.vision_participant_item_front);
                        View dragButton2 = AttendeesAdapter.this.mItemInProgress.findViewById(R.id.vision_participant_item_back);
                        int xPosition = (int)(motionEvent.getRawX() + this.mDx);


                        // Moves of 5 px or less horizontally are ignored, and a direction is
                        // recorded only while vertical drift stays under 15 px.
                        if(Math.abs(dX) > 5) {
                                if(Math.abs(dY) < 15) {
                                    this.itemActionInProgress = (dX > 0 ? ActionInProgress.OPEN : ActionInProgress.CLOSE);
                                }


                                // only follow the finger within the allowed drag range
                                if(xPosition <= - 1*dragButton2.getWidth()*1.5 || xPosition >= 50) {
                                    break;
                                }
                                this.mPosX = xPosition;
                                parent2.setX(this.mPosX);

                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if(AttendeesAdapter.this.mItemInProgress == null) {
                            break;

                        }

                        // Starts an auto-close timer on every release; a later openItem replaces
                        // it and closeItem cancels it.
                        AttendeesAdapter.this.closeAfterTime(AttendeesAdapter.this.mItemInProgress);

                        long clickDuration = Calendar.getInstance().getTimeInMillis() - mStartClickTime;

                        // Releasing on a row other than the open one in progress returns false for
                        // the back buttons' ids; otherwise this branch leaves the rows as they
                        // are.
                        if(isItemOpen(AttendeesAdapter.this.mItemInProgress) &&
                                parent != AttendeesAdapter.this.mItemInProgress) {
                            int viewId = view.getId();
                            if(viewId == R.id.vision_participant_item_button_update
                                    || viewId == R.id.vision_participant_item_button_mute
                                    || viewId == R.id.vision_participant_item_button_remove) {
                               return false;
                            }
                        } else {
                            // For a mostly horizontal release, a tap under 200 ms and 15 px
                            // toggles the row; otherwise a net leftward move opens it and a
                            // rightward one closes it, e.g. 40 px left in 300 ms opens.
                            if(Math.abs(dY) < 15){
                                if(clickDuration < 200 && Math.abs(dX) < 15) {
                                    this.toggleItem(AttendeesAdapter.this.mItemInProgress);
                                } else if(dX>0) {
                                    openItem(AttendeesAdapter.this.mItemInProgress);
                                } else {
                                    closeItem(AttendeesAdapter.this.mItemInProgress);
                                }
                            } else {
                                // With vertical drift of 15 px or more the net movement is not
                                // used; the last direction recorded during moves decides, and NONE
                                // does nothing.
                                if(this.itemActionInProgress == ActionInProgress.OPEN) {
                                    openItem(AttendeesAdapter.this.mItemInProgress);
                                } else if(this.itemActionInProgress == ActionInProgress.CLOSE) {
                                    closeItem(AttendeesAdapter.this.mItemInProgress);
                                }
                            }
                        }

                        this.itemActionInProgress = ActionInProgress.NONE;
                        AttendeesAdapter.this.mItemInProgress = null;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if(AttendeesAdapter.this.mItemInProgress == null) {
                                break;

                        }

                        // On cancel an open gesture completes only beyond 15 percent of the back
                        // width, e.g. more than 45 px for width 300; shorter drags close the row.
                        if(this.itemActionInProgress == ActionInProgress.OPEN) {
                            View dragButton3 = AttendeesAdapter.this.mItemInProgress.findViewById(R.id.vision_participant_item_back);
                            int minPos = dragButton3.getWidth();
                            if( Math.abs(dX)/minPos > 0.15) {
                                openItem(AttendeesAdapter.this.mItemInProgress);
                            } else {
                                closeItem(AttendeesAdapter.this.mItemInProgress);
                            }
                        } else if(this.itemActionInProgress == ActionInProgress.CLOSE) {
                            closeItem(AttendeesAdapter.this.mItemInProgress);
                        }

                        this.itemActionInProgress = ActionInProgress.NONE;
                        AttendeesAdapter.this.mItemInProgress = null;
                        break;
                    default:
                        break;
                }

                // Returning true keeps later events of the gesture coming here; a button on an
                // open row returns false so its click handler can still fire.
                consumed = true;

                if(view instanceof AnimateImageButton && isItemOpen(parent)) {
                    consumed = false;
                }


                return consumed;
            } catch (Exception ex) {
                Log.d(TAG, "" + ex);
                return false;
            }
        }

        private User getUser(View v) {
            // The tag is read while holding the same lock as the opened lists.
            synchronized (mOpenedItemsToken) {
                return (User)v.getTag(R.id.participant_adapter_item_user);
            }
        }

        private void toggleItem(View v) {
            Log.d(TAG, "toggleItem called");
            synchronized (AttendeesAdapter.this.mOpenedItemsToken) {
                // Closing removes only this row from the lists; opening first closes every row so
                // only this one is recorded open.
                if (isItemOpen(v)) {
                    closeItemAnimate(v);
                    removeFromOpenedItems(v);
                } else {
                    closeAllItems();
                    openItemAnimate(v);
                    addToOpenedItems(v);
                    closeAfterTime(v);
                }
            }
        }

        /**
         * Like toggleItem when opening, this also restarts the auto-close timer.
         */
        private void openItem(View v) {
            Log.d(TAG, "openItem called");
            synchronized (AttendeesAdapter.this.mOpenedItemsToken) {
                closeAllItems();
                openItemAnimate(v);
                addToOpenedItems(v);
                closeAfterTime(v);
            }
        }

        private boolean isItemOpen(View v) {
            synchronized (AttendeesAdapter.this.mOpenedItemsToken) {
                // Identity comparison, so a recycled view bound to another attendee still counts
                // as open.
                for (View openedItem : mOpenedItems) {
                    if (openedItem == v) {
                        Log.d(TAG, "item:" + openedItem + " is opened ");
                        return true;
                    }
                }
            }
            return false;
        }

        private void openItemAnimate(View item) {
            try {
                View parent = item.findViewById(R.id.vision_participant_item_front);
                View dragButton = item.findViewById(R.id.vision_participant_item_back);
                View chevron = item.findViewById(R.id.vision_participant_item_chevron);
                int width = dragButton.getWidth();
                // Slides the front layer left by the back layer's width with a decelerating curve
                // and turns the chevron 180 degrees; errors are logged and the row is still
                // recorded open by the caller.
                parent.animate().translationX(-width).setInterpolator(new DecelerateInterpolator(2f));
                chevron.animate().rotation(180);
            } catch (Exception e) {
                ANWDebug.log(TAG, "exception " +e);
            }
        }

        private void addToOpenedItems(View item) {
            synchronized (mOpenedItemsToken) {
                User user = this.getUser(item);
                // The user is recorded only when the tag holds a User with a reference id; the row
                // itself is always recorded.
                if(user != null) {
                    String userId = user.getReferenceUserId();
                    if (userId != null) {
                        mOpenedUsers.add(user);
                        ANWDebug.log(TAG,"mOpenedItems add user " + userId);
                    }
                }
                mOpenedItems.add(item);
                ANWDebug.log(TAG,"mOpenedItems add item " + item);
            }
        }

        private void removeFromOpenedItems(View item) {
            synchronized (mOpenedItemsToken) {
                User user = this.getUser(item);
                if(user != null) {
                    String userId = user.getReferenceUserId();
                    if (userId != null) {
                        mOpenedUsers.remove(user);
                        ANWDebug.log(TAG,"mOpenedItems remove user" + userId);
                    }
                }
                mOpenedItems.remove(item);
                ANWDebug.log(TAG,"mOpenedItems remove item " + item);
            }
        }
    }

    /**
     * Animates every recorded row back, empties both lists and cancels any pending auto-close.
     */
    private void closeAllItems()
    {
        synchronized (this.mOpenedItemsToken) {
            for(View openedItem : this.mOpenedItems) {
                closeItemAnimate(openedItem);
            }

            this.mOpenedItems.clear();
            this.mOpenedUsers.clear();
            this.cancelCloseTimer();

            Log.d(TAG, "mOpenedItems cleared");
        }
    }

    /**
     * The given row is animated shut even if it was never recorded open, then every recorded row
     * is closed too.
     */
    private void closeItem(View item) {
        Log.d(TAG, "closeItem called");
        synchronized (this.mOpenedItemsToken) {
            closeItemAnimate(item);
            closeAllItems();
        }

    }

    private void closeItemAnimate(View item) {
        View parent = item.findViewById(R.id.vision_participant_item_front);
        View chevron = item.findViewById(R.id.vision_participant_item_chevron);
        // Translation 0 puts the front layer back over the buttons, and rotation 0 restores the
        // chevron.
        parent.animate().translationX(0);
        int normalRotation = 0;
        chevron.animate().rotation(normalRotation);
    }

    /**
     * Cancels any earlier timer first, so only one row awaits auto-close at a time.
     */
    private void closeAfterTime(final View itemView) {
        this.cancelCloseTimer();

        final Timer timer = new Timer("CloseItem");
        mCloseTask = new TimerTask() {
            @Override
            public void run() {
                // The timer's thread ends once its one task has run.
                timer.cancel();
                // Timer tasks run on the timer's own thread, so closing is posted to the row view
                // to run on the UI thread.
                itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        closeItem(itemView);
                        // closeItem has already cancelled this timer through closeAllItems, so
                        // only the reference is cleared here.
                        mCloseTimer = null;
                    }
                });
            }
        };
        this.mCloseTimer = timer;

        long delaySeconds = 5000;

        // The row closes 5000 ms after scheduling unless a newer open, close or release replaces
        // the timer.
        mCloseTimer.schedule(mCloseTask, delaySeconds);
    }

    private void cancelCloseTimer() {
        // Cancels both timer and task so a task already taken off the queue will not run again;
        // mCloseTask itself stays referenced.
        if (mCloseTimer != null) {
            mCloseTimer.cancel();
            mCloseTask.cancel();
        }
    }

    @Override
    public int getItemCount()
    {
        // Read from the controller on every call, so the count always reflects the current display
        // list.
        return VisionConferenceController.getInstance().getConference().getAttendeesToDisplayCount();
    }

    public void dispose()
    {
    }
}
