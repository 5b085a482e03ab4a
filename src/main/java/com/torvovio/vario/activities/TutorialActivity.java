/*
 * Shows the tutorial as swipeable pages in a fixed portrait orientation. When the pages report
 * completion, it records the tutorial as shown and moves to the next startup screen chosen by
 * StartupManager.
 */
package com.torvovio.vario.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.torvovio.licensing.TutorialLicenseManager;
import com.torvovio.vario.R;
import com.torvovio.vario.StartupManager;
import com.torvovio.vario.adapters.TutorialPageAdapter;
import com.torvovio.vario.listeners.ITutorialDoneListener;

public class TutorialActivity extends ActivityBase implements
		ITutorialDoneListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tutorial_parent);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ViewPager viewPager = (ViewPager) findViewById(R.id.pages);
		TutorialPageAdapter pageAdapter = new TutorialPageAdapter(getSupportFragmentManager());
		pageAdapter.setListener(this);
		viewPager.setAdapter(pageAdapter);
	}

	/**
	 * The tutorial is recorded as shown before StartupManager is asked for the next screen.
	 * StartupManager maps TutorialActivity to ParentActivity.
	 */
	public void done() {
		TutorialLicenseManager licenseManager = new TutorialLicenseManager(this);
		licenseManager.setLicenseAccepted();

		// move to next
		StartupManager startupManager = new StartupManager(getApplicationContext());
		Intent intent = new Intent(getApplicationContext(),
				startupManager.getNextActivity(TutorialActivity.class));
		// Clearing the task removes the startup screens, so Back from the main screen does not
		// return to the tutorial.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
}
