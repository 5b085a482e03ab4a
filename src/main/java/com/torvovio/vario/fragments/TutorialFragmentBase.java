/*
 * Bare support-library fragment with a factory method; onViewCreated only calls the superclass and
 * no view is created here.
 */
package com.torvovio.vario.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public class TutorialFragmentBase extends Fragment {

    public static TutorialFragmentBase newInstance() {
        return new TutorialFragmentBase();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
