/*
 * Shows the toast controller's visible messages in a vertical list and keeps that list in step
 * with the controller. The fragment registers as a controller listener in onResume and unregisters
 * in onPause, so change callbacks arrive only while it is resumed. Callbacks may come from any
 * thread and are posted to the activity's UI thread before the adapter is told. Swiping a row left
 * or right destructs its message, and the row disappears only when the controller reports the
 * change back.
 */
package com.sydabex.vision.activities.fragments.toast;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sydabex.vision.R;
import com.sydabex.vision.activities.FragmentBase;
import com.sydabex.vision.activities.fragments.chat.WrapContentLinearLayoutManager;
import com.sydabex.vision.controllers.VisionToastController;

public class ToastFragment extends FragmentBase implements VisionToastController.VisionToastControllerListener
{
	/**
	 * Created in onCreateView, which Android runs before onResume, so the adapter exists when
	 * onResume and the callbacks use it.
	 */
	private ToastAdapter mRecyclerListToastAdapter;

	public ToastFragment() {}

	@Override
	public void onResume()
	{
		super.onResume();
		VisionToastController.getInstance().addListener(this);
		// Changes made while paused produced no callbacks, so the whole list is redrawn after
		// re-registering.
		this.mRecyclerListToastAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		VisionToastController.getInstance().removeListener(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
		Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.vision_toast_window, null, false);
		RecyclerView mRecyclerListToasts = view.findViewById(R.id.vision_toast_window__recycler_list_toast);
		mRecyclerListToasts.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayout.VERTICAL, false));

		this.mRecyclerListToastAdapter = new ToastAdapter(this.getContext(),
                    VisionToastController.getInstance().getListVisibleMessage());
		mRecyclerListToasts.setAdapter(this.mRecyclerListToastAdapter);
		mRecyclerListToasts.setHasFixedSize(false);
		// Drag and swipe flags are both LEFT and RIGHT, but onMove returns false, so dragging
		// never reorders rows and only horizontal swipes act.
		ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
			ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT)
		{
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder
				target)
			{
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int i)
			{
				if(viewHolder instanceof ToastAdapter.ToastViewHolder) {
					ToastAdapter.ToastViewHolder toastViewHolder = (ToastAdapter.ToastViewHolder)viewHolder;
					// The row is not removed here; the adapter is told of changes only through
					// onRemoveMessage, onPostNewMessage or onResume.
					toastViewHolder.getMessage().destruct();
				}
			}
		});

		touchHelper.attachToRecyclerView(mRecyclerListToasts);
		return view;
	}

	@Override
	public void onPostNewMessage()
	{
		// With no activity there is no UI thread to post to, so the update is dropped; the refresh
		// in onResume catches up later.
		if (this.getActivity() == null)
		{
			return;
		}
			// Refreshes the whole list, including the item count.
			this.getActivity().runOnUiThread(() -> ToastFragment.this.mRecyclerListToastAdapter.notifyDataSetChanged());
	}

	@Override
	public void onRemoveMessage(boolean removeFirst, int insertAt)
	{
		if(this.getActivity() == null)
		{
			return;
		}
		this.getActivity().runOnUiThread(() -> {
			// When removeFirst is set, the top row is reported removed and a new row inserted at
			// insertAt, so the list animates as a shift; any other change redraws the whole list.
			if(removeFirst)
			{
				ToastFragment.this.mRecyclerListToastAdapter.notifyItemRemoved(0);
				ToastFragment.this.mRecyclerListToastAdapter.notifyItemInserted(insertAt);
			}
			else
			{
				ToastFragment.this.mRecyclerListToastAdapter.notifyDataSetChanged();
			}
		});

	}
}
