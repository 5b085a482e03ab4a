/*
 * Hosts the flight log list and, on demand, a flight's journal in the right-hand container. A flag
 * marks the log as stale. The log is refreshed on resume and on each back-stack change, but only
 * while the flag is set. The flag is cleared only once the log fragment is actually showing.
 */
package com.torvovio.vario.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.torvovio.vario.R;
import com.torvovio.vario.fragments.FlightJournalFragment;
import com.torvovio.vario.fragments.FlightLogFragment;
import com.torvovio.vario.listeners.IFlightListener;

public class FlightActivity extends ActivityBase implements
		IFlightListener {
	private boolean isRefreshNeeded = true;
	
	public FlightActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flight_parent);
		
		// On a single-pane layout, the log is added only when the right container does not already
		// hold one, so a recreated activity does not stack a second copy.
		if (!isMultiFragmentLayout()
				&& !(getSupportFragmentManager().findFragmentById(R.id.right) instanceof FlightLogFragment)) {
			FlightLogFragment flightLogFragment = FlightLogFragment
					.newInstance();
			flightLogFragment.setHasOptionsMenu(true);
			flightLogFragment.setListener(this);
			setRightFragment(flightLogFragment);
		}

		// Going back from a journal to the log triggers this listener, which refreshes the log if
		// something marked it stale meanwhile.
		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					public void onBackStackChanged() {
						if (isRefreshNeeded) {
							refreshFlightLog();
						}
					}
				});
	}

	protected void onResume() {
		super.onResume();
		
		if (isRefreshNeeded) {
			refreshFlightLog();
		}
	}

	public void showFlight(long flightId) {
		FlightJournalFragment flightDetailsFragment = FlightJournalFragment.newInstance(flightId);
		flightDetailsFragment.setListener(this);
		addRightFragment(flightDetailsFragment, true);
	}

	/**
	 * popBackStackImmediate pops synchronously, so the log fragment is back in the container when
	 * refreshFlightLog looks for it. The refresh here happens whatever the flag is.
	 */
	public void popBackStack(boolean refresh) {
		getSupportFragmentManager().popBackStackImmediate();
		refreshFlightLog();
	}
	
	public void refreshNeeded() {
		isRefreshNeeded = true;
	}
	
	/**
	 * If the right container holds a journal instead of the log, nothing happens and the flag
	 * stays set, so the refresh runs once the log is visible again.
	 */
	private void refreshFlightLog() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.right);
		if (fragment instanceof FlightLogFragment) {
			((FlightLogFragment) fragment).forceRefresh();
			isRefreshNeeded = false;
		}
	}
}
