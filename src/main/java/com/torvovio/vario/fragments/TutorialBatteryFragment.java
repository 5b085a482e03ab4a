/*
 * Tutorial page made only of the battery layout; newInstance builds it with no arguments.
 */
package com.torvovio.vario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvovio.vario.R;

/**
 * Tutorial page: battery.
 */
public class TutorialBatteryFragment extends TutorialFragmentBase {

    public static TutorialBatteryFragment newInstance() {
        return new TutorialBatteryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tutorial_battery, container, false);
    }
}
