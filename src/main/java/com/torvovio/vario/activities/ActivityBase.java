package com.torvovio.vario.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.torvovio.vario.R;

/**
 * Base of the app's fragment screens. A two-pane layout has a left pane (R.id.left); the right
 * pane (R.id.right) holds the fragment that is shown.
 */
public class ActivityBase extends FragmentActivity {
	public boolean isMultiFragmentLayout() {
		// A single-pane layout has no R.id.left, so null here means one pane.
		return findViewById(R.id.left) != null;
	}

	public void setRightFragment(Fragment fragment) {
		// replace removes whatever the right pane held. No back stack entry is added, so Back does
		// not bring the old fragment back.
		getSupportFragmentManager().beginTransaction().replace(R.id.right, fragment).commit();
	}

	public void addRightFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.right, fragment);
		if (addToBackStack) {
			// The entry is unnamed and can only be popped in order, not by name.
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}
}
