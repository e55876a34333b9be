/*
 * Shows one chat conversation in a reverse-stacked RecyclerView, sends typed text through
 * VisionChatController and refreshes the list when the controller reports new, batch-loaded or
 * cleared messages. The conversation lives in a static field that must be set through
 * setConversation before the view is built, because onCreateView and bindList read it directly.
 * onResume registers this fragment as the controller listener under the conversation identifier
 * and attaches the scroll listener, and onStop unregisters it. A long press selects a message and
 * slides up a footer with copy and share actions; deselecting slides it down and drops the
 * selection once the animation ends. Pulling to refresh at the top asks the server for older
 * history, which comes back through onNewMessagesArrived.
 */
package com.sydabex.vision.activities.fragments.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.sydabex.common.components.fonts.TextViewWithCustomFont;
import com.sydabex.common.service.MainService;
import com.sydabex.common.tools.CompatUtils;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentBase;
import com.sydabex.vision.components.button.ButtonBadge;
import com.sydabex.vision.controllers.MainActivityController;
import com.sydabex.vision.controllers.VisionChatController;
import com.sydabex.vision.controllers.VisionServerCommandsController;
import com.sydabex.vision.main.MainActivity;
import com.sydabex.vision.models.chat.VisionChatMessage;
import com.sydabex.vision.models.chat.VisionConversation;

import java.util.Collections;
import java.util.Date;

public  class ChatFragment extends FragmentBase implements VisionChatController.VisionChatControllerListener, View.OnClickListener,
        MessageAdapter.MessageListener, Animation.AnimationListener, View.OnTouchListener, SwipeRefreshLayout.OnRefreshListener,
        MainActivity.KeyboardListener {
    private static final String TAG = "ChatFragment";
    private static final String LIST_STATE_KEY = "LIST_STATE_KEY";

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    /**
     * Static, so every instance shows the conversation most recently passed to setConversation,
     * and mAutoScrollEnable keeps its value when the fragment is recreated. mAutoScrollEnable is
     * true while list position 0, the bottom of the reversed list, is fully visible.
     */
    static VisionConversation mVisionConversation;
    static boolean mAutoScrollEnable = true;
    private EditText mMessageToSendTb;
    private AppCompatImageButton mSendButton, mCopyButton, mShareButton, mCloseButton;
    private MessageAdapter mListMessagesAdapter;
    private RecyclerView mListMessagesRecyclerView;
    WrapContentLinearLayoutManager mRecyclerListMessagesLayoutManager;
    /**
     * Scroll position of the layout manager, saved with the instance state and reapplied in
     * onResume when the user was not at the bottom.
     */
    private Parcelable mListState;
    SwipeRefreshLayout mSwipeRefreshLayout;

    public void setConversation(final VisionConversation conversation) {
        mVisionConversation = conversation;
        // Sorts the message list in place in the order defined by VisionChatMessage. The adapter
        // wraps this same list, and the rest of the fragment treats index 0 as the bottom row and
        // the last index as the top row.
        if (mVisionConversation != null) Collections.sort(mVisionConversation.getListMessage());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the layout manager created in bindList, so this only works after onCreateView has
        // run.
        mListState = mRecyclerListMessagesLayoutManager.onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, mListState);
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
            mRecyclerListMessagesLayoutManager.onRestoreInstanceState(mListState);
        }
    }

    private Animation mSlideUp, mSlideDown;

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.vision_chat_window, container, false);
        bindList(layout);
        bindSwipeRefresh(layout);
        mSlideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        mSlideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        // Only the slide-down animation reports back, so onAnimationEnd can hide the footer once
        // it has slid out.
        mSlideDown.setAnimationListener(this);

        bindButtonScrollDown(layout);

        final TextViewWithCustomFont name = (TextViewWithCustomFont) layout.findViewById(R.id.vision_chat_window__textview_name);
        mCloseButton = (AppCompatImageButton) layout.findViewById(R.id.vision_chat_window__button_close);

        name.setText(mVisionConversation.getName());

        mSendButton = (AppCompatImageButton) layout.findViewById(R.id.vision_chat_window__button_send);
        mMessageToSendTb = (EditText) layout.findViewById(R.id.vision_chat_window__edittext_send_message);

        mMessageToSendTb.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mMessageToSendTb.setImeOptions(EditorInfo.IME_ACTION_SEND);
        final ChatFragment fragment = this;
        // Sends on the IME send action. Soft keyboards send no key event, and a key-event pair
        // sends only on ACTION_UP, so one press sends one message. Returning true consumes every
        // editor action, not just send.
        mMessageToSendTb.setOnEditorActionListener((v, actionId, event) -> {
            if (event == null && actionId == EditorInfo.IME_ACTION_SEND) {
                fragment.sendMessage();
            } else {
                if (event != null && event.getAction() == KeyEvent.ACTION_UP && actionId == EditorInfo.IME_ACTION_SEND) {
                    fragment.sendMessage();
                }
            }
            return true;
        });

        // Bind actions
        view_footerActions = layout.findViewById(R.id.vision_chat_window__footer_action);
        mCopyButton = (AppCompatImageButton) layout.findViewById(R.id.vision_chat_window__copy);
        mShareButton = (AppCompatImageButton) layout.findViewById(R.id.vision_chat_window__share);

        mSendButton.setOnClickListener(this);
        mCopyButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);

        // The same detector is handed to the adapter and also fed every list touch through
        // onTouch, so swipes and long presses reach GestureListener.
        mGestureDetector = new ChatGestureDetector(getContext(), new GestureListener());
        mListMessagesAdapter.setGestureDetector(mGestureDetector);
        mListMessagesRecyclerView.setOnTouchListener(this);

        // Opening the chat while already at the bottom counts the conversation as read.
        if (mAutoScrollEnable)
            VisionChatController.getInstance(getContext()).clearConversationBadge(mVisionConversation);

        // Built here but attached in onResume, where any earlier copy is removed first.
        mScrollListener = new HideShowScrollListener(mRecyclerListMessagesLayoutManager) {
            @Override
            public void onScrollDown() {

            }

            @Override
            public void onScrollUp() {
                fragment.closeKeyboard();
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Auto-scroll turns on only when the newest row, position 0, is fully visible.
                mAutoScrollEnable = fragment.mRecyclerListMessagesLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
                // After 300 ms, re-reads the auto-scroll flag and either hides the scroll-down
                // button and clears the unread count, or shows the button when the user has
                // scrolled away from a non-empty conversation.
                new Handler().postDelayed(() -> {
                    if (mAutoScrollEnable && fragment.mFabScrollDown.getVisibility() == View.VISIBLE) {
                        fragment.mFabScrollDown.setVisibility(View.GONE);
                        mVisionConversation.clearUnread();
                        fragment.mFabScrollDown.onclearBadge();
                    } else if (!mAutoScrollEnable && (fragment.mFabScrollDown.getVisibility() == View.GONE) && mVisionConversation.countMessage() > 0) {
                        fragment.mFabScrollDown.setVisibility(View.VISIBLE);
                    }
                }, 300);
                // Pull-to-refresh is enabled only when the top row is fully visible. With 30
                // messages this happens when position 29 is fully shown, so history is only
                // fetched at the top.
                if (fragment.mRecyclerListMessagesLayoutManager.findLastCompletelyVisibleItemPosition() == mVisionConversation.countMessage() - 1)
                    fragment.mSwipeRefreshLayout.setEnabled(true);
                else
                    fragment.mSwipeRefreshLayout.setEnabled(false);
            }

            @Override
            public void onScrollToFirstItem() {
            }
        };
        return layout;
    }

    private void bindSwipeRefresh(View layout) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    private void bindList(View layout) {
        mListMessagesRecyclerView = (RecyclerView) layout.findViewById(R.id.vision_chat_window__recycler_list_message);
        mRecyclerListMessagesLayoutManager = new WrapContentLinearLayoutManager(getContext());
        // Reverse layout draws index 0 at the bottom, and stacking from the end anchors a short
        // list to the bottom edge like a chat.
        mRecyclerListMessagesLayoutManager.setStackFromEnd(true);
        mRecyclerListMessagesLayoutManager.setReverseLayout(true);
        mListMessagesRecyclerView.setLayoutManager(mRecyclerListMessagesLayoutManager);
        // The adapter is given the conversation's own list, so notifyDataSetChanged picks up
        // whatever the controller adds to or removes from it.
        mListMessagesAdapter = new MessageAdapter(getContext(), mVisionConversation.getListMessage());
        mListMessagesAdapter.setMessageListener(this);
        mListMessagesRecyclerView.setAdapter(mListMessagesAdapter);
        mListMessagesRecyclerView.setHasFixedSize(false);
    }

    ButtonBadge mFabScrollDown;

    private void bindButtonScrollDown(View layout) {
        mFabScrollDown = (ButtonBadge) layout.findViewById(R.id.vision_chat_window__fab_scroll_down);
        // getColor with a theme argument exists only from API 23; older versions fall back to the
        // deprecated overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mFabScrollDown.setBadgeTextColor(getResources().getColor(R.color.primaryColor, null));
        } else {
            //noinspection deprecation
            mFabScrollDown.setBadgeTextColor(getResources().getColor(R.color.primaryColor));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mFabScrollDown.setBackgroundButton(getResources().getDrawable(R.drawable.drawable_circle_primary_color, null));
            mFabScrollDown.setIconButton(getResources().getDrawable(R.drawable.vision_mobile_60_arrow_down, null));
            mFabScrollDown.setBadgeBackground(getResources().getDrawable(R.drawable.drawable_circle_white, null));
        } else {
            //noinspection deprecation
            mFabScrollDown.setBackgroundButton(getResources().getDrawable(R.drawable.drawable_circle_primary_color));
            // On versions before API 21 the arrow icon is loaded through AppCompatResources, which
            // can inflate vector drawables there.
            mFabScrollDown.setIconButton(AppCompatResources.getDrawable(getContext(), R.drawable.vision_mobile_60_arrow_down));
            //noinspection deprecation
            mFabScrollDown.setBadgeBackground(getResources().getDrawable(R.drawable.drawable_circle_white));
        }
        mFabScrollDown.setPaddingButton(0);
        // Margin of 10 dp, converted to pixels for the current screen density.
        mFabScrollDown.setMarginButton(CompatUtils.dp2px(getContext(), 10));
    }

    /**
     * The selected message, set in onSelectMessage and cleared only when the slide-down animation
     * ends. The copy and share buttons act on it.
     */
    private VisionChatMessage mMessage;

    private View view_footerActions;

    private ChatGestureDetector mGestureDetector;
    private RecyclerView.OnScrollListener mScrollListener;

    @Override
    public void onResume() {
        super.onResume();
        // Callbacks for this conversation arrive only between this call and removeListener in
        // onStop.
        VisionChatController.getInstance(getContext()).addListener(mVisionConversation.getIdentifier(), this);
        final ChatFragment fragment = this;
        // Tapping the scroll-down button jumps to the newest row and resets both the button badge
        // and the conversation's unread count.
        mFabScrollDown.setOnClickListener(view -> {
            fragment.mListMessagesRecyclerView.scrollToPosition(0);
            fragment.mFabScrollDown.onclearBadge();
            mVisionConversation.clearUnread();
        });
        // Removing before adding keeps repeated onResume calls from attaching the listener twice.
        mListMessagesRecyclerView.removeOnScrollListener(mScrollListener);
        mListMessagesRecyclerView.addOnScrollListener(mScrollListener);
        // A saved position is reapplied only when the user had scrolled away from the bottom;
        // otherwise the list jumps to the newest message.
        if (mListState != null && !mAutoScrollEnable)
            mListMessagesRecyclerView.getLayoutManager().onRestoreInstanceState(mListState);
        else mListMessagesRecyclerView.scrollToPosition(0);
        mListMessagesAdapter.notifyDataSetChanged();
        VisionChatController.getInstance(getContext()).clearConversationBadge(mVisionConversation);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the selected flag on the model so the message does not show as selected when the
        // list is shown again.
        if (mMessage != null) mMessage.setSelected(false);
        VisionChatController.getInstance(getContext()).removeListener(mVisionConversation.getIdentifier());
    }

    @Override
    public void onShowKeyboard(int keyboardHeight) {
        // Ignores the callback when the fragment has no activity or the reported height is not
        // positive.
        if (getActivity() == null || keyboardHeight <= 0)
            return;
        final ChatFragment fragment = this;
        getActivity().runOnUiThread(() -> {
            // The posted scroll may run after the fragment was detached, so it checks again before
            // touching the list.
            if (!fragment.isDetached())
                fragment.mListMessagesRecyclerView.smoothScrollToPosition(0);
        });
    }

    @Override
    public void onHideKeyboard() {

    }

    final void closeKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(mMessageToSendTb.getWindowToken(), 0);
        // Clearing focus keeps the keyboard from reopening when the window regains focus.
        mMessageToSendTb.clearFocus();
    }

    @Override
    public void onClick(final View v) {
        if (v == mSendButton)
            this.sendMessage();
        else if (v == mCopyButton) {
            final ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the text of the selected message, then deselects it, which slides the footer
            // away.
            final ClipData clip = ClipData.newPlainText("Message", mMessage.getMessage());
            if (clipboard != null) clipboard.setPrimaryClip(clip);
            mListMessagesAdapter.deselectMessage();
            Toast.makeText(getContext(), getResources().getString(R.string.chat_panel_text_copied), Toast.LENGTH_SHORT).show();
        } else if (v == mShareButton) {
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, mMessage.getMessage());
            shareIntent.setType("text/plain");
            // Sends a plain ACTION_SEND intent with the message text, without wrapping it in a
            // chooser.
            getContext().startActivity(shareIntent);
            mListMessagesAdapter.deselectMessage();
        } else if (v == mCloseButton)
            closeWindow();
    }

    private void closeWindow() {
        if (mMessage != null) mMessage.setSelected(false);
        closeKeyboard();
        // Closing is handed to MainActivityController; this fragment only clears its selection and
        // keyboard first.
        MainActivityController.getInstance().askCloseChat(getContext());
    }

    private void sendMessage() {
        // Only a fully empty field is ignored; text made only of spaces is still sent.
        if (mMessageToSendTb.getText().toString().equals("")) {
            return;
        }
        // On a phone in landscape the keyboard covers most of the screen, so it is hidden after
        // each send.
        if (!MainService.isTablet && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(mMessageToSendTb.getWindowToken(), 0);
            mMessageToSendTb.clearFocus();
        }
        // Builds an outgoing message with sender "Local" and the current time, and leaves delivery
        // and list updates to the controller.
        final VisionChatMessage message = new VisionChatMessage("Local", mMessageToSendTb.getText().toString(), VisionChatMessage.MessageOrigin.OUT, new Date());
        VisionChatController.getInstance(getContext()).sendMessage(mVisionConversation, message);
        this.mListMessagesRecyclerView.scrollToPosition(0);
        mMessageToSendTb.setText("");
    }

    @Override
    public synchronized void onNewMessageIsArrived(final int messageIndex) {
        final ChatFragment fragment = this;
        getActivity().runOnUiThread(() -> {
            fragment.mListMessagesAdapter.notifyDataSetChanged();
            if (mAutoScrollEnable) fragment.mListMessagesRecyclerView.smoothScrollToPosition(0);
            if (!mAutoScrollEnable) {
                mVisionConversation.incrementUnread();
                fragment.mFabScrollDown.onIncrementBadge(mVisionConversation.getUnreadMessage());
            }
        });
    }

    @Override
    public synchronized void onNewMessagesArrived(final int[] messageIndexes) {
        final ChatFragment fragment = this;
        getActivity().runOnUiThread(() -> {
            fragment.mSwipeRefreshLayout.setRefreshing(false);
            fragment.mListMessagesAdapter.notifyDataSetChanged();
            if (mAutoScrollEnable)
                fragment.mListMessagesRecyclerView.smoothScrollToPosition(0);
            else
                fragment.mListMessagesRecyclerView.smoothScrollToPosition(fragment.mRecyclerListMessagesLayoutManager.findLastCompletelyVisibleItemPosition() + 1);
        });
    }

    @Override
    public void onClearMessages() {
        final ChatFragment fragment = this;
        getActivity().runOnUiThread(() -> {
            fragment.mListMessagesAdapter.notifyDataSetChanged();
            fragment.mListMessagesAdapter.deselectMessage();
        });
    }

    @Override
    public void onSelectMessage(VisionChatMessage message) {
        // Only one message is selected at a time, so the previous one is unmarked first.
        if (mMessage != null)
            mMessage.setSelected(false);
        mMessage = message;
        // The footer is animated only when it is hidden. It is set INVISIBLE before the animation
        // starts so it has a layout, then VISIBLE.
        if (view_footerActions.getVisibility() == View.GONE) {
            view_footerActions.setVisibility(View.INVISIBLE);
            view_footerActions.startAnimation(mSlideUp);
            view_footerActions.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDeselectMessage() {
        if (mMessage != null)
            mMessage.setSelected(false);
        // The footer is hidden and mMessage cleared later, in onAnimationEnd.
        if (view_footerActions.getVisibility() == View.VISIBLE)
            view_footerActions.startAnimation(mSlideDown);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // The footer and selection are dropped only after the slide-down ends, so the actions stay
        // usable while it plays.
        if (animation == mSlideDown) {
            view_footerActions.setVisibility(View.GONE);
            mMessage = null;
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public void onSwipeRight() {

    }

    /**
     * A left swipe on the list closes the chat, the same way the close button does.
     */
    public void onSwipeLeft() {
        closeWindow();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every list touch goes to the gesture detector, and its return value decides whether the
        // touch is consumed.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onRefresh() {
        fetchMoreHistory();
    }

    private void fetchMoreHistory() {
        // Stays empty when there are no messages; in that case the spinner is stopped at once
        // below.
        String lastMessageId = "";
        if (mVisionConversation != null && mVisionConversation.countMessage() != 0) {
            // The last index is the top row of the reversed list, so its id marks the oldest
            // message shown.
            lastMessageId = mVisionConversation.getListMessage().get(mVisionConversation.countMessage() - 1).getMessageId();
        }
        // Requests history from the server with that id and a count of 20; the result arrives
        // through onNewMessagesArrived, which also stops the spinner.
        VisionServerCommandsController.getInstance().sendAction(VisionServerCommandsController.ActionCode.ACTION_REQUESTHISTORY, lastMessageId, 20);
        if (Utils.isEmpty(lastMessageId)) {
            this.mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Turns the list's gestures into chat actions: a horizontal fling closes or does nothing, a
     * long press selects the pending message and a single tap deselects it. Both distance and
     * velocity thresholds are 100, in pixels and pixels per second as reported by MotionEvent and
     * GestureDetector.
     */
    public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        private VisionChatMessage message;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets GestureDetector go on to report flings and long presses
            // for this gesture.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent eV, MotionEvent event, float velocityX, float velocityY) {
            ANWDebug.log(TAG, "GestureListener onFling");
            if (eV == null || event == null) return false;
            float distanceX = event.getX() - eV.getX();
            float distanceY = event.getY() - eV.getY();
            // The move must be mostly horizontal and pass both thresholds. For dx = -150, dy = 40
            // and vx = -800, it counts as a left swipe; for dx = 80 it is ignored.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (distanceX > 0) onSwipeRight();
                else onSwipeLeft();
                return true;
            }
            return false;
        }

        /**
         * Stores the message the next long press or tap applies to, and returns this so the call
         * can be chained.
         */
        public GestureListener setMessage(final VisionChatMessage m) {
            message = m;
            return this;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            ANWDebug.log(TAG, "GestureListener onLongPress");

            // The stored message is used once and then cleared, so a later long press with no new
            // message does nothing.
            if (message != null) {
                mListMessagesAdapter.selectMessage(message, mRecyclerListMessagesLayoutManager);
                message = null;
            }
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            ANWDebug.log(TAG, "GestureListener onSingleTapUp");
            // A tap only deselects when a message was stored by setMessage since the last gesture
            // used it.
            if (message != null) {
                mListMessagesAdapter.deselectMessage();
                message = null;
            }
            return super.onSingleTapUp(e);
        }
    }

    /**
     * Keeps a typed reference to the listener so getGestureListener can return it; it stays null
     * when the listener is not a GestureListener.
     */
    final class ChatGestureDetector extends GestureDetector {
        private GestureListener mListener;

        ChatGestureDetector(final Context context, final OnGestureListener listener) {
            super(context, listener);
            this.addListener(listener);
        }

        private void addListener(final OnGestureListener listener) {
            if (listener instanceof GestureListener) {
                mListener = (GestureListener) listener;
            }
        }

        GestureListener getGestureListener() {
            return this.mListener;
        }
    }
}
