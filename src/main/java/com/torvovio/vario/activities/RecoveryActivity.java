/*
 * Recovery screen whose single button asks the update server for the dongle firmware version to
 * recover with. On success it opens UpdateActivity with that result marked as a dongle recovery.
 * Failures are logged and leave the user on this screen.
 */
package com.torvovio.vario.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.update.UpdateCheckResult;
import com.torvovio.update.UpdateChecker;
import com.torvovio.vario.R;
import com.torvovio.vario.listeners.IUpdateCheckListener;

import java.io.IOException;
import java.util.logging.Level;

public class RecoveryActivity extends Activity {
	/**
	 * Built during field initialisation, before onCreate, with this activity as its context.
	 */
	FbLogger logger = new FbLogger(this, RecoveryActivity.class.getSimpleName());
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recovery);
		
		Button recoverNow = (Button) findViewById(R.id.recover_now);
		recoverNow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UpdateChecker updateChecker = new UpdateChecker(getApplicationContext());
                try {
                    // Failures can arrive two ways: through errorOccurred on the listener, or as
                    // an IOException thrown by the call itself. Both are logged with the same
                    // message.
                    updateChecker.checkForFirmwareUpdate(true, new IUpdateCheckListener() {
                        public void errorOccurred(Exception ex) {
                        	logger.log(Level.SEVERE,
                                    "Unable to get recovery version from update server", ex);
                        }

                        // UpdateActivity receives the check result as an extra, with update_type
                        // set to dongle and the recovering flag set to true.
                        public void checkComplete(UpdateCheckResult updateCheck) {
                            Intent intent = new Intent(getApplicationContext(), UpdateActivity.class);
                            intent.putExtra("update_type", "dongle");
                            intent.putExtra("update_details", updateCheck);
                            intent.putExtra("recovering", true);

                            startActivity(intent);
                        }
                    });
                } catch (IOException ex) {
                	logger.log(Level.SEVERE,
                            "Unable to get recovery version from update server", ex);
                }
			}
		});
	}
}
