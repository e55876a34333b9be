package com.sydabex.anywhere.activities.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.sydabex.anywhere.R;

/**
 * A list whose rows have two layers (R.id.front over R.id.back): a swipe to the left slides a
 * row's front layer away and shows the actions of its back layer, a swipe to the right or
 * closeOpenedItems slides it back.
 */
public class SwipeListView extends ListView {

	private final int touchSlop;
	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	private boolean swiping = false;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Slides every open row back. */
	public void closeOpenedItems() {
		for (int i = 0; i < getChildCount(); i++) {
			View front = getChildAt(i).findViewById(R.id.front);
			if (front != null) {
				front.animate().translationX(0).start();
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				downPosition = pointToPosition((int) downX, (int) downY);
				swiping = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(event.getX() - downX);
				if (downPosition != INVALID_POSITION && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
					swiping = true;
					return true;
				}
				break;
			default:
				break;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (swiping && (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
			swiping = false;
			View row = getChildAt(downPosition - getFirstVisiblePosition());
			View front = row != null ? row.findViewById(R.id.front) : null;
			View back = row != null ? row.findViewById(R.id.back) : null;
			if (front != null && back != null && back.getVisibility() == VISIBLE) {
				boolean open = event.getX() < downX;
				if (open) {
					closeOpenedItems();
				}
				front.animate().translationX(open ? -back.getWidth() : 0).start();
			}
			return true;
		}
		return swiping || super.onTouchEvent(event);
	}
}
