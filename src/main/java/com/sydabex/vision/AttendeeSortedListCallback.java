package com.sydabex.vision;

import android.support.v7.util.SortedList;

import com.sydabex.vision.models.Attendee;

/**
 * Keeps the attendees to display in the order of their main id, the one id that stays the same
 * while an attendee is in the list (names and roles change, ids are only ever filled in).
 * Nothing is bound to the list, so its change notifications go nowhere.
 */
public class AttendeeSortedListCallback extends SortedList.Callback<Attendee> {

    @Override
    public int compare(Attendee first, Attendee second) {
        return first.getMainId().compareTo(second.getMainId());
    }

    @Override
    public boolean areItemsTheSame(Attendee first, Attendee second) {
        return first.getMainId().equals(second.getMainId());
    }

    @Override
    public boolean areContentsTheSame(Attendee oldItem, Attendee newItem) {
        return oldItem.toString().equals(newItem.toString());
    }

    @Override
    public void onChanged(int position, int count) {
    }

    @Override
    public void onInserted(int position, int count) {
    }

    @Override
    public void onRemoved(int position, int count) {
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
    }
}
