/*
 * Empty support-library fragment with no view or behaviour of its own.
 */
package com.torvovio.vario.fragments;

import android.support.v4.app.Fragment;

public class RightFragment extends Fragment {
    public RightFragment() {

    }
}
