/*
 * Overrides five Fragment lifecycle callbacks so that subclasses override a matching hook instead,
 * and the framework's super call is never skipped. The hooks for view creation, activity creation,
 * resume and pause run after super. onDestroyViewExtended runs before super.
 */
package com.sydabex.vision.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the fragments of the vision screens: the lifecycle calls reach the *Extended hooks,
 * which the fragments override as they need.
 */
public class FragmentBase extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = onCreateViewExtended(inflater, container, savedInstanceState);
        // A null from the hook falls back to Fragment's own onCreateView, so a subclass that
        // builds no view keeps the default behaviour.
        return (view != null) ? view : super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onActivityCreatedExtended(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeExtended();
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseExtended();
    }

    @Override
    public void onDestroyView() {
        // Before super, so a subclass can still reach its views while it releases them.
        onDestroyViewExtended();
        super.onDestroyView();
    }

    public View onCreateViewExtended(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreatedExtended(@Nullable Bundle savedInstanceState) { }

    public void onResumeExtended() { }

    public void onPauseExtended() { }

    public void onDestroyViewExtended() { }

    public FragmentActivityBase getFragmentActivityBase() {
        // Throws ClassCastException when the host activity is not a FragmentActivityBase; before
        // attach or after detach getActivity is null, and so is the result.
        return (FragmentActivityBase) getActivity();
    }
}
