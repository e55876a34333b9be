/*
 * Feeds a list view with one chat_message_row per message of one chat. updateMessageModel replaces
 * the whole list and redraws it. getView marks my own messages by comparing the sender's id with
 * the web user id from the conference controller.
 */
package com.sydabex.anywhere.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.models.ANWMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one chat: the sender ("(you)" after my own name), the time and the text.
 */
public class ANWChatAdapter extends BaseAdapter {

	private final Context context;
	private List<ANWMessage> messages = new ArrayList<>();

	public ANWChatAdapter(Context context) {
		this.context = context;
	}

	public void updateMessageModel(List<ANWMessage> messages) {
		// A null list becomes an empty one, so getCount returns 0 instead of failing.
		this.messages = messages == null ? new ArrayList<ANWMessage>() : messages;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public ANWMessage getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position; the ids are not stable across updates.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so both texts must be set again on every call.
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.chat_message_row, parent, false);
		ANWMessage message = getItem(position);
		// A message without a user id is never counted as mine.
		boolean mine = message.GetUserID() != null && message.GetUserID().equals(ANWConferenceController.getInstance().getMyWebUserId());
		String sender = mine ? message.GetUserName() + context.getString(R.string.you) : message.GetUserName();
		// With no time, the header is the sender alone. Otherwise it reads sender, " - ", then
		// time. R.string.you is appended with no separator of its own.
		String time = message.GetTime();
		((TextView) row.findViewById(R.id.chat_message_row_sender)).setText(time == null || time.isEmpty() ? sender : sender + " - " + time);
		((TextView) row.findViewById(R.id.chat_message_row_text)).setText(message.GetText());
		return row;
	}
}
