/*
 * Shows conference participants as swipeable rows, sorted by role then name, with the local user
 * removed from the list. Each row has a front layer with the participant's status icon, name, role
 * and connection mode. Behind it is a back layer with rename, mute and remove buttons, which
 * moderators reveal by sliding the front layer left or by tapping it. onTouch follows one gesture
 * at a time through mItemInProgress and decides whether to open or close. openItem, closeItem and
 * toggleItem keep mOpenedItems and mOpenedUsers in step, and opening a row arms a five-second
 * timer that closes it again. Because rows are recycled, getView matches each view's open state to
 * its user's reference id, and button clicks reach onClick only after onTouch lets them through.
 */
package com.sydabex.vision.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.content.res.AppCompatResources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.sydabex.common.adapters.HashMapAdapter;
import com.sydabex.common.components.fonts.TextViewWithCustomFont;
import com.sydabex.common.tools.ListenerHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentActivityBase;
import com.sydabex.vision.components.AnimateImageButton;
import com.sydabex.vision.components.ImageViewExtended;
import com.sydabex.vision.controllers.VisionAppShareController;
import com.sydabex.vision.controllers.VisionConferenceController;
import com.sydabex.vision.controllers.VisionPopupController;
import com.sydabex.vision.controllers.VisionServerCommandsHelper;
import com.sydabex.vision.models.User;
import com.sydabex.vision.models.VisionUser;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.eventListeners.IPopupListener;
import com.sydabex.vision.tools.IconsUpdateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The adapter is its own touch and click listener for each row's buttons, and a popup listener so
 * that a confirmed kick closes the open row.
 */
public class ParticipantsAdapter extends HashMapAdapter<VisionUser> implements IPopupListener, View.OnTouchListener, View.OnClickListener
{
    private static final String TAG = "ParticipantsAdapter";

    /**
     * Compares the role followed directly by the name, ignoring case; a role "A" with name "bob"
     * compares as "Abob", so users of one role group together, ordered by name within it.
     */
    static Comparator<Map.Entry<String, VisionUser>> mValueComparator = (arg0, arg1) -> (arg0.getValue().getUserRole() + arg0.getValue().getUserName()).compareToIgnoreCase(arg1.getValue().getUserRole() + arg1.getValue().getUserName());


    public ParticipantsAdapter(
            Context context,
            HashMap<String, VisionUser> items)
    {
        super(
                context, R.layout.vision_item_participant,
                items, mValueComparator
        );

        // Registers for service events; dispose is the matching call that unregisters.
        MainServiceController.getInstance().addServiceListener(this);
        // applyFilter runs here and after every refresh, so the local user is removed again from
        // whatever list super.refresh leaves.
        applyFilter();
    }

    public void dispose()
    {
        MainServiceController.getInstance().removeServiceListener(this);
    }

    @Override
    public synchronized void refresh(HashMap<String, VisionUser> items)
    {
        super.refresh(items);
        applyFilter();
        notifyDataSetChanged();
    }

    /**
     * Removes only the first entry whose key isMe accepts, once the search loop has ended; a list
     * without the local user is left unchanged.
     */
    private void applyFilter()
    {
        Map.Entry<String, VisionUser> removeAtTheEnd = null;
        Iterator<Map.Entry<String, VisionUser>> iterator = mSortedDataList.iterator();
        while( iterator.hasNext() )
        {
            Map.Entry<String, VisionUser> item = iterator.next();
            if( VisionConferenceController.getInstance().isMe(item.getKey()) )
            {
                removeAtTheEnd = item;
                break;
            }
        }

        if( removeAtTheEnd != null )
        {
            mSortedDataList.remove(removeAtTheEnd);
        }
    }

    // UI Items
    @Override
    protected View getView(
            int position,
            View convertView,
            ViewGroup parent,
            String key,
            VisionUser item,
            boolean showUpdateButtons)
    {
        try
        {
            // Holding the lock of the open-state lists keeps the open and close reconciliation
            // below from interleaving with the touch handlers and the close timer.
            synchronized (mOpenedItemsToken)
            {
                View clickableArea = convertView.findViewById(R.id.vision_participant_item);
                View arrowView = convertView.findViewById(R.id.vision_participant_item_chevron);

                // Listeners are attached only for a moderator when showUpdateButtons is true;
                // other rows get none from this call, so they cannot be swiped or tapped open
                // through it.
                if (VisionConferenceController.getInstance().getMyWebUser() == null
                        || !VisionConferenceController.getInstance().getMyWebUser().isModerator())
                {
                    // only moderators can perform actions
                    arrowView.setVisibility(View.GONE);
                }
                else if (showUpdateButtons)
                {
                    ListenerHelper.setOnTouchListener(this, convertView, R.id.vision_participant_item_button_update);
                    ListenerHelper.setOnTouchListener(this, convertView, R.id.vision_participant_item_button_mute);
                    ListenerHelper.setOnTouchListener(this, convertView, R.id.vision_participant_item_button_remove);

                    ListenerHelper.setOnClickListener(this, convertView, R.id.vision_participant_item_button_update);
                    ListenerHelper.setOnClickListener(this, convertView, R.id.vision_participant_item_button_mute);
                    ListenerHelper.setOnClickListener(this, convertView, R.id.vision_participant_item_button_remove);

                    // The whole row also gets the touch listener so a swipe anywhere on it reaches
                    // onTouch, which climbs from the touched view up to this row.
                    ListenerHelper.setOnTouchListener(this, convertView, R.id.vision_participant_item);
                }

                // getUser and onClick later recover the participant from a touched row through
                // these tags.
                clickableArea.setTag(R.id.participant_adapter_item_key, key);
                clickableArea.setTag(R.id.participant_adapter_item_user, item);

                ANWDebug.log(TAG, "TAG USER" + position + " : " + item.getUserID() + " " + item.getUserName());
                ImageViewExtended icon = (ImageViewExtended) convertView.findViewById(R.id.vision_participant_item_icon);
                AnimateImageButton muteDefaultImageButton = (AnimateImageButton) convertView.findViewById(R.id.vision_participant_item_button_mute);
                TextView name = (TextView) convertView.findViewById(R.id.vision_participant_item_name);
                TextView detail = (TextView) convertView.findViewById(R.id.vision_participant_item_detail);
                // mute is false while a mute toggle sent from onClick is still flagged as waiting,
                // and it is passed with the muted state to updateMuteButton.
                boolean mute = !item.isWaitingForMuteState();
                // The icon has three states, checked in this order: muted, silent, talking. A
                // muted user shows as muted even while talking.
                if (item.isMuted())
                {
                    icon.setImageResource(R.drawable.vision_mobile_2_line_muted_red);

                    IconsUpdateHelper.updateMuteButton(
                            muteDefaultImageButton,
                            mute, true);
                }
                else if (!item.isTalking())
                {
                    icon.setImageResource(R.drawable.vision_mobile_14_talk_indicator1);

                    IconsUpdateHelper.updateMuteButton(
                            muteDefaultImageButton,
                            mute, false);
                }
                else //user is talking
                {
                    // The animation is built only once. A row already animating is left running
                    // rather than restarted on every refresh.
                    if (!(icon.getDrawable() instanceof AnimationDrawable))
                    {
                        // Four frames of 200 ms each loop without end, one full cycle every 800
                        // ms.
                        AnimationDrawable talkIndicatorAnimation = new AnimationDrawable();
                        talkIndicatorAnimation.setOneShot(false);
                        Drawable one = AppCompatResources.getDrawable(mContext, R.drawable.vision_mobile_14_talk_indicator1);
                        Drawable two = AppCompatResources.getDrawable(mContext, R.drawable.vision_mobile_15_talk_indicator2);
                        Drawable three = AppCompatResources.getDrawable(mContext, R.drawable.vision_mobile_16_talk_indicator3);
                        Drawable four = AppCompatResources.getDrawable(mContext, R.drawable.vision_mobile_17_talk_indicator4);

                        talkIndicatorAnimation.addFrame(one, 200);
                        talkIndicatorAnimation.addFrame(two, 200);
                        talkIndicatorAnimation.addFrame(three, 200);
                        talkIndicatorAnimation.addFrame(four, 200);
                        icon.setImageDrawable(talkIndicatorAnimation);
                        talkIndicatorAnimation.start();
                    }

                    IconsUpdateHelper.updateMuteButton(
                            muteDefaultImageButton,
                            mute, false);
                }

                // show user name
                VisionUser webUser = VisionConferenceController.getInstance().getConference().getWebUserWithId(item.getUserID());
                // The conference's web user record is preferred for the name; the row's own item
                // is used when no web user has this id.
                webUser = (webUser != null) ? webUser : item;
                name.setText(webUser.getUserName());

                // A matching video user adds role and connection mode to the detail line; without
                // one the row is labelled audio only.
                VisionUser adminUser = VisionConferenceController.getInstance().getUserById(webUser.getVideoUserID());

                if (adminUser != null)
                {
                    String otherInfo = User.getUserRoleString(mContext, webUser.getUserRole()) + " - " + adminUser.getTranslatedPexipConnectionMode();
                    detail.setText(otherInfo);
                }
                else
                {
                    detail.setText(mContext.getString(R.string.common_audio_only));
                }
                // end show user name

                // item state
                if (isItemOpen(clickableArea))
                {
                    // A recycled view may have been open for another participant. The view stays
                    // open only if its new user is also open; otherwise it slides closed and
                    // leaves mOpenedItems.
                    if (isUserOpen(item))
                    {
                        openItemAnimate(clickableArea);
                    }
                    else
                    {
                        closeItemAnimate(clickableArea);
                        mOpenedItems.remove(clickableArea);
                    }
                }
                else
                {
                    if (isUserOpen(item))
                    {
                        // A closed view whose user is open goes through openItem, which also
                        // closes every other row and restarts the five-second timer.
                        openItem(clickableArea);
                    }
                    else
                    {
                        closeItemAnimate(clickableArea);
                    }
                }
                // end item state

                TextViewWithCustomFont sharingIndicatorView = (TextViewWithCustomFont) convertView.findViewById(R.id.vision_participant_item_icon_sharing);

                // The sharing marker shows only while app sharing runs and this web user is the
                // presenter.
                if (VisionAppShareController.getInstance().isRunning()
                        && webUser.getUserID().equals(VisionAppShareController.getInstance().getPresenterId()))
                {
                    sharingIndicatorView.setVisibility(View.VISIBLE);
                }
                else
                {
                    sharingIndicatorView.setVisibility(View.GONE);
                }

            }
        }
        catch (Exception ex)
        {
            // Failures are logged and rethrown unchecked, so a broken row stops the list instead
            // of staying half drawn.
            ANWDebug.log(TAG, ex);
            throw new RuntimeException(ex);
        }
        return convertView;
    }

    /**
     * Blocks a second rename dialog: set when the dialog is shown, cleared only by that dialog's
     * dismiss listener.
     */
    private boolean mRenameDialogOpened = false;

    @Override
    public void onClick(View v)
    {
        try
        {
            // mItemInProgress is the row from the last ACTION_DOWN. onTouch leaves it set when it
            // lets a button on an open row handle the release, so that button's click finds its
            // user here. A click with no touched row is ignored.
            if(mItemInProgress == null)
            {
                return;
            }
            VisionUser user = getUser(mItemInProgress);
            int id = v.getId();
            if (id == R.id.vision_participant_item_button_update)
            {
                if(mRenameDialogOpened == false)
                {
                    mRenameDialogOpened = true;
                    FragmentActivityBase fb = (FragmentActivityBase)mContext;
                    fb.showRenameDialogFragment(user.getUserID()).setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface)
                        {
                            mRenameDialogOpened = false;
                        }
                    });
                    closeAllItems();
                }
            }
            else if (id == R.id.vision_participant_item_button_mute)
            {
                // mute is the requested new state, the opposite of the current one. The user is
                // flagged as waiting, so getView passes mute as false while the flag stays set.
                boolean mute = !user.isMuted();
                user.setWaitingForMuteState(true);
                VisionServerCommandsHelper.muteToggle(user.getUserID(), mute);
                AnimateImageButton muteBtn = (AnimateImageButton) v;
                IconsUpdateHelper.updateMuteButton(muteBtn, false, mute);
            }
            else if (id == R.id.vision_participant_item_button_remove)
            {
                // kick confirmation popup appears
                VisionPopupController.getInstance().displayGlobalPopup(VisionPopupController.MessageType.MESSAGETYPE_KICK_USER_CONFIRMATION, user.getUserID());
            }
        }
        catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
    }

    /**
     * Direction chosen during a swipe: OPEN for a leftward drag, CLOSE for a rightward one, NONE
     * between gestures.
     */
    enum ActionInProgress
    {
        NONE,
        OPEN,
        CLOSE;
    }

    /**
     * mDx turns the raw finger x into the front layer's x. mPosX is that x: 0 when closed, minus
     * the back layer's width when open.
     */
    private float mDx;
    private float mPosY;
    private int mPosX;

    /**
     * Raw screen coordinates of the last ACTION_DOWN, from which each later event measures its
     * travel.
     */
    private float mClickX;
    private float mClickY;
    /**
     * Row touched by the current gesture, or null between gestures.
     */
    private View mItemInProgress;
    private ActionInProgress itemActionInProgress = ActionInProgress.NONE;

    /**
     * Open state is kept twice. By view, for the touch logic, and by user, so getView can reopen a
     * row after recycling; both lists are guarded by mOpenedItemsToken.
     */
    private List<VisionUser> mOpenedUsers = new ArrayList<VisionUser>();
    private List<View> mOpenedItems = new ArrayList<View>();
    private String mOpenedItemsToken = "mOpenedItemsToken";

    /**
     * At most one auto-close is pending; scheduling a new one cancels the previous one.
     */
    private TimerTask mCloseTask = null;
    private Timer mCloseTimer = null;
    /**
     * Time of ACTION_DOWN, used to tell a tap (under 200 ms) from a drag.
     */
    private long mStartClickTime;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        try
        {
            // Null when the touched view is not inside a participant row; ACTION_DOWN then sets
            // mItemInProgress to null, so the later events of that gesture are ignored.
            View itemView = getItemView(view);

            // xFrom is positive when the finger has moved left of where it went down, yFrom when
            // it has moved up.
            float xFrom = mClickX - motionEvent.getRawX();
            float yFrom = mClickY - motionEvent.getRawY();

            switch (motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    if(itemView != null)
                    {
                        View backItem = itemView.findViewById(R.id.vision_participant_item_back);
                    /* save initial position */
                        if (isItemOpen(itemView))
                        {
                            // An open row starts from minus the back layer's width, so a drag
                            // continues from where the front layer already sits.
                            mPosX = - backItem.getWidth();
                        }
                        else
                        {
                            mPosX = 0;
                        }
                    }

                    mStartClickTime = Calendar.getInstance().getTimeInMillis();

                    // Example: a closed row touched at raw x 500 gives mDx -500; a move to 420
                    // then gives x -80, the front layer's new position.
                    mDx = mPosX - motionEvent.getRawX();
                    mPosY = mPosY - motionEvent.getRawY();
                    mClickX = motionEvent.getRawX();
                    mClickY = motionEvent.getRawY();

                    mItemInProgress = itemView;
                }
                break;
                case MotionEvent.ACTION_MOVE:
                {
                    if(mItemInProgress == null)
                    {
                        break;
                    }

                    View frontItem = mItemInProgress.findViewById(R.id.vision_participant_item_front);
                    View backItem = mItemInProgress.findViewById(R.id.vision_participant_item_back);

                    int x = (int) (motionEvent.getRawX() + mDx);

                /* the view slides with the finger along the x axis*/
                    if (Math.abs(xFrom) > 5)
                    {
                        if (Math.abs(yFrom) < 15)
                        {
                        /* choose if user intends to open or close */
                            if(xFrom > 0)
                            {
                                itemActionInProgress = ActionInProgress.OPEN;
                            }
                            else
                            {
                                itemActionInProgress = ActionInProgress.CLOSE;
                            }
                        }

                        // The front layer follows the finger only within bounds: leftward up to
                        // 1.5 times the back layer's width, rightward below 50 px. With a 200 px
                        // back layer, x must lie strictly between -300 and 50.
                        if (((x) > (-backItem.getWidth() * 1.5)) && x < 50)
                        {
                            mPosX = x;
                            frontItem.setX(x);
                        }
                    }

                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                {
                    if(mItemInProgress == null)
                    {
                        break;
                    }
                    // On cancel, an OPEN drag opens the row only if it covered more than 15% of
                    // the back layer's width, e.g. over 30 px for 200 px. A shorter drag or a
                    // CLOSE drag closes it.
                    if(itemActionInProgress == ActionInProgress.OPEN)
                    {
                        View backItem = mItemInProgress.findViewById(R.id.vision_participant_item_back);
                        if (Math.abs(xFrom) / backItem.getWidth() > 0.15)
                        {
                            openItem(mItemInProgress);
                        }
                        else
                        {
                            closeItem(mItemInProgress);
                        }
                    }
                    else if(itemActionInProgress == ActionInProgress.CLOSE)
                    {
                        closeItem(mItemInProgress);
                    }

                    itemActionInProgress = ActionInProgress.NONE;
                    mItemInProgress = null;
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    if(mItemInProgress == null)
                    {
                        break;
                    }

                    // Arms the five-second auto-close on every release; openItem below re-arms it
                    // and closeItem cancels it.
                    closeAfterTime(mItemInProgress);

                    long t = Calendar.getInstance().getTimeInMillis() - mStartClickTime;
                    // On an open row, a release on one of its three buttons returns false with
                    // mItemInProgress still set, so the button's own click runs and onClick can
                    // find the row.
                    if(isItemOpen(mItemInProgress) && view != mItemInProgress)
                    {
                        int id = view.getId();
                        if (id == R.id.vision_participant_item_button_update
                                || id == R.id.vision_participant_item_button_mute
                                || id == R.id.vision_participant_item_button_remove)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        // A mostly horizontal release under 200 ms with under 15 px of travel
                        // counts as a tap and toggles the row. Otherwise a leftward drag opens it
                        // and a rightward one closes it.
                        if (Math.abs(yFrom) < 15)
                        {
                            if(t < 200 && Math.abs(xFrom) < 15)
                            {
                                toggleItem(mItemInProgress);
                            }
                            else if(xFrom > 0)
                            {
                                openItem(mItemInProgress);
                            }
                            else
                            {
                                closeItem(mItemInProgress);
                            }
                        }
                        else
                        {
                            // A release after vertical travel of 15 px or more uses the direction
                            // chosen earlier in the drag.
                            if (itemActionInProgress == ActionInProgress.OPEN)
                            {
                                openItem(mItemInProgress);
                            }
                            else if (itemActionInProgress == ActionInProgress.CLOSE)
                            {
                                closeItem(mItemInProgress);
                            }
                        }
                    }

                    itemActionInProgress = ActionInProgress.NONE;
                    mItemInProgress = null;
                    break;
                }
            }
            // Buttons on an open row are left unconsumed so they can be clicked; every other touch
            // is consumed.
            if(view instanceof AnimateImageButton && isItemOpen(itemView))
            {
                return false;
            }
            else
            {
                return true;//consume all others
            }
        }
        catch (Exception ex)
        {
            ANWDebug.log(TAG, ex);
        }
        return false;
    }

    /**
     * Climbs from the touched view through its parents to the participant row; returns null when
     * no ancestor has that id.
     */
    private View getItemView(View view)
    {
        View itemView = view;
        while(itemView != null)
        {
            if(itemView.getId() == R.id.vision_participant_item)
            {
                break;
            }
            itemView = (View)itemView.getParent();
        }
        return itemView;
    }

    private VisionUser getUser(View itemView)
    {

        synchronized (mOpenedItemsToken)
        {
            return (VisionUser) itemView.getTag(R.id.participant_adapter_item_user);
        }
    }

    /**
     * Closing by toggle only animates and unlists this row. Opening first closes every other row,
     * so at most one row is listed as open.
     */
    private void toggleItem(View itemView)
    {
        synchronized (mOpenedItemsToken)
        {
            if(isItemOpen(itemView))
            {
                closeItemAnimate(itemView);
                removeFromOpenedItems(itemView);
            }
            else
            {
                closeAllItems();
                openItemAnimate(itemView);
                addToOpenedItems(itemView);
                closeAfterTime(itemView);
            }
        }
    }

    /**
     * Also arms the auto-close timer.
     */
    private void openItem(View itemView)
    {
        synchronized (mOpenedItemsToken)
        {
            closeAllItems();
            openItemAnimate(itemView);
            addToOpenedItems(itemView);
            closeAfterTime(itemView);
        }
    }

    /**
     * The given view is animated closed explicitly because it may not be in mOpenedItems, e.g. a
     * row dragged partway but never opened; closeAllItems then empties both lists and cancels the
     * timer.
     */
    private void closeItem(View view)
    {
        synchronized (mOpenedItemsToken)
        {
            closeItemAnimate(view);

            closeAllItems();
        }
    }

    /**
     * Matches by view identity, so a recycled view reports the state of whichever row it last
     * showed.
     */
    private boolean isItemOpen(View itemView)
    {
        boolean isOpen = false;

        synchronized (mOpenedItemsToken)
        {
            Iterator<View> i = mOpenedItems.iterator();
            while (i.hasNext())
            {
                View v = i.next();
                if(v == itemView)
                {
                    isOpen = true;
                    ANWDebug.log(TAG, "item:" + v + " is opened ");
                    break;
                }
            }
        }

        return isOpen;
    }

    /**
     * Matches by reference user id rather than by object; open users without one are skipped, and
     * a null itemRef never matches.
     */
    private boolean isUserOpen(VisionUser itemUser)
    {
        boolean isOpen = false;

        synchronized (mOpenedItemsToken)
        {
            String itemRef = itemUser.getReferenceUserId();

            Iterator<VisionUser> i = mOpenedUsers.iterator();
            while (i.hasNext())
            {
                VisionUser v = i.next();
                String ref = v.getReferenceUserId();
                if(ref == null)
                {
                    continue;
                }
                if(ref.equals(itemRef))
                {
                    ANWDebug.log(TAG, "User:" + v.getUserID() + "(ref:" + ref + ") is opened *** " + "RefUser:" + itemUser.getUserID() + "(ref:" +  itemRef + ") *** ");
                    isOpen = true;
                    break;
                }
            }
        }

        return isOpen;
    }



    /**
     * Slides the front layer left by exactly the back layer's width, easing out with factor 2, and
     * turns the chevron to 180 degrees.
     */
    private void openItemAnimate(View view)
    {
        View frontItem = view.findViewById(R.id.vision_participant_item_front);
        View backItem = view.findViewById(R.id.vision_participant_item_back);
        View chevron = view.findViewById(R.id.vision_participant_item_chevron);

        int w = backItem.getWidth();
        frontItem.animate().translationX(-w).setInterpolator(new DecelerateInterpolator(2));
        chevron.animate().rotation(180);
    }

    /**
     * A user is recorded only when it has a reference id, since isUserOpen could never match it
     * otherwise; the view is recorded either way.
     */
    private void addToOpenedItems(View itemView)
    {
        synchronized (mOpenedItemsToken)
        {
            VisionUser u = getUser(itemView);
            if (u != null)
            {
                String ref = u.getReferenceUserId();
                if(ref != null)
                {
                    mOpenedUsers.add(u);
                    ANWDebug.log(TAG, "mOpenedItems add user " + ref);
                }
            }
            mOpenedItems.add(itemView);
            ANWDebug.log(TAG, "mOpenedItems add item " + itemView);
        }
    }

    /**
     * The user and the view are removed separately, so a row whose user has no reference id is
     * still unlisted.
     */
    private void removeFromOpenedItems(View itemView)
    {
        synchronized (mOpenedItemsToken)
        {
            VisionUser u = getUser(itemView);
            if (u != null)
            {
                String ref = u.getReferenceUserId();
                if(ref != null)
                {
                    mOpenedUsers.remove(u);
                    ANWDebug.log(TAG, "mOpenedItems remove user" + ref);
                }
            }
            mOpenedItems.remove(itemView);
            ANWDebug.log(TAG, "mOpenedItems remove item " + itemView);
        }
    }

    /**
     * Returns the front layer to offset 0 and the chevron to 0 degrees; no interpolator is set
     * here.
     */
    private void closeItemAnimate(View item)
    {
        View frontItem = item.findViewById(R.id.vision_participant_item_front);
        View chevron = item.findViewById(R.id.vision_participant_item_chevron);
        frontItem.animate().translationX(0);
        chevron.animate().rotation(0);
    }

    /**
     * Animates each listed row closed, then empties both lists and cancels any pending auto-close.
     */
    private void closeAllItems()
    {
        synchronized (mOpenedItemsToken)
        {
            Iterator<View> i = mOpenedItems.iterator();
            while (i.hasNext())
            {
                View v = i.next();
                closeItemAnimate(v);
            }

            mOpenedItems.clear();
            mOpenedUsers.clear();

            cancelCloseTimer();
            ANWDebug.log(TAG, "mOpenedItems cleared");
        }
    }

    /**
     * Each call replaces any pending close with a new timer thread that fires once after 5000 ms.
     * The task runs off the UI thread, so it posts closeItem to the row's view, and closeItem then
     * closes every open row.
     */
    private void closeAfterTime(final View itemView)
    {
        cancelCloseTimer();

        final Timer timer = new Timer("CloseItem");
        mCloseTask = new TimerTask() {
            @Override
            public void run() {
                // The timer's thread ends once its one task has run.
                timer.cancel();
                // display UI stuff on UI MainThread
                itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        // UI Stuff
                        closeItem(itemView);
                        mCloseTimer = null;
                    }
                });
            }
        };

        mCloseTimer = timer;
        long delay = 5000;
        mCloseTimer.schedule(mCloseTask, delay);
    }

    /**
     * mCloseTask is assigned before mCloseTimer in closeAfterTime, so it is set whenever
     * mCloseTimer is; mCloseTimer itself is not cleared here.
     */
    private void cancelCloseTimer()
    {
        if(mCloseTimer != null)
        {
            mCloseTimer.cancel();
            mCloseTask.cancel();
        }
    }

    // MainService event listeners
    @Override
    public void onPopupDisplayGlobalMessagePreCall(
            MainService mainService,
            Bundle args)
    {
    }

    /**
     * This callback and the other empty popup callbacks need no action; only the pre-call popup
     * callback below reacts.
     */
    @Override
    public void onPopupDisplayGlobalMessage(
            Bundle args)
    {
    }

    @Override
    public void onPopupCloseGlobalMessagePreCall(
            MainService mainService,
            Bundle args)
    {
    }

    @Override
    public void onPopupCloseGlobalMessage(
            Bundle args)
    {
    }

    @Override
    public void onPopupCallbackGlobalPopupPreCall(
            MainService mainService,
            Bundle args)
    {
        // The bundle carries the popup's message type and the pressed button id as Integers.
        int messageTypeValue = (Integer) args.get("messageType");
        int buttonPressed = (Integer) args.get("buttonId");

        // Only the OK button of the kick confirmation closes the open row; other popups and
        // buttons are ignored.
        if (VisionPopupController.MessageType.getMessageTypeFromValue(messageTypeValue)
                == VisionPopupController.MessageType.MESSAGETYPE_KICK_USER_CONFIRMATION
                && buttonPressed == R.id.messageOkButton)
        {
            synchronized (mOpenedItemsToken)
            {
                closeAllItems();
            }
        }
    }

    @Override
    public void onPopupCallbackGlobalPopup(
            Bundle args)
    {
    }
}
