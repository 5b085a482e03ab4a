/*
 * Tutorial page made only of the history layout; newInstance builds it with no arguments.
 */
package com.torvovio.vario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvovio.vario.R;

/**
 * Tutorial page: history.
 */
public class TutorialHistoryFragment extends TutorialFragmentBase {

    public static TutorialHistoryFragment newInstance() {
        return new TutorialHistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tutorial_history, container, false);
    }
}
