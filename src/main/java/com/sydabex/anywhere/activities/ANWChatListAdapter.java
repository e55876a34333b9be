/*
 * Feeds the chat list with one row per chat: a title chosen by the chat's type and the text of its
 * last message. updateChatListModel swaps the whole list and redraws it. The rows show the chats
 * in the order of the given list. Chats with a single user take that user's name from
 * ANWConference.
 */
package com.sydabex.anywhere.activities;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.models.ANWChat;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The chats of the conference, the public one first: each row names the chat and shows its last
 * message.
 */
public class ANWChatListAdapter extends BaseAdapter {

	private final Activity activity;
	private List<ANWChat> chats = new ArrayList<>();

	public ANWChatListAdapter(Activity activity) {
		this.activity = activity;
	}

	public void updateChatListModel(List<ANWChat> chats) {
		// A null list becomes an empty one, so the list shows no rows instead of failing.
		this.chats = chats == null ? new ArrayList<ANWChat>() : chats;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return chats.size();
	}

	@Override
	public ANWChat getItem(int position) {
		return chats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so both texts are set again on every call.
		View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.chat_list_row, parent, false);
		ANWChat chat = getItem(position);
		((TextView) row.findViewById(R.id.chat_list_row_name)).setText(title(chat));
		// The last entry of the list is taken as the latest message. An empty chat shows an empty
		// line rather than reaching get(-1).
		List<ANWMessage> messages = chat.getMessages();
		((TextView) row.findViewById(R.id.chat_list_row_last)).setText(messages.isEmpty() ? "" : messages.get(messages.size() - 1).GetText());
		return row;
	}

	private String title(ANWChat chat) {
		// Public, moderator and presenter chats are titled by a fixed string, not by a person's
		// name.
		switch (chat.getchatType()) {
			case PublicChat:
				return activity.getString(R.string.chat_list_public);
			case ChattoModerator:
				return activity.getString(R.string.moderator);
			case ChattoPresenter:
				return activity.getString(R.string.presenter);
			// Any other type is treated as a chat with one user. When the conference does not know
			// that user's name, the raw user id is shown.
			default:
				String name = ANWConference.getInstance().getUserName(chat.getUserID(), activity);
				return name != null ? name : chat.getUserID();
		}
	}
}
