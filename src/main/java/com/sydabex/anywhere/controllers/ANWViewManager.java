/*
 * Keeps a process-wide list of video tiles for a conference and works out where each tile's view
 * goes inside a container view. AddUser and RemoveUser change the list under the videoListToken
 * lock. They also keep each tile's slot number: the own camera uses slot 0 and remote users use
 * slots from 1 up. Both then call UpdateScreen, which picks a ScreenLayer from the tile count and
 * whether the own camera is on. TalkingUser reorders slots so the speaker gets slot 1.
 * GetPanelPosition turns the current layer and a tile's slot into pixel sizes and offsets.
 */
package com.sydabex.anywhere.controllers;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.sydabex.anywhere.models.ANWUser;
import com.sydabex.anywhere.models.ANWVideoStartMessage;
import com.sydabex.common.util.ANWDebug;

import java.util.ArrayList;
import java.util.List;

public class ANWViewManager {

	public static final int MAX_IMAGES_VIDEO_IN_BUFFER = 10;

	private static final String TAG = "ANWViewManager";

	/**
	 * Created lazily by getInstance and dropped by cleanInstance, so all callers share one list
	 * and one layer state between those calls.
	 */
	static private ANWViewManager viewManager;

	private View container;

	/**
	 * These stay zero until the container has been laid out; GetPanelPosition and UpdateScreen
	 * read them again from the container while either one is still zero.
	 */
	private int containerWidth = 0, containerHeight = 0;
	
	private boolean myCameraIsOn = false;

	/**
	 * UpdateScreen sets this from the item count. with2people, with3people and with4people get the
	 * same split geometry in GetPanelPosition.
	 */
	public enum ScreenLayer {
		noOne, myself, someoneElse,
		withSomeone,
		with2people,
		with3people, with4people;
	}

	private ScreenLayer screen = ScreenLayer.noOne;

	/**
	 * A pixel rectangle inside the container: its size plus its left and top offsets from the
	 * container's corner.
	 */
	public class PanelPosition {
		public int width, height, leftOffset, topOffset;
	}

	/**
	 * One video tile: the user it belongs to, the view that shows the frames, its layout slot, and
	 * the start message that holds the frame size as text.
	 */
	public class VideoItem {
		private ANWVideoStartMessage message;
		/**
		 * String literals are interned, so every VideoItem locks on this same single object when
		 * it updates its counter.
		 */
		private String imagesInBufferToken = "imagesInBufferToken";
		private int imagesInBuffer = 0;
		private String userId;
		private View view;
		private int position;

		public VideoItem(String userId, View view, int position, ANWVideoStartMessage message) {
			this.userId = userId;
			this.view = view;
			this.position = position;
			this.message = message;
		}
		
		/**
		 * Looks the user up through the conference controller and returns null when that id is not
		 * known there.
		 */
		private String getUserName(){
			ANWUser anwUser = ((ANWUser)ANWConferenceController.getInstance().getUserById(this.getUserId()));
			if(anwUser != null){
				return anwUser.getUserName();
			}
			return null;
		}
		
		/**
		 * Returns false when the user id is not known, so an unknown user is treated as a remote
		 * one.
		 */
		private boolean isMyVideo(){
			ANWUser anwUser = ((ANWUser)ANWConferenceController.getInstance().getUserById(this.getUserId()));
			if(anwUser != null){
				return anwUser.isMe();
			}
			return false;
		}

		public void IncrementeImagesInBuffer() {
			synchronized (imagesInBufferToken) {
				imagesInBuffer++;
			}
		}

		public void DecrementeImagesInBuffer() {
			synchronized (imagesInBufferToken) {
				imagesInBuffer--;
			}
		}

		/**
		 * Reads the counter without taking the lock that the increment and decrement use.
		 */
		public int GetImagesInBuffer() {
			return imagesInBuffer;
		}

		public String getUserId() {
			return userId;
		}

		public View getView() {
			return view;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public ANWVideoStartMessage getMessage() {
			return message;
		}

		/**
		 * Parses the width text from the start message; text that is not a number throws
		 * NumberFormatException to the caller.
		 */
		public int getWidth() {
			return (Integer.parseInt(message.getWidth()));
		}
		
		public int getHeight() {
			return (Integer.parseInt(message.getHeight()));
		}

		/**
		 * Returns null when the view is not an ImageView or shows no drawable. Any drawable that
		 * is shown is cast to BitmapDrawable.
		 */
		public Bitmap getImageBitmap() {
			if (this.getView() != null && this.getView() instanceof ImageView) {
				ImageView iv = (ImageView) this.getView();
				if (iv.getDrawable() != null) {
					return ((BitmapDrawable) iv.getDrawable()).getBitmap();
				}
			}
			return null;
		}

		public void setImageBitmap(ImageController.BitmapWithKey newBitmap) {
			if (this.getView() != null && this.getView() instanceof ImageView) {
				// This must run before the new bitmap is set, because it finds the bitmap to
				// recycle by reading it from the view.
				recycleImage("setImageBitmap");
				((ImageView) this.getView()).setImageBitmap(newBitmap.bitmap);
			}
		}

		/**
		 * Finds the shown bitmap's cache entry in ImageController's LRU cache and passes it to
		 * recycleBitmap, with the caller's tag plus a suffix. Views that are not ImageViews, or
		 * that show a drawable that is not a bitmap, are left alone.
		 */
		private void recycleImage(String from) {
			if (this.getView() != null && this.getView() instanceof ImageView) {
				Drawable drawable = ((ImageView)this.getView()).getDrawable();
				if (drawable instanceof BitmapDrawable ) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					ImageController.BitmapWithKey bitmapWithKey = ImageController.getInstance().findBitmapWithKeyInLruCache(bitmap);
					ImageController.getInstance().recycleBitmap(bitmapWithKey, from + "_recycleImage");
				}
			}
		}
	}

	/**
	 * Returns a snapshot array taken under the lock, so callers can loop over it without holding
	 * the lock while the list changes.
	 */
	public VideoItem[] getVideoList() {
		synchronized (videoListToken) {
			return videoList.toArray(new VideoItem[videoList.size()]);
		}
	}

	/**
	 * Public so that other code can synchronize on the same monitor that guards videoList.
	 */
	public String videoListToken = "videoListToken";
	private List<VideoItem> videoList = new ArrayList<VideoItem>();

	public int getContainerWidth() {
		return containerWidth;
	}

	public int getContainerHeight() {
		return containerHeight;
	}

	public boolean isMyCameraIsOn() {
		return myCameraIsOn;
	}

	public static ANWViewManager getInstance() {
		if (viewManager == null) {
			viewManager = new ANWViewManager();
		}
		return viewManager;
	}

	public static void cleanInstance() {
		ANWDebug.log(TAG, "Clean instance of " + TAG, ANWDebug.eSeverityType.DEBUG);
		viewManager = null;
	}

	private ANWViewManager() {
	}

	public void SetContainer(View _container) {
		// A null container is ignored and the earlier container is kept.
		if(_container != null){
			container = _container;
			containerWidth = _container.getWidth();
			containerHeight = _container.getHeight();
			ANWDebug.log(TAG, "Container size " + containerWidth + "x"  + containerHeight);
		}
	}

	/**
	 * A null remoteId throws inside the try and is only logged. No check is made for an existing
	 * entry, so adding the same id again adds a second item.
	 */
	public void AddUser(String remoteId, View newView, ANWVideoStartMessage message) {
		try {
			if (!remoteId.equals(ANWConferenceController.getInstance()
					.getMyWebUserId())) {
				ANWDebug.log(TAG, "Add user " + remoteId);
				synchronized (videoListToken) {
					// Slots count remote users from 1. For example, with the own camera on and one
					// remote user already listed, size is 2, so 3 - 1 gives slot 2. Without the
					// own camera, one listed user also gives slot 2.
					int position = videoList.size() + 1;
					if (myCameraIsOn)
						position--;
					videoList.add(new VideoItem(remoteId, newView, position, message));
				}
				UpdateScreen();
			} else {
				ANWDebug.log(TAG, "My camera is on");
				myCameraIsOn = true;
				synchronized (videoListToken) {
					// The own camera always takes slot 0, which the slot shifts in UpdatePosition
					// and TalkingUser never move.
					videoList.add(new VideoItem(remoteId, newView, 0, message));
				}
				UpdateScreen();
			}

		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	public void RemoveUser(String removeId) {
		try {
			if (!removeId.equals(ANWConferenceController.getInstance()
					.getMyWebUserId())) {
				ANWDebug.log(TAG, "Remove user " + removeId);
			} else {
				ANWDebug.log(TAG, "My camera is off");
				myCameraIsOn = false;
			}

			// The loop has no break, so if the id appears more than once, the last match is the
			// one removed.
			VideoItem sb = null;
			VideoItem[] videoItemList = getVideoList();
			for (VideoItem videoItem : videoItemList) {
				if (videoItem.getUserId().equals(removeId)) {
					sb = videoItem;
				}
			}

			// Slots above the removed one move down first, so the remaining remote slots stay in
			// one run from 1. The own item at slot 0 needs no shift.
			if (sb != null && sb.getPosition() != 0) {
				UpdatePosition(sb.getPosition());
			}

			if ( sb != null ) {
				ANWDebug.log(TAG, "Remove " + sb.getUserId());
				synchronized (videoListToken) {
					videoList.remove(sb);					
				}
				// The bitmap is recycled only after the item has left the list, so list readers no
				// longer reach this item's view.
				sb.recycleImage("RemoveUser");
			}
	
			UpdateScreen();

		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Own talking events are ignored. A remote speaker that is already in slot 1, or that is not
	 * listed, leaves the order as it is.
	 */
	public void TalkingUser(String talkingId) {
		try {
			ANWDebug.log(TAG, "This user is talking: " + talkingId);
			VideoItem sb = null;

			// Get our layout on top if its not our camera or same person
			if(!talkingId.equals(ANWConferenceController.getInstance().getMyWebUserId())) {
				VideoItem[] videoItemList = getVideoList();
				for (VideoItem videoItem : videoItemList) {
					ANWDebug.log(TAG, "Position for " + videoItem.getUserId() + " " + videoItem.getPosition());
					if (videoItem.getUserId().equals(talkingId)) {
						sb = videoItem;
						break;
					}
				}
			}
			
			if (sb != null) {
				if (sb.getPosition() > 1) {
					ANWDebug.log(TAG, "Change order");
					synchronized (videoListToken) {
						int position = sb.getPosition();
						if(position > 1){
							// getVideoList takes the same lock again, which Java monitors allow
							// because they are reentrant.
							VideoItem[] videoItemList = getVideoList();
							for (VideoItem videoItem  : videoItemList) {
								if (videoItem.getUserId().equals(talkingId)) { // if it's the talking user
									ANWDebug.log(TAG, "VIDEO - Update position of user " + talkingId + " (" + videoItem.getUserName() + ") to be the first in the list");
									videoItem.setPosition(1);
								} else if (!videoItem.getUserId().equals(ANWConferenceController.getInstance().getMyWebUserId()) && videoItem.getPosition() < position) { // increment position of others in the list but NOT me
									int newPosition = videoItem.getPosition() + 1;
									if( videoItem.isMyVideo()){
										ANWDebug.log(TAG, "VIDEO - Attempt to update position of me  - " + talkingId + " (" + videoItem.getUserName() + "): " + newPosition, ANWDebug.eSeverityType.WARN);
									} else {
										ANWDebug.log(TAG, "VIDEO - Update position of user " + talkingId + " (" + videoItem.getUserName() + "): " + newPosition);
										videoItem.setPosition(newPosition);
									}
								}
							}
						}
					}
				}	
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/**
	 * Returns null when the layer has no place for remote tiles (noOne, myself), when the slot is
	 * outside 1 to 4, or when anything throws, for example when sb is null.
	 */
	public PanelPosition GetPanelPosition(VideoItem sb) {
		PanelPosition panelPosition = null;
		try {	
			if ( container != null && (containerWidth == 0 || containerHeight == 0) ) {
				containerWidth = container.getWidth();
				containerHeight = container.getHeight();	
			}	
			
			String userId = sb.getUserId();
			int position = sb.getPosition();
			ANWUser user = ((ANWUser)ANWConferenceController.getInstance().getUserById(userId));
			String userName = null;
			if(user!=null)
				userName = user.getUserName();
			// The own tile's place depends only on the layer, not on its slot.
			if (userId.equals(ANWConferenceController.getInstance().getMyWebUserId())){
				ANWDebug.log(TAG, "VIDEO - GetPanelPosition (" + userId + " - " + userName + "): GetMyPanelPosition");
				return GetMyPanelPosition();
			}

			ANWDebug.log(TAG, "VIDEO - GetPanelPosition (containerWidth: " + containerWidth + ", containerHeight: " + containerHeight + ")");
			// Allocate other panel positions
			panelPosition = new PanelPosition();
			switch (screen) {
			case myself:
			case noOne:
				panelPosition = null;
				break;
			case someoneElse:
			case withSomeone:
				ANWDebug.log(TAG, "VIDEO - GetPanelPosition (" + userId + " - " + userName + "): " + screen.toString());
				panelPosition = GetAllVideosPanelPosition();
				break;
			case with2people:
			case with3people:
			case with4people:
				ANWDebug.log(TAG, "VIDEO - GetPanelPosition (" + userId + " - " + userName + "): " + screen.toString() + " - position: " + position);
				PanelPosition all = GetAllVideosPanelPosition();
				// Slot 1 fills the left three quarters of the split area, and slots 2 to 4 stack
				// in the right quarter. Container 2000x1080: area 1920x1080 at left 40; slot 1
				// gets 1440x1080 at (40,0); slots 2, 3 and 4 each get 480x360 at left 1480, with
				// tops 0, 360 and 720.
				switch (position) {
				case 1:  // First one
					panelPosition.width = (int)((float)all.width*3.0/4.0);
					panelPosition.height = all.height;
					panelPosition.leftOffset = all.leftOffset;
					panelPosition.topOffset = all.topOffset;
					break;
				case 2: // Second one (top)
				case 3: // Second one (middle)
				case 4: // Second one (bottom)
					panelPosition.width = all.width / 4;
					panelPosition.height = all.height/3;
					panelPosition.leftOffset = (int)(all.leftOffset + (float) all.width * 3.0 / 4.0);
					panelPosition.topOffset = (int)(all.topOffset + (float)all.height * (position - 2) / 3.0);
					break;
				default:
					panelPosition = null;
					break;
				}
				break;
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
			panelPosition = null;
		}
		return panelPosition;
	}

	public boolean isVideoRunning() {
		// Reads the list size without taking videoListToken.
		boolean isRunning = false;
		try {
			if ( myCameraIsOn || videoList.size() > 0)
				isRunning = true;
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}	
		return isRunning;
	}

	public VideoItem GetVideoItemByView(View view) {
		VideoItem videoItem = null;
		try {
			VideoItem[] videoItemList = getVideoList();
			for (VideoItem currentItem : videoItemList) {
				// Compares with equals; an item whose view is null throws, which ends the search
				// and returns any match found so far, which is null.
				if (currentItem.getView().equals(view)) {
					videoItem = currentItem;
					break;
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
		return videoItem;
	}

	public VideoItem GetVideoItemByUserId(String userId) {
		VideoItem videoItem = null;
		try {
			VideoItem[] videoItemList = getVideoList();
			for (VideoItem currentItem : videoItemList) {
				if (currentItem.getUserId().equals(userId)) {
					videoItem = currentItem;
					break;
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
		return videoItem;
	}

	/***
	 * Update position of the views
	 * 
	 * @param removePosition
	 */
	private void UpdatePosition(int removePosition) {
		try {
			// Moves every item above the removed slot down by one. For example, removing slot 2
			// from slots 1, 2 and 3 turns 3 into 2.
			synchronized (videoListToken) {
				VideoItem[] videoItemList = getVideoList();
				for (VideoItem videoItem : videoItemList) {
					if (videoItem.getPosition() > removePosition) {
						videoItem.setPosition(videoItem.getPosition() - 1);
					}
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}	
	}

	private void UpdateScreen() {
		try {
			if ( container != null && (containerWidth == 0 || containerHeight == 0) ) {
				containerWidth = container.getWidth();
				containerHeight = container.getHeight();	
			}	
			
			if (!myCameraIsOn) {
				// Counts outside the cases handled here leave screen at its earlier value. With
				// the own camera on, the own item is part of the count, so each layer needs one
				// more item.
				switch (videoList.size()) {
				case 0:
					screen = ScreenLayer.noOne;
					break;
				case 1:
					screen = ScreenLayer.someoneElse;
					break;
				case 2:
					screen = ScreenLayer.with2people;
					break;
				case 3:
					screen = ScreenLayer.with3people;
					break;
				case 4:
					screen = ScreenLayer.with4people;
					break;
				}
			} else {
				switch (videoList.size()) {
				case 1:
					screen = ScreenLayer.myself;
					break;
				case 2:
					screen = ScreenLayer.withSomeone;
					break;
				case 3:
					screen = ScreenLayer.with2people;
					break;
				case 4:
					screen = ScreenLayer.with3people;
					break;
				case 5:
					screen = ScreenLayer.with4people;
					break;
				}
			}
		} catch (Exception e) {
			ANWDebug.log(TAG, e);
		}
	}

	/****
	 * Calculate all videos full view panel position according to container
	 * size.
	 */
	private PanelPosition GetAllVideosPanelPosition() {
		// Unlisted layers fall through to the single 4:3 box.
		PanelPosition videoPanelPosition = new PanelPosition();
		switch (screen) {
		default:
		case noOne:
		case someoneElse:
		case withSomeone:
		case myself:
			// 4:3
			if ((((float) containerWidth / (float) containerHeight) >= (4.0 / 3.0))) {
				// The 4:3 box is as large as fits in the container and is centred on the spare
				// axis. For example, 1000x600 gives 800x600 at left 100, and 600x1000 gives
				// 600x450 at top 275.
				videoPanelPosition.width = (int)(((double)containerHeight * 4.0 / 3.0));
				videoPanelPosition.height = containerHeight;
				videoPanelPosition.leftOffset = (containerWidth - videoPanelPosition.width) / 2;
				videoPanelPosition.topOffset = 0;
			} else {
				videoPanelPosition.width = containerWidth;
				videoPanelPosition.height = (int)(((double)containerWidth * 3.0 / 4.0));
				videoPanelPosition.leftOffset = 0;
				videoPanelPosition.topOffset = (containerHeight - videoPanelPosition.height) / 2;
			}

			break;
		case with2people:
		case with3people:
		case with4people:
			// 4:3 of 4:3
			if ((((float) containerWidth / (float) containerHeight) >= (16.0 / 9.0))) {
				// (4/3)·(4/3) = 16/9: a 4:3 main tile plus a right column that is a third of its
				// width makes a 16:9 area, fitted and centred the same way as the single box.
				videoPanelPosition.width = (int)(((double)containerHeight * 4.0 / 3.0 * 4.0 / 3.0));
				videoPanelPosition.height = containerHeight;
				videoPanelPosition.leftOffset = (containerWidth - videoPanelPosition.width) / 2;
				videoPanelPosition.topOffset = 0;
			} else {
				videoPanelPosition.width = containerWidth;
				videoPanelPosition.height = (int)(((double)containerWidth * 3.0 / 4.0 * 3.0 / 4.0));
				videoPanelPosition.leftOffset = 0;
				videoPanelPosition.topOffset = (containerHeight - videoPanelPosition.height) / 2;
			}

			break;

		}
		return videoPanelPosition;
	}

	/**
	 * Places the own tile. In noOne and someoneElse it gets a zero-size rectangle at the origin.
	 * In myself it gets the full 4:3 box. In the other layers it gets a small inset.
	 */
	private PanelPosition GetMyPanelPosition() {
		PanelPosition videoPanelPosition = null;
		switch (screen) {
		case myself:
			ANWDebug.log(TAG, "VIDEO - GetMyPanelPosition: myself");
			videoPanelPosition = GetAllVideosPanelPosition();
			break;
		case noOne:
		case someoneElse:
			ANWDebug.log(TAG, "VIDEO - GetMyPanelPosition: noOne or someoneElse");
			videoPanelPosition = new PanelPosition();
			videoPanelPosition.width = 0;
			videoPanelPosition.height = 0;
			videoPanelPosition.leftOffset = 0;
			videoPanelPosition.topOffset = 0;
			break;
		case withSomeone:
			ANWDebug.log(TAG, "VIDEO - GetMyPanelPosition: withSomeone");
			videoPanelPosition = new PanelPosition();
			PanelPosition all = GetAllVideosPanelPosition();
			// The inset is a third of the box in each direction and sits in the container's
			// bottom-right corner, not the box's. For example, 1000x600 gives 266x200 at
			// (734,400).
			videoPanelPosition.width = all.width / 3;
			videoPanelPosition.height = all.height / 3;
			videoPanelPosition.leftOffset = containerWidth
					- videoPanelPosition.width;
			videoPanelPosition.topOffset = containerHeight
					- videoPanelPosition.height;
			break;
		case with2people:
		case with3people:
		case with4people:
			ANWDebug.log(TAG, "VIDEO - GetMyPanelPosition: withpeople");
			videoPanelPosition = new PanelPosition();
			PanelPosition all2 = GetAllVideosPanelPosition();
			// Takes the same place as remote slot 4: the bottom third of the right column.
			videoPanelPosition.width = all2.width / 4;
			videoPanelPosition.height = all2.height / 3;
			videoPanelPosition.leftOffset = (int)(all2.leftOffset
					+ (float) all2.width * 3.0 / 4.0);
			videoPanelPosition.topOffset = (int)(all2.topOffset + (float) all2.height * 2.0 / 3.0);
			break;
		}
		return videoPanelPosition;
	}
}
