/*
 * Displays the EULA layout and wires its two buttons. Accept stores the flag through
 * EulaLicenseManager, then starts whatever StartupManager names as the step after this activity.
 * Reject only finishes.
 */
package com.torvovio.vario.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torvovio.licensing.EulaLicenseManager;
import com.torvovio.vario.R;
import com.torvovio.vario.StartupManager;

/**
 * Shows the EULA. Accepting records it and moves on to the next startup step; rejecting closes
 * the app without recording anything.
 */
public class EulaDisplayLicenseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eula);

		findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new EulaLicenseManager(EulaDisplayLicenseActivity.this).setLicenseAccepted();

				StartupManager startupManager = new StartupManager(getApplicationContext());
				startActivity(new Intent(getApplicationContext(), startupManager.getNextActivity(EulaDisplayLicenseActivity.class)));
				// Finishing removes the EULA from the back stack, so Back from the next screen
				// does not return here.
				finish();
			}
		});

		findViewById(R.id.reject).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
