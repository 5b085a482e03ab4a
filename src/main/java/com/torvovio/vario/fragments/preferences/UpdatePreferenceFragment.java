/*
 * Handles clicks on the two update-check preferences. Each click shows a checking dialog that
 * cannot be cancelled and starts an UpdateChecker, whose listener callbacks then replace that
 * dialog with a result. The result is an up-to-date notice, an offer that opens UpdateActivity
 * with the update type and the check result, or an error message chosen by the exception's type.
 * Clicks on any other preference go to the base class.
 */
package com.torvovio.vario.fragments.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.update.UpdateCheckResult;
import com.torvovio.update.UpdateChecker;
import com.torvovio.vario.R;
import com.torvovio.vario.activities.UpdateActivity;
import com.torvovio.vario.exceptions.FirmwareUpdateException;
import com.torvovio.vario.listeners.IUpdateCheckListener;

import java.io.IOException;
import java.util.logging.Level;

/**
 * Update settings: checks for an app or flight pod update when asked, and offers the update found
 * through UpdateActivity.
 */
@TargetApi(11)
public class UpdatePreferenceFragment extends PreferenceFragment {
	/**
	 * Static and replaced on every onCreate; errorOccurred uses it, so onCreate must run before
	 * any check can fail.
	 */
	private static FbLogger logger = null;
	/**
	 * Must match the keys in the preference xml; onPreferenceTreeClick compares against these
	 * exact strings.
	 */
	public static final String PREF_CHECK_APP_UPDATE = "preference_check_app_update";
	public static final String PREF_CHECK_DONGLE_UPDATE = "preference_check_dongle_update";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger = new FbLogger(getActivity(), UpdatePreferenceFragment.class.getSimpleName());

		// The "resource" argument must hold the name of an xml resource in this package, because
		// the id is looked up by that name at run time.
		int resId = getActivity().getResources().getIdentifier(getArguments().getString("resource"), "xml", getActivity().getPackageName());
		addPreferencesFromResource(resId);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Returning true tells the framework that this click is handled.
		boolean result = true;

		if (preference.getKey().equals(PREF_CHECK_APP_UPDATE)) {
			checkForUpdate(UpdateActivity.EXTRA_TYPE_APP);
		} else if (preference.getKey().equals(PREF_CHECK_DONGLE_UPDATE)) {
			checkForUpdate(UpdateActivity.EXTRA_TYPE_DONGLE);
		} else {
			result = super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		return result;
	}

	/**
	 * Shows the checking dialog while the checker asks the update server, then what it found.
	 */
	private void checkForUpdate(final String type) {
		final Activity activity = getActivity();
		// Any type other than the app type is treated as a flight pod (dongle) check.
		final boolean isApp = type.equals(UpdateActivity.EXTRA_TYPE_APP);
		final int title = isApp ? R.string.pref_update_check_app_dialog_title : R.string.pref_update_check_dongle_dialog_title;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setView(activity.getLayoutInflater().inflate(R.layout.dialog_update_checker, null));
		// The dialog cannot be cancelled, so it stays up until a listener callback dismisses it.
		builder.setCancelable(false);
		final AlertDialog checking = builder.show();

		IUpdateCheckListener listener = new IUpdateCheckListener() {
			public void checkComplete(final UpdateCheckResult result) {
				// The dialog is dismissed before the isFinishing test, so it is removed even when
				// the activity is going away.
				checking.dismiss();
				// If the activity is finishing, no new dialog is built on its window.
				if (activity.isFinishing()) {
					return;
				}

				if (!result.isUpdateAvailable()) {
					showMessage(activity, title, isApp ? R.string.pref_update_app_up_to_date_dialog : R.string.pref_update_dongle_up_to_date_dialog);
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.pref_update_update_available_dialog_title);
				// The new version is passed as the format argument of the message string.
				builder.setMessage(activity.getString(isApp ? R.string.pref_update_app_update_available_dialog_message
						: R.string.pref_update_dongle_update_available_dialog_message, result.getNewVersion()));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity, UpdateActivity.class);
						intent.putExtra(UpdateActivity.EXTRA_UPDATE_TYPE, type);
						// The whole check result goes to UpdateActivity, so it can act on the
						// update without checking again.
						intent.putExtra(UpdateActivity.EXTRA_UPDATE_DETAILS, result);
						activity.startActivity(intent);
					}
				});
				// With a null listener, No only closes the dialog.
				builder.setNegativeButton(R.string.no, null);
				builder.show();
			}

			// The same handler receives checker failures and the IOException caught below, so
			// every failure path dismisses the checking dialog.
			public void errorOccurred(Exception exception) {
				logger.log(Level.WARNING, "Update check failed", exception);
				checking.dismiss();
				if (activity.isFinishing()) {
					return;
				}

				// The checker throws or reports an IOException when the server can't be reached, and
				// a FirmwareUpdateException while the pod's versions are not yet read.
				if (exception instanceof IOException) {
					showMessage(activity, R.string.pref_update_connection_error_title, R.string.pref_update_connection_error_message);
				} else if (exception instanceof FirmwareUpdateException) {
					showMessage(activity, R.string.pref_update_still_reading_from_pod_error_title, R.string.pref_update_still_reading_from_pod_error_message);
				} else {
					showMessage(activity, R.string.pref_update_general_error_title, R.string.pref_update_general_error_message);
				}
			}
		};

		UpdateChecker updateChecker = new UpdateChecker(activity.getApplicationContext());
		try {
			if (isApp) {
				updateChecker.checkForAppUpdate(listener);
			} else {
				// Only the dongle path calls the firmware check.
				updateChecker.checkForFirmwareUpdate(false, listener);
			}
		} catch (IOException e) {
			// A synchronous IOException goes through the listener, so the user gets the same
			// connection message as for a failure reported later.
			listener.errorOccurred(e);
		}
	}

	/**
	 * Builds a dialog with only an OK button; each call shows one new dialog.
	 */
	private static void showMessage(Activity activity, int title, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
}
