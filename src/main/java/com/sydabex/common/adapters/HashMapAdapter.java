/*
 * The adapter serves a snapshot list by position, and refresh builds a new list and swaps it in,
 * so later changes to the map show only after another refresh. getView inflates a row only when
 * none is recycled, then hands the row, key and value to the subclass's getView.
 */
package com.sydabex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list adapter over the entries of a map, sorted by the given comparator. Rows are inflated
 * from one layout and filled by the subclass.
 */
public abstract class HashMapAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected List<Map.Entry<String, T>> mSortedDataList = new ArrayList<>();
    private final int mLayoutRes;
    private final Comparator<Map.Entry<String, T>> mComparator;

    public HashMapAdapter(Context context, int layoutRes, HashMap<String, T> items, Comparator<Map.Entry<String, T>> comparator) {
        mContext = context;
        mLayoutRes = layoutRes;
        mComparator = comparator;
        refresh(items);
    }

    /** Takes the map's current entries and sorts them again. */
    public synchronized void refresh(HashMap<String, T> items) {
        List<Map.Entry<String, T>> list = new ArrayList<>();
        if (items != null) {
            for (Map.Entry<String, T> entry : items.entrySet()) {
                // Each entry is copied, so the list keeps the key and value as they were at
                // refresh time rather than live entries of the map.
                list.add(new HashMap.SimpleEntry<>(entry.getKey(), entry.getValue()));
            }
        }
        // With a null comparator the rows keep the map's iteration order.
        if (mComparator != null) {
            Collections.sort(list, mComparator);
        }
        mSortedDataList = list;
    }

    @Override
    public int getCount() {
        return mSortedDataList.size();
    }

    @Override
    public Map.Entry<String, T> getItem(int position) {
        return mSortedDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayoutRes, parent, false);
        }
        Map.Entry<String, T> entry = getItem(position);
        // Rows reached through this path always get showUpdateButtons set to true.
        return getView(position, convertView, parent, entry.getKey(), entry.getValue(), true);
    }

    protected abstract View getView(int position, View convertView, ViewGroup parent, String key, T item, boolean showUpdateButtons);
}
