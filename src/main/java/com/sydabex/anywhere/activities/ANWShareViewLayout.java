package com.sydabex.anywhere.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.sydabex.anywhere.controllers.ANWAppShareController;
import com.sydabex.anywhere.controllers.ANWOldAppShareController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.models.ANWCursorMovement;
import com.sydabex.anywhere.shareview.AppShareView;
import com.sydabex.anywhere.shareview.TouchImageView;

import java.util.List;

/**
 * The share area of the phone's share screen: the slides with their annotations and the
 * image-based application share (ANWShareView, with its cursor), or the shared screen of an
 * application share of the share server (AppShareView), whichever is running.
 */
public class ANWShareViewLayout extends RelativeLayout implements ANWShareViewListener {

	private final ANWShareView shareView;
	private final AppShareView appShareView;

	public ANWShareViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		shareView = new ANWShareView(context);
		shareView.actionListener = this;
		addView(shareView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(shareView.getCursorView(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		appShareView = new AppShareView(context);
		appShareView.setVisibility(View.GONE);
		addView(appShareView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Whether the share server's share is shown (rather than the slides or an image-based share). */
	private boolean serverShare() {
		return ANWAppShareController.getInstance().isRunning() && !ANWOldAppShareController.getInstance().isRunning();
	}

	public void startAppShare() {
		shareView.startAppShare();
		if (serverShare()) {
			appShareView.setVisibility(View.VISIBLE);
			appShareView.startAppShare();
			appShareView.forceRefresh();
		}
	}

	public void stopAppShare() {
		if (appShareView.getVisibility() == View.VISIBLE) {
			appShareView.stopAppShare();
			appShareView.setVisibility(View.GONE);
		}
		shareView.stopAppShare();
	}

	/** The screen starts from a copy of the picture that the share had when it was last shown. */
	public void setRestoredBitmap(ImageController.BitmapWithKey bitmapWithKey) {
		ImageController.BitmapWithKey copy = ImageController.getInstance().createBitmap(bitmapWithKey.bitmap, "restoredAppShare");
		if (copy != null) {
			shareView.setRestoredBitmapWithKey(copy);
		}
	}

	public void setRestoredWidth(int width) {
		shareView.setRestoredWidth(width);
	}

	public void setRestoredHeight(int height) {
		shareView.setRestoredHeight(height);
	}

	/**
	 * Paused when the screen goes: the image-based share keeps its picture for the next screen.
	 */
	public void setAppShareOnPause(boolean onPause) {
		if (onPause && ANWOldAppShareController.getInstance().isRunning()) {
			ANWOldAppShareController.getInstance().setAppShareBitmapRestored(shareView.createRestoredBitmap(),
					shareView.getRestoredWidth(), shareView.getRestoredHeight());
		}
		appShareView.setOnPause(onPause);
	}

	public void displaySlide(ImageController.BitmapWithKey bitmapWithKey, List<ANWAnnotation> annotations) {
		shareView.displaySlide(bitmapWithKey, annotations);
	}

	public void updateAnnotations(List<ANWAnnotation> annotations) {
		shareView.updateAnnotations(annotations);
	}

	public void setAnnotations(List<ANWAnnotation> annotations, boolean newList) {
		shareView.setAnnotations(annotations, newList);
	}

	public void recycleBitmaps() {
		shareView.recycleBitmaps();
		appShareView.dispose();
	}

	public void updateCursor(ANWCursorMovement movement) {
		shareView.updateCursor(movement);
	}

	public void updateUserRole() {
		shareView.updateUserCanInteract();
	}

	public void updateAppShareData(ANWAppShareData appShareData) {
		shareView.updateAppShareData(appShareData);
	}

	/** The share view moves the cursor with the picture itself. */
	@Override
	public void onSwipe(TouchImageView.DIRECTION direction) {
	}

	@Override
	public void onMove() {
	}

	@Override
	public void onZoom() {
	}
}
