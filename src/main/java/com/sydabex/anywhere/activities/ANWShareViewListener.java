package com.sydabex.anywhere.activities;

import com.sydabex.anywhere.shareview.TouchImageView;

/**
 * What the share view tells of the user's gestures on it.
 */
public interface ANWShareViewListener {

	void onSwipe(TouchImageView.DIRECTION direction);

	void onMove();

	void onZoom();
}
