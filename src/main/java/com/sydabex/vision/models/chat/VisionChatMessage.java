/*
 * Holds one message's id, sender, text, direction and date as fixed values, plus a selection flag
 * that can change. Sorting compares dates in reverse, so Collections.sort puts the latest date
 * first.
 */
package com.sydabex.vision.models.chat;

import java.util.Date;

/**
 * A chat message. The conversations keep their messages newest first, so that is the natural
 * order of messages.
 */
public class VisionChatMessage implements Comparable<VisionChatMessage> {

    public enum MessageOrigin {
        IN,
        OUT
    }

    private final String mMessageId;
    private final String mFrom;
    private final String mMessage;
    private final MessageOrigin mOrigin;
    private final Date mDate;
    /**
     * The only mutable state; it takes no part in ordering.
     */
    private boolean mSelected = false;

    /**
     * A message written here; the server has not numbered it.
     */
    public VisionChatMessage(String from, String message, MessageOrigin origin, Date date) {
        // An empty id marks a message that has no server number yet.
        this("", from, message, origin, date);
    }

    public VisionChatMessage(String messageId, String from, String message, MessageOrigin origin, Date date) {
        mMessageId = messageId;
        mFrom = from;
        mMessage = message;
        mOrigin = origin;
        mDate = date;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getMessage() {
        return mMessage;
    }

    public MessageOrigin getOrigin() {
        return mOrigin;
    }

    public Date getDate() {
        return mDate;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    @Override
    public int compareTo(VisionChatMessage other) {
        // Arguments are swapped: a message at 10:05 compared with one at 10:00 gives a negative
        // result, so it sorts first. A null date on either message throws.
        return other.mDate.compareTo(mDate);
    }
}
