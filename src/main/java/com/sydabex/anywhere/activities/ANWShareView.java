/*
 * Shows shared conference content either as a slide with vector annotations or as an
 * application-share screen built up from incoming frame tiles, both drawn into the canvas buffer
 * kept by BufferedTouchImageView. displaySlide remembers the current slide, and setAnnotations
 * repaints that slide plus its annotations into the buffer. updateAppShareData draws each tile at
 * its offset and, on key frames, replaces the buffer and records a size and bitmap that can
 * rebuild it later. A separate cursor ImageView is animated to the remote cursor position mapped
 * through the image matrix and is re-placed after moves and zooms. Gesture callbacks from the
 * superclass are routed by the current ShareMode and then passed to an optional listener.
 */
package com.sydabex.anywhere.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.sydabex.anywhere.controllers.ANWController;
import com.sydabex.anywhere.controllers.ANWMemoryController;
import com.sydabex.anywhere.controllers.ImageController;
import com.sydabex.anywhere.controllers.ImageController.BitmapWithKey;
import com.sydabex.anywhere.models.ANWAnnotation;
import com.sydabex.anywhere.models.ANWAppShareData;
import com.sydabex.anywhere.models.ANWConference;
import com.sydabex.anywhere.models.ANWCursorMovement;
import com.sydabex.anywhere.models.AppShare.CacheCursor;
import com.sydabex.anywhere.shareview.BufferedTouchImageView;
import com.sydabex.anywhere.shareview.TouchImageView.DIRECTION;
import com.sydabex.common.util.ANWDebug;

import java.util.Arrays;
import java.util.List;

public class ANWShareView extends BufferedTouchImageView {
	
	private final static String TAG = ANWShareView.class.getSimpleName();
	
	// Scaling offset for annotation.
	private static final float scaleOffset = 1.75f;
	
	// Arrow parameters.
	private static final double arrowAngle1 = Math.PI / 6f;
	/**
	 * The two arrowhead strokes are the shaft direction rotated by plus and minus 30 degrees.
	 */
	private static final double arrowAngle2 = -Math.PI / 6f;
	/**
	 * Length of each arrowhead stroke, measured back from the arrow tip.
	 */
	private static final float arrowLength = 10f;
	
	// Text offset and size.
	private static final float textOffset = 18f;
	/**
	 * Text and check-mark annotations use this size, with their baseline at (y + 18) * 1.75 so the
	 * glyph sits below the given point.
	 */
	private static final float textSize = 36f;
	
	// Offset subtracted from the mapped cursor position.
	private static final int ecartX = 10;
	/**
	 * updateCursor subtracts these from the mapped cursor coordinates before moving the cursor
	 * view.
	 */
	private static final int ecartY = 10;
	
	/**
	 * The mode decides how onClick and onSwipe route gestures and whether setAnnotations draws.
	 * APPSHARE is set by startAppShare; SLIDESVIEW is set by displaySlide and stopAppShare.
	 */
	public enum ShareMode {
    	WHITEBOARD,
    	SLIDESVIEW,
    	APPSHARE
	}
	
	/**
	 * Cached role check; a slide swipe only changes slides while this is true.
	 */
	private boolean userCanInteract = false;
	
	private ShareMode shareMode = ShareMode.SLIDESVIEW;
    
	/**
	 * The last list passed to setAnnotations, kept so switchToSlideMode can redraw it.
	 */
	private List<ANWAnnotation> annotations;
	
	/**
	 * Blank ARGB bitmap sized to the shared screen and set as the view image in app-share mode.
	 * Null means the next key frame or restore must allocate it.
	 */
	private BitmapWithKey appShareBackgroundWithKey;
	
	/**
	 * Optional listener that gets swipe, move and zoom events after this view has handled them.
	 */
	public ANWShareViewListener actionListener = null;
	
	/**
	 * Size of the last key frame; updateAppShareData uses it to rebuild a missing buffer. Zero
	 * means no size is known.
	 */
	private int restoredWidth = 0;
	
	private int restoredHeight = 0;
	
	/**
	 * Bitmap painted into a rebuilt app-share buffer as its starting content; released in
	 * recycleBitmaps.
	 */
	private BitmapWithKey restoredBitmapWithKey = null;
	
	/**
	 * Last slide given to displaySlide; it is repainted under the annotations whenever the buffer
	 * is recreated.
	 */
	private BitmapWithKey currentSlideWithKey = null;
	
	/**
	 * Reads the buffered bitmap under bufferedBitmapToken so it cannot be swapped while
	 * ImageController builds a bitmap from it. Returns null when there is no buffer or creation
	 * fails; out-of-memory goes to the memory controller, and other exceptions are logged only if
	 * they carry a message.
	 */
	public BitmapWithKey createRestoredBitmap() {
		try {
			synchronized (bufferedBitmapToken) {
				if (bufferedBitmapWithKey != null) {
					return ImageController.getInstance().createBitmap(bufferedBitmapWithKey.bitmap, "createRestoredBitmap");
				}
			}
		}
		catch (OutOfMemoryError oome) {
			ANWMemoryController.getInstance().outOfMemoryError(oome);
		}
		catch (Exception e) {
			String message = e.getMessage();
			if (message != null) {
				ANWDebug.log(TAG, message);
			}
		}
		return null;
	}
	
	public void setRestoredBitmapWithKey(BitmapWithKey bitmapWithKey) {
		restoredBitmapWithKey = bitmapWithKey;
		// The argument and its bitmap must be non-null, because the log line reads the bitmap's
		// size.
		ANWDebug.log(TAG, "setRestoredBitmap: "+bitmapWithKey.bitmap.getWidth()+", "+bitmapWithKey.bitmap.getHeight());
	}
	
	public BitmapWithKey getRestoredBitmap() {
		return restoredBitmapWithKey;
	}

	public void setRestoredWidth(int restoredWidth) {
		this.restoredWidth = restoredWidth;
		
		ANWDebug.log(TAG, "setRestoredWidth: "+restoredWidth);
	}
	
	public int getRestoredWidth() {
		return restoredWidth;
	}

	public void setRestoredHeight(int restoredHeight) {
		this.restoredHeight = restoredHeight;
		
		ANWDebug.log(TAG, "setRestoredHeight: "+restoredHeight);
	}
	
	public int getRestoredHeight() {
		return restoredHeight;
	}
	
	private void init(Context context) {
		updateUserCanInteract();
	}
	
	public void updateUserCanInteract() {
		// The result is stored rather than re-queried, so a role change takes effect only after
		// this is called again.
		this.userCanInteract = ANWConference.getInstance().userIsModerator() || ANWConference.getInstance().userIsPresenter();
	}
	
    public ShareMode getShareMode() {
    	return shareMode;
    }
        
    /**
     * Clearing the background forces the next key frame to allocate a new one sized to that frame.
     */
    private void switchToAppShareMode() {
    	appShareBackgroundWithKey = null;
    	shareMode = ShareMode.APPSHARE;
    }

    public void startAppShare() {
    	switchToAppShareMode();
    }
    
    public void stopAppShare() {
    	switchToSlideMode();
    }
    
    public void updateAppShareData(ANWAppShareData anwAppShareData) {
    	try {
    		Bitmap bitmap = anwAppShareData.getBitmap();
    		
    		ANWDebug.log(TAG, "UPDATE APPSHARE DATA : "+anwAppShareData.getImgFileName());
    		
    		if (bitmap != null) {
    			Canvas ic = null;
    			
    			BitmapWithKey restoredBitmapLocal = getRestoredBitmap();
    			BitmapWithKey oldRestoredBitmapLocal = null;
    			
    			// Delta frame while a buffer exists but no restored bitmap is set: ic stays null,
    			// so this tile is not drawn; it is only recycled and a refresh is requested.
    			if (restoredBitmapLocal == null && getCanvasBuffer() != null && !anwAppShareData.isKeyFrame()) {
    				ic = null;
    			}
    			else {
    				// A key frame replaces the buffer with one built from the frame bitmap and
    				// records its size for later rebuilds.
    				if (anwAppShareData.isKeyFrame()) {
    					ANWDebug.log(TAG, "UPDATE APPSHARE DATA WITH NEW KEY FRAME: "+anwAppShareData.getImgFileName());
    					
    					newCanvasBuffer(bitmap);
    			    	// Allocated only while null, i.e. on the first key frame after
    			    	// startAppShare; later key frames reuse it. The previous restored bitmap
    			    	// is kept so it can be recycled once the new background is shown.
    			    	if (appShareBackgroundWithKey == null) {
        		        	try {    		        		
        		        		oldRestoredBitmapLocal = restoredBitmapLocal;
        		        		appShareBackgroundWithKey = ImageController.getInstance().createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888, "appShareBackground");
        		        		
        		        		setImageSize(bitmap.getWidth(), bitmap.getHeight());
        		        	}
        		        	catch (OutOfMemoryError oome) {
            			        ANWMemoryController.getInstance().outOfMemoryError(oome);
            		        }
    			    	}
    			    	if (appShareBackgroundWithKey != null) {
    			    		setRestoredBitmapWithKey(appShareBackgroundWithKey);
    			    	}
    			    	ANWDebug.log(TAG, "Set restored size: "+bitmap.getWidth()+", "+bitmap.getHeight());
    			    	setRestoredWidth(bitmap.getWidth());
    			    	setRestoredHeight(bitmap.getHeight());
    				}
    				
    				// After a key frame this is the new buffer; otherwise it is whatever buffer
    				// already exists.
    				ic = getCanvasBuffer();
    				if (ic == null) {
    					// The buffer is missing: rebuild it at the remembered size and paint the
    					// restored bitmap as its base. With no recorded size, ic stays null and
    					// the tile is skipped.
    					if (getRestoredWidth() > 0 && getRestoredHeight() > 0) {
    						ANWDebug.log(TAG, "RESTORE BITMAP IN APPSHARE ("+anwAppShareData.getImgFileName()+")");
    						
    						newCanvasBuffer(getRestoredWidth(), getRestoredHeight());
    						ic = getCanvasBuffer();
    						if (ic != null) {
    							if (restoredBitmapLocal != null) {
    								ic.drawBitmap(restoredBitmapLocal.bitmap, 0, 0, paintBuffer);
    								
    								ANWDebug.log(TAG, "restoredBitmapLocal : "+restoredBitmapLocal.bitmap.getWidth()+", "+restoredBitmapLocal.bitmap.getHeight());
    							}
    						}
    						
    						if (appShareBackgroundWithKey == null) {
            		        	try {
									oldRestoredBitmapLocal = appShareBackgroundWithKey;
									appShareBackgroundWithKey = ImageController.getInstance().createBitmap(getRestoredWidth(), getRestoredHeight(), Bitmap.Config.ARGB_8888, "appShareBackgroundRestored");

									setImageSize(getRestoredWidth(), getRestoredHeight());
									ANWDebug.log(TAG, "setImageSize : "+getRestoredWidth()+", "+getRestoredHeight());
								}       		        
            		        	catch (OutOfMemoryError oome) {
        			        		ANWMemoryController.getInstance().outOfMemoryError(oome);
        		        		}
            		        	
    						}
    					}
    				}
    			}
    			// The background becomes the view image, resized to its own dimensions when
    			// force-resize is on, and the bitmap it displaced as restored bitmap is handed to
    			// ImageController for recycling.
    			if (appShareBackgroundWithKey != null) {
    				ANWDebug.log(TAG, "setImageBitmap");
    				
    				setImageBitmap(appShareBackgroundWithKey.bitmap);
    				
    				if (getForceResizeValue()) {
    					setImageSize(appShareBackgroundWithKey.bitmap.getWidth(), appShareBackgroundWithKey.bitmap.getHeight());
    				}
    				ImageController.getInstance().recycleBitmap(oldRestoredBitmapLocal, "RecycleAppShareBackground");
    			}
    			
    			if (ic != null) {
    				ANWDebug.log(TAG, "APPSHARE UPDATE - drawBitmap(origine: "+anwAppShareData.getX()+", "+anwAppShareData.getY()+" / size: "+bitmap.getWidth()+", "+bitmap.getHeight()+") - "+anwAppShareData.getImgFileName());
    				// The tile is drawn only at its own offset; for example, a 64x64 tile at (128,
    				// 256) changes only that region and leaves the rest of the earlier frame.
    				ic.drawBitmap(bitmap, anwAppShareData.getX(), anwAppShareData.getY(), paintBuffer);
    			}
    			
    			// The frame bitmap is released only after drawBitmap has read it; refresh then
    			// repaints the view.
    			anwAppShareData.recyleBitmap();
    			
    			refresh();
    		}
    	}
    	catch (Exception e) {
    		// Any failure drops this frame and logs the stack trace.
    		ANWDebug.log(TAG, Arrays.toString(e.getStackTrace()));
    	}
    }
    
    public void onClickInAppShare() {
    	try {
			ANWController.getInstance().closeActionsViews();
    	}
    	catch (Exception e) {	
    		ANWDebug.log(TAG,e);	
    	}
    }
    
    /**
     * Redisplays the last slide with the stored annotations. If no slide has been shown yet,
     * displaySlide ignores the null and nothing is drawn.
     */
    private void switchToSlideMode() {
    	shareMode = ShareMode.SLIDESVIEW;
    	displaySlide(currentSlideWithKey, annotations);
    }
    
	/**
	 * Always a full redraw: the buffer is recreated before every annotation is painted.
	 */
	public void updateAnnotations(List<ANWAnnotation> annotations) {
		setAnnotations(annotations, true);
	}
	
	/**
	 * A null bitmap is ignored completely, so neither the mode nor the current slide changes.
	 * Otherwise the image size is set before the bitmap, and annotations are drawn on a fresh
	 * buffer.
	 */
	public void displaySlide(BitmapWithKey bitmapWithKey, List<ANWAnnotation> annotations){
		if (bitmapWithKey != null) {
			try{
				this.currentSlideWithKey = bitmapWithKey;
				shareMode = ShareMode.SLIDESVIEW;
				setImageSize(bitmapWithKey.bitmap.getWidth(), bitmapWithKey.bitmap.getHeight());
				setImageBitmap(bitmapWithKey.bitmap);
	            
				setAnnotations(annotations, true);	
			}
			catch (Exception e){
				ANWDebug.log(TAG, Arrays.toString(e.getStackTrace()));
			}
		}
	}
	
	@Override
	public void recycleBitmaps() {
		// Superclass bitmaps are released first; clearing the field stops a later rebuild from
		// drawing a recycled bitmap.
		super.recycleBitmaps();
		
		if (restoredBitmapWithKey != null) {
			ImageController.getInstance().recycleBitmap(restoredBitmapWithKey, "RecycleBitmapsOfANWShareView");
			restoredBitmapWithKey = null;
		}
	}
	
    public void onClickInSlideView() {		
    	try {
			ANWController.getInstance().closeActionsViews();
    	}
    	catch (Exception e) {	
    		ANWDebug.log(TAG,e);	
    	}
    }
    
    public void onSwipeOnWhiteBoard(DIRECTION direction) {}
    
    public void onSwipeInSlideView(DIRECTION direction) {
    	try {
    		// Only a moderator or presenter in full screen can change slides. Any direction other
    		// than LEFT moves to the right.
    		if (userCanInteract && isFullScreen()) {
	    	    if (direction == DIRECTION.LEFT) {
	    	    	ANWController.getInstance().moveSlideToLeft(getContext());
	    	    }
	    	    else {
	    	    	ANWController.getInstance().moveSlideToRight(getContext());
	    	    }
    	    }
    	}
    	catch (Exception e) {	
    		ANWDebug.log(TAG,e);	
    	}
    }

    public void onClickOnWhiteBoard() {
    	try {
			ANWController.getInstance().closeActionsViews();
    	}
    	catch (Exception e) {	
    		ANWDebug.log(TAG,e);	
    	}
    }
    
    /**
     * The list is stored even in APPSHARE mode so it reappears on return to slides. When newList
     * is true, or no buffer exists, a buffer at the drawable's intrinsic size is made, the slide
     * is repainted and every annotation is drawn. Otherwise only the last annotation is added on
     * top.
     */
    public void setAnnotations(List<ANWAnnotation> annotations, boolean newList) {
    	this.annotations = annotations;
    	    	
    	if (getShareMode() != ShareMode.APPSHARE) {
    		Drawable drawable = getDrawable();
        	if (drawable == null) {
        		return;
        	}
        	
        	int originalWidth = drawable.getIntrinsicWidth();
        	int originalHeight = drawable.getIntrinsicHeight();
    		
    		Canvas ic = getCanvasBuffer();
    		if (ic == null || newList) {
    			newCanvasBuffer(originalWidth, originalHeight);
    			ic = getCanvasBuffer();
    			if (this.currentSlideWithKey != null && this.currentSlideWithKey.bitmap != null) {
    				ic.drawBitmap(this.currentSlideWithKey.bitmap, 0, 0, paintBuffer);
    			}
    		}    		
        	drawAnnotations(newList);
        	refresh();
    	}
    }
    
    /**
     * When all is false the list must be non-empty, because only its last element is read.
     */
    private void drawAnnotations(boolean all){   	
    	Canvas ic = getCanvasBuffer();
    	if (this.annotations != null) {
    		ANWAnnotation[] annotationsToDraw;
    		if (all) {
    			annotationsToDraw = this.annotations.toArray(new ANWAnnotation[annotations.size()]);
    		} else {
    			annotationsToDraw = new ANWAnnotation[]{annotations.get(annotations.size() - 1)};
    		}
    		
    		for (ANWAnnotation annotation : annotationsToDraw) {
    			// Style, colour and width are reset for each annotation because the text cases
    			// switch the shared paint to FILL.
    			paintBuffer.setStyle(Paint.Style.STROKE);
    			paintBuffer.setColor(Color.parseColor(annotation.getColor()));
    			paintBuffer.setStrokeWidth(2);
    			// Types without a case draw nothing. For circles and rectangles, P3 and P4 are a
    			// width and height added to P1 and P2; for example, P1 = 10 and P3 = 20 give left
    			// 17.5 and right 52.5.
    			switch(annotation.getType()) {
    				case 1: // line
    					ic.drawLine(Float.parseFloat(annotation.getP1()) * scaleOffset, Float.parseFloat(annotation.getP2()) * scaleOffset, Float.parseFloat(annotation.getP3()) * scaleOffset, Float.parseFloat(annotation.getP4()) * scaleOffset, paintBuffer);
    					break;
    				case 2: // arrow
    					drawArrow(ic, Float.parseFloat(annotation.getP1()) * scaleOffset, Float.parseFloat(annotation.getP2()) * scaleOffset, Float.parseFloat(annotation.getP3()) * scaleOffset, Float.parseFloat(annotation.getP4()) * scaleOffset);
    					break;
    				case 8: // circle
    					ic.drawOval(new RectF(Float.parseFloat(annotation.getP1()) * scaleOffset, Float.parseFloat(annotation.getP2()) * scaleOffset, 
    							(Float.parseFloat(annotation.getP1()) + Float.parseFloat(annotation.getP3())) * scaleOffset, (Float.parseFloat(annotation.getP2()) + Float.parseFloat(annotation.getP4())) * scaleOffset), paintBuffer);
    					break;
    				case 4: // rectangle
    					ic.drawRect(Float.parseFloat(annotation.getP1()) * scaleOffset, Float.parseFloat(annotation.getP2()) * scaleOffset, 
    							(Float.parseFloat(annotation.getP1()) + Float.parseFloat(annotation.getP3())) * scaleOffset, (Float.parseFloat(annotation.getP2()) + Float.parseFloat(annotation.getP4())) * scaleOffset, paintBuffer);
    					break;
    				case 16: // check mark
    					paintBuffer.setTextSize(textSize);
    					paintBuffer.setStyle(Paint.Style.FILL);
    					// The check mark is drawn as a text glyph made from an HTML character
    					// entity and placed like a text annotation.
    					ic.drawText(Html.fromHtml("&#10004;").toString(), Float.parseFloat(annotation.getP1()) * scaleOffset, (Float.parseFloat(annotation.getP2()) + textOffset) * scaleOffset, paintBuffer);
    					break;
    				case 32: // text
    					paintBuffer.setTextSize(textSize);
    					paintBuffer.setStyle(Paint.Style.FILL);
    					ic.drawText(annotation.getP5(), Float.parseFloat(annotation.getP1()) * scaleOffset, (Float.parseFloat(annotation.getP2()) + textOffset) * scaleOffset, paintBuffer);
    					break;
    			}
    		}
    		// postInvalidate schedules a redraw and can be called from a non-UI thread.
    		postInvalidate();
    	}
    	else postInvalidate();
    }
    
    /**
     * Draws the shaft, then rotates the unit direction by plus and minus 30 degrees and steps
     * arrowLength back from the tip. For (0,0) to (100,0), the head points are (91.34, -5) and
     * (91.34, 5). Equal endpoints give a zero denominator and NaN head points.
     */
    private void drawArrow(Canvas ic, float x1, float y1, float x2, float y2){
    	ic.drawLine(x1, y1, x2, y2, paintBuffer);
    	
    	double diffX = x2 - x1;
    	double diffY = y2 - y1;
    	double denominator = Math.sqrt(Math.pow(diffX, 2) + Math.pow(diffY, 2));
    	
    	double p1X = x2 - arrowLength * (diffX * Math.cos(arrowAngle1) - diffY * Math.sin(arrowAngle1))/denominator;
    	double p1Y = y2 - arrowLength * (diffX * Math.sin(arrowAngle1) + diffY * Math.cos(arrowAngle1))/denominator;
    	
    	double p2X = x2 - arrowLength * (diffX * Math.cos(arrowAngle2) - diffY * Math.sin(arrowAngle2))/denominator;
    	double p2Y = y2 - arrowLength * (diffX * Math.sin(arrowAngle2) + diffY * Math.cos(arrowAngle2))/denominator;
    	
    	ic.drawLine(x2, y2, (float)p1X, (float)p1Y, paintBuffer);
    	ic.drawLine(x2, y2, (float)p2X, (float)p2Y, paintBuffer);
    }
	
	/**
	 * Created in each constructor but not added to any layout here; callers place it through
	 * getCursorView.
	 */
	private ImageView cursorView;
	/**
	 * The cursor image is looked up again only when the incoming type differs from this one.
	 */
	private String oldCursorType = "";
	/**
	 * View-space start point of the next cursor animation.
	 */
	private float[] oldCursorPositions = {0f, 0f};
	
	/**
	 * Last movement received; it is replayed on move and zoom so the cursor follows the panned or
	 * zoomed image.
	 */
	private ANWCursorMovement oldCursorMovement = null;
	
	/**
	 * init reads the conference roles, and the cursor ImageView is built with the same arguments
	 * as this view.
	 */
	public ANWShareView(Context context) {
        super(context);
        init(context);
        cursorView = new ImageView(context);
    }

    public ANWShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        cursorView = new ImageView(context, attrs);
    }

    public ANWShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        cursorView = new ImageView(context, attrs, defStyle);
    }
    
	public ImageView getCursorView() {
		return this.cursorView;
	}

	/**
	 * Image coordinates are scaled by the ratios, mapped through the image matrix into view space,
	 * then offset by 10. For example, (200,100) with scale 2 and translate (30,0) becomes
	 * (430,200) and then (420,190). The view animates there over 500 ms and holds the end position
	 * with setFillAfter.
	 */
	public void updateCursor(ANWCursorMovement movement) {
		try {
			oldCursorMovement = movement;
			
			float[] pointCoordinates = new float[2];
			
			pointCoordinates[0] = movement.getX() * getRatioCursorX();
			pointCoordinates[1] = movement.getY() * getRatioCursorY();

			this.getImageMatrix().mapPoints(pointCoordinates);
			
			pointCoordinates[0] = pointCoordinates[0] - ecartX;
			pointCoordinates[1] = pointCoordinates[1] - ecartY;
			
	        TranslateAnimation anim;
	        
			if (!this.oldCursorType.equals(movement.getCursorType())) {
				this.oldCursorType = movement.getCursorType();
				BitmapWithKey bitmapWithKey = CacheCursor.CACHE.getCursor(this.oldCursorType);
				cursorView.setImageBitmap(bitmapWithKey.bitmap);
			}

			anim = new TranslateAnimation(oldCursorPositions[0], pointCoordinates[0], oldCursorPositions[1], pointCoordinates[1]);
			
	        anim.setDuration(500);
	        anim.setFillAfter(true);
	        cursorView.startAnimation(anim);
	        // Remembering the end point makes the next animation start where this one finished.
	        oldCursorPositions[0] = pointCoordinates[0];
	        oldCursorPositions[1] = pointCoordinates[1];
	        ANWDebug.log(TAG, String.format("NEW CURSOR POSITION: %1$s, %2$s", pointCoordinates[0], pointCoordinates[1]));
		}
		catch (Exception e) {
			ANWDebug.log(TAG,Arrays.toString(e.getStackTrace()));
		}
    }
    
    /**
     * Both ratios return 1, so movement coordinates reach the matrix unscaled.
     */
    public float getRatioCursorX() {
		return 1f;
	}
		
	public float getRatioCursorY() {
		return 1f;
	}
    
    /**
     * The superclass handles the click first; every mode then closes the action views.
     */
    @Override
    public void onClick() {
    	try {
	    	super.onClick();
	    	switch (shareMode) {
	    		case WHITEBOARD :
	    			onClickOnWhiteBoard();
	    			break;
	    		case SLIDESVIEW :
	    			onClickInSlideView();
	    			break;
	    		case APPSHARE :
	    			onClickInAppShare();
	    			break;
	    		default:
	    	}
    	}
    	catch (Exception e) {	
    		ANWDebug.log(TAG,e);	
    	}
    }
    
    /**
     * App-share swipes reach only the listener; slide swipes can also change slides.
     */
    @Override
    public void onSwipe(DIRECTION direction) {
    	try {
    		super.onSwipe(direction);
    		switch (shareMode) {
        		case WHITEBOARD :
        			onSwipeOnWhiteBoard(direction);
        			break;
        		case SLIDESVIEW :
        			onSwipeInSlideView(direction);
        			break;
        		default:
        	}
    		
    		if (actionListener != null) {
    			actionListener.onSwipe(direction);
    		}
    	}
    	catch (Exception e) {
    		ANWDebug.log(TAG,e);	
    	}
    }
    
    /**
     * The cursor is re-placed only when a listener is set, because both calls sit inside the
     * listener check.
     */
    @Override
    public void onMove() {
    	try {	
	    	super.onMove();
	    	if (actionListener != null) {
	    		if (oldCursorMovement != null) {
	    			updateCursor(oldCursorMovement);
	    		}
	    		actionListener.onMove();
	    	} 
    	}
    	catch (Exception e) {
    		ANWDebug.log(TAG,e);	
    	}
    }
    
    /**
     * Same as onMove: the cursor is replayed against the new zoom only when a listener exists.
     */
    @Override
    public void onZoom() {
    	try {
	    	super.onZoom();
	    	if (actionListener != null) {
	    		if (oldCursorMovement != null) {
	    			updateCursor(oldCursorMovement);
	    		}
	    		actionListener.onZoom();
	    	} 
    	}
    	catch (Exception e) {
    		ANWDebug.log(TAG,e);	
    	}
    }

}
