/*
 * Binds a list of chat messages to rows and tracks at most one selected message. The list is the
 * caller's own ArrayList, held by reference, so changes made elsewhere appear once the adapter is
 * notified. Selection is stored both in mSelected and on the message itself, and bind reads the
 * message's flag to pick the bubble colour.
 */
package com.sydabex.vision.activities.fragments.chat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.fragments.chat.links.LinkTransformationMethod;
import com.sydabex.vision.models.chat.VisionChatMessage;

import java.util.ArrayList;

/**
 * The bubbles of a conversation, newest first (the list is drawn reversed): mine (OUT) at the
 * end, the others' (IN) at the start with the sender's name. A long press selects a message, a
 * tap deselects it (through the fragment's gesture detector).
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    public interface MessageListener {
        void onSelectMessage(VisionChatMessage message);

        void onDeselectMessage();
    }

    private final Context mContext;
    /**
     * Kept as given; each bind and each item count read it afresh.
     */
    private final ArrayList<VisionChatMessage> mMessages;
    private ChatFragment.ChatGestureDetector mGestureDetector;
    private MessageListener mListener;
    /**
     * The highlighted message, or null; selectMessage and deselectMessage keep it in step with the
     * messages' selected flags.
     */
    private VisionChatMessage mSelected;

    public MessageAdapter(Context context, ArrayList<VisionChatMessage> messages) {
        mContext = context;
        mMessages = messages;
    }

    void setGestureDetector(ChatFragment.ChatGestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    public void setMessageListener(MessageListener listener) {
        mListener = listener;
    }

    public void selectMessage(VisionChatMessage message, LinearLayoutManager layoutManager) {
        // Clears the previous selection first so that only one bubble is highlighted. Selecting
        // the same message again skips this step, but it still redraws, scrolls and notifies.
        if (mSelected != null && mSelected != message) {
            mSelected.setSelected(false);
        }
        mSelected = message;
        message.setSelected(true);
        // Redraws the whole list, because both the old and the new row change colour and their
        // positions are not known here.
        notifyDataSetChanged();
        // indexOf compares with equals. A message that is no longer in the list gives -1, so no
        // scroll happens, while the selection and the listener call still go ahead.
        int position = mMessages.indexOf(message);
        if (position >= 0) {
            layoutManager.scrollToPosition(position);
        }
        if (mListener != null) {
            mListener.onSelectMessage(message);
        }
    }

    public void deselectMessage() {
        if (mSelected != null) {
            mSelected.setSelected(false);
            mSelected = null;
            notifyDataSetChanged();
        }
        // Called even when nothing was selected, so a tap with no selection still reaches
        // onDeselectMessage.
        if (mListener != null) {
            mListener.onDeselectMessage();
        }
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.vision_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        holder.bind(mMessages.get(position));
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        private final View mBubble;
        private final TextView mFrom;
        private final TextView mText;

        MessageViewHolder(View itemView) {
            super(itemView);
            mBubble = itemView.findViewById(R.id.vision_chat_message_bubble);
            mFrom = itemView.findViewById(R.id.vision_chat_message_from);
            mText = itemView.findViewById(R.id.vision_chat_message_text);
        }

        void bind(final VisionChatMessage message) {
            boolean mine = message.getOrigin() == VisionChatMessage.MessageOrigin.OUT;
            ((LinearLayout) itemView).setGravity(mine ? Gravity.END : Gravity.START);
            mFrom.setVisibility(mine ? View.GONE : View.VISIBLE);
            mFrom.setText(message.getFrom());
            // Selection wins over origin: a selected message of mine uses vision_chat_selected,
            // not primaryColor.
            int colour = message.isSelected() ? R.color.vision_chat_selected
                    : (mine ? R.color.primaryColor : R.color.vision_chat_in);
            mBubble.setBackgroundColor(ContextCompat.getColor(mContext, colour));
            mText.setTextColor(ContextCompat.getColor(mContext, mine ? R.color.whiteLanrotor : R.color.darkGreyLanrotor));
            mText.setTransformationMethod(new LinkTransformationMethod(mContext, message.getOrigin()));
            mText.setText(message.getMessage());
            // The gesture detector is shared by all rows, so setMessage before each event tells it
            // which message a long press or a tap belongs to.
            itemView.setOnTouchListener((view, event) -> {
                if (mGestureDetector == null) {
                    // Returns false so the touch goes on to other handlers while no detector has
                    // been set.
                    return false;
                }
                mGestureDetector.getGestureListener().setMessage(message);
                return mGestureDetector.onTouchEvent(event);
            });
        }
    }
}
