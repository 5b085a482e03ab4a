package com.torvovio.vario.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torvovio.vario.R;
import com.torvovio.vario.StartupManager;

/**
 * First startup screen: shows the loading layout and hands over to the next startup step.
 */
public class LoadingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);

		// The startup manager decides what follows LoadingActivity.
		StartupManager startupManager = new StartupManager(getApplicationContext());
		startActivity(new Intent(getApplicationContext(), startupManager.getNextActivity(LoadingActivity.class)));
		// finish() keeps the loading screen off the back stack.
		finish();
	}
}
