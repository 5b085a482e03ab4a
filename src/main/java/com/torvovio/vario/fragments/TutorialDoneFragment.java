/*
 * Final tutorial page: it inflates the done layout and passes each click on its done button to the
 * listener given through setListener.
 */
package com.torvovio.vario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvovio.vario.R;
import com.torvovio.vario.listeners.ITutorialDoneListener;

/**
 * Last tutorial page: its button tells the listener that the tutorial is done.
 */
public class TutorialDoneFragment extends TutorialFragmentBase {
    /**
     * Starts as null and is only set through setListener, so setListener must be called before the
     * done button can be clicked.
     */
    private ITutorialDoneListener listener = null;

    public static TutorialDoneFragment newInstance() {
        return new TutorialDoneFragment();
    }

    public void setListener(ITutorialDoneListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_done, container, false);
        // The click handler reads the field when the click happens, so a listener set after the
        // view is created is still used.
        view.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.done();
            }
        });
        return view;
    }
}
