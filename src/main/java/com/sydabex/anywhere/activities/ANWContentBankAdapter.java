/*
 * Lists the content bank's documents as text rows of dialog_list_text_row, one title per document.
 * The list is fixed when the adapter is made.
 */
package com.sydabex.anywhere.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.models.ANWContentBank;

import java.util.ArrayList;
import java.util.List;

/**
 * The documents of the content bank, by title; an unknown list shows none.
 */
public class ANWContentBankAdapter extends BaseAdapter {

	private final Context context;
	private final List<ANWContentBank> files;

	public ANWContentBankAdapter(Context context, List<ANWContentBank> files) {
		this.context = context;
		// The caller's list is held by reference. A null one is swapped for an empty list, so
		// getCount and getItem need no null checks.
		this.files = files == null ? new ArrayList<ANWContentBank>() : files;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public ANWContentBank getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when the list offers one, so the title is set again on every
		// call.
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.dialog_list_text_row, parent, false);
		((TextView) row.findViewById(R.id.list_text_row)).setText(getItem(position).getFileTitle());
		return row;
	}
}
