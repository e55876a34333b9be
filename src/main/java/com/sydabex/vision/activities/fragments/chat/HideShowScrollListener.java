package com.sydabex.vision.activities.fragments.chat;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Tells which way a list scrolls (down or up, as the finger moves the content) and when its first
 * item is fully shown again.
 */
public abstract class HideShowScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager mLayoutManager;

    public HideShowScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy > 0) {
            onScrollDown();
        } else if (dy < 0) {
            onScrollUp();
        }
        if (dy != 0 && mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
            onScrollToFirstItem();
        }
    }

    public abstract void onScrollDown();

    public abstract void onScrollUp();

    public abstract void onScrollToFirstItem();
}
