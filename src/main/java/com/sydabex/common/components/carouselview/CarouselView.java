package com.sydabex.common.components.carouselview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Pages that slide sideways, with a row of circles at the bottom that marks the current page.
 * The pages come from a ViewListener, one view a position. Once played, the carousel moves on by
 * itself every few seconds until it is paused. Touches that another view receives can be handed
 * to onTouchEvent, so the pages can be swiped from under an overlay.
 */
public class CarouselView extends FrameLayout {

    public interface ViewListener {
        View setViewForPosition(int position);
    }

    private static final long SLIDE_INTERVAL = 3500;
    private static final float INDICATOR_RADIUS_DP = 4;
    private static final float INDICATOR_SPACING_DP = 14;
    private static final float INDICATOR_BOTTOM_DP = 16;

    private final ViewPager mViewPager;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewListener mViewListener;
    private int mPageCount;
    private int mPageColor = 0x80FFFFFF;
    private int mFillColor = Color.WHITE;
    private boolean mIndicatorVisible = true;

    private final Runnable mSlide = new Runnable() {
        @Override
        public void run() {
            int count = mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
            if (count > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count, true);
            }
            postDelayed(this, SLIDE_INTERVAL);
        }
    };

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        mViewPager.setId(View.generateViewId());
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewPager.setAdapter(new PagesAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
    }

    public void setViewListener(ViewListener viewListener) {
        mViewListener = viewListener;
        notifyPagesChanged();
    }

    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        notifyPagesChanged();
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        invalidate();
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPager.addOnPageChangeListener(listener);
    }

    /** The colour of the circles of the other pages. */
    public void setPageColor(int color) {
        mPageColor = color;
        invalidate();
    }

    /** The colour of the current page's circle. */
    public void setFillColor(int color) {
        mFillColor = color;
        invalidate();
    }

    public void setIndicatorVisibility(boolean visible) {
        mIndicatorVisible = visible;
        invalidate();
    }

    public void playCarousel() {
        removeCallbacks(mSlide);
        postDelayed(mSlide, SLIDE_INTERVAL);
    }

    public void pauseCarousel() {
        removeCallbacks(mSlide);
    }

    /**
     * Stops the slides and lets go of the pages and listeners.
     */
    public void cleanUp() {
        pauseCarousel();
        mViewPager.clearOnPageChangeListeners();
        mViewPager.setAdapter(null);
        mViewListener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mViewPager.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        pauseCarousel();
        super.onDetachedFromWindow();
    }

    /**
     * Draws the indicator over the pages.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
        if (!mIndicatorVisible || count < 2) return;
        float density = getResources().getDisplayMetrics().density;
        float spacing = INDICATOR_SPACING_DP * density;
        float x = getWidth() / 2f - spacing * (count - 1) / 2f;
        float y = getHeight() - INDICATOR_BOTTOM_DP * density;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mViewPager.getCurrentItem() ? mFillColor : mPageColor);
            canvas.drawCircle(x + i * spacing, y, INDICATOR_RADIUS_DP * density, mPaint);
        }
    }

    private void notifyPagesChanged() {
        if (mViewPager.getAdapter() != null) {
            mViewPager.getAdapter().notifyDataSetChanged();
        }
        invalidate();
    }

    /**
     * Has pages only once both the listener and the count are known. A page view may be handed
     * out again after it was destroyed, so it is taken off its old parent first.
     */
    private class PagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mViewListener == null ? 0 : mPageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = mViewListener.setViewForPosition(position);
            if (page != null) {
                if (page.getParent() instanceof ViewGroup) {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
                container.addView(page);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }
    }
}
