/*
 * Tutorial page made only of the beep layout; newInstance builds it with no arguments.
 */
package com.torvovio.vario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvovio.vario.R;

/**
 * Tutorial page: beep.
 */
public class TutorialBeepFragment extends TutorialFragmentBase {

    public static TutorialBeepFragment newInstance() {
        return new TutorialBeepFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tutorial_beep, container, false);
    }
}
