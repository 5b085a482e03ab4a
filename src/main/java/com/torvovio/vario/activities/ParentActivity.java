/*
 * Runs the main screen and keeps its look in step with the dongle connection. onCreate attaches
 * the vario fragment, registers for local cell-status broadcasts, builds the analytics list, and
 * starts and binds the Bluetooth service. Connection changes arrive either as broadcasts or
 * through the bound service, and both end in the fragment's setConnected and the ThemeManager
 * backgrounds. The options menu toggles a flight through FlightManager, asking first when
 * confirmation is required, and tells every analytics object about take-off or landing.
 */
package com.torvovio.vario.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;
import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.analytics.BugsenseAnalytics;
import com.torvovio.vario.analytics.FlurryAnalytics;
import com.torvovio.vario.analytics.IAnalytics;
import com.torvovio.vario.broadcasts.CellStatusBroadcasts;
import com.torvovio.vario.exceptions.FlightException;
import com.torvovio.vario.flights.FlightManager;
import com.torvovio.vario.fragments.VarioPhoneFragment;
import com.torvovio.vario.fragments.preferences.DonglePreferenceFragment;
import com.torvovio.vario.listeners.IVarioPhoneListener;
import com.torvovio.vario.services.AcousticVarioService;
import com.torvovio.vario.services.BluetoothService;
import com.torvovio.vario.services.IDongleService;
import com.torvovio.vario.theme.ThemeManager;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * The main screen: hosts the vario fragment, binds the dongle service, starts the phone's
 * acoustic vario and the analytics, and takes off and lands from its menu.
 */
public class ParentActivity extends ActivityBase implements IVarioPhoneListener {
	private FbLogger logger = null;
	private VarioPhoneFragment varioPhoneFragment = null;
	private ArrayList<IAnalytics> analytics = null;
	private BroadcastReceiver statusReceiver = null;
	private ThemeManager themeManager = null;
	/**
	 * Holds the last status received by broadcast; until one arrives the screen treats the dongle
	 * as disconnected. An unauthorised value here overrides whatever the service reports.
	 */
	private String connectionState = CellStatusBroadcasts.CONNECTION_STATUS_DISCONNECTED;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Only the Bluetooth service's local binder is accepted. Its service and this
			// connection are published on the application, then the widgets are refreshed with the
			// service's state.
			if (binder instanceof BluetoothService.LocalBinder) {
				VarioApplication application = (VarioApplication) getApplication();
				application.setService(((BluetoothService.LocalBinder) binder).getService());
				application.setServiceConnection(this);
				showConnectionState();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			((VarioApplication) getApplication()).setService(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger = new FbLogger(this, ParentActivity.class.getSimpleName());
		setContentView(R.layout.parent);

		// After a configuration change the fragment manager restores the old fragment, so it is
		// reused rather than added a second time. The listener is set on both paths because this
		// is a new activity instance.
		varioPhoneFragment = (VarioPhoneFragment) getSupportFragmentManager().findFragmentById(R.id.content);
		if (varioPhoneFragment == null) {
			varioPhoneFragment = VarioPhoneFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.content, varioPhoneFragment).commit();
		}
		varioPhoneFragment.setListener(this);

		// Made before the status receiver, so its own receiver has changed the theme by the time
		// the backgrounds are set from it.
		themeManager = new ThemeManager(this);
		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts on this action that lack the connection status extra are ignored.
				if (intent.hasExtra(CellStatusBroadcasts.EXTRA_CONNECTION_STATUS)) {
					connectionState = intent.getStringExtra(CellStatusBroadcasts.EXTRA_CONNECTION_STATUS);
					varioPhoneFragment.setConnected(connectionState);
					showBackground();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter(CellStatusBroadcasts.CELL_STATUS_ACTION));

		analytics = new ArrayList<IAnalytics>();
		analytics.add(new FlurryAnalytics(getApplicationContext(), this));
		analytics.add(new BugsenseAnalytics(getApplicationContext()));

		Intent bluetoothService = new Intent(this, BluetoothService.class);
		// Starting the service before binding keeps it running after unbindService in onDestroy,
		// since a started service lives until it is stopped.
		startService(bluetoothService);
		bindService(bluetoothService, serviceConnection, Context.BIND_AUTO_CREATE);
		startService(new Intent(this, AcousticVarioService.class));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// startAnalytics here and stopAnalytics in onStop pair up each time the screen becomes
		// visible and hidden.
		for (IAnalytics each : analytics) {
			each.startAnalytics();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (IAnalytics each : analytics) {
			each.stopAnalytics();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the state on every return to the foreground, so a service change made while the
		// screen was away is shown.
		showConnectionState();
	}

	@Override
	protected void onDestroy() {
		// Undoes the receiver registration, the binding and the ThemeManager setup from onCreate
		// before the activity is torn down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		unbindService(serviceConnection);
		themeManager.release();
		super.onDestroy();
	}

	/**
	 * Hands the widgets the state that holds now: connected without a flight pod, so the demo values
	 * show, else the service's, unless the trial check has found the pod unauthorised.
	 */
	private void showConnectionState() {
		String state = connectionState;
		IDongleService service = ((VarioApplication) getApplication()).getService();
		// If no dongle has ever connected (has_dongle_connected false), the state becomes
		// connected whatever the service says. Once one has connected, a bound service's state is
		// used; with no service yet, the broadcast value stays.
		if (!state.equals(CellStatusBroadcasts.CONNECTION_STATUS_UNAUTHORISED)) {
			if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("has_dongle_connected", false)) {
				state = CellStatusBroadcasts.CONNECTION_STATUS_CONNECTED;
			} else if (service != null) {
				state = service.getConnectionState();
			}
		}
		varioPhoneFragment.setConnected(state);
		// The theme only tells connected from everything else, so disconnected and unauthorised
		// look the same.
		themeManager.setConnected(state.equals(CellStatusBroadcasts.CONNECTION_STATUS_CONNECTED));
		showBackground();
	}

	private void showBackground() {
		findViewById(R.id.background_gradient).setBackgroundDrawable(themeManager.getBackgroundGradient());
		findViewById(R.id.background_grid).setBackgroundDrawable(themeManager.getBackgroundGrid());
		findViewById(R.id.screen_border).setBackgroundDrawable(themeManager.getBackgroundScreenSurround());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// FlightManager is asked each time the menu is prepared, so the item reads landing while a
		// flight is in progress and take-off otherwise.
		boolean inFlight = new FlightManager(this).isFlightInProgress();
		menu.findItem(R.id.menu_takeoff).setTitle(inFlight ? R.string.menu_landing : R.string.menu_takeoff);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_takeoff:
				takeoffOrLand();
				return true;
			case R.id.menu_flight_log:
				startActivity(new Intent(this, FlightActivity.class));
				return true;
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Lands while a flight is in progress, takes off otherwise; asks first when the user wants to
	 * confirm.
	 */
	private void takeoffOrLand() {
		final FlightManager flightManager = new FlightManager(this);
		// inFlight is captured now and reused when the dialog is confirmed, so the action matches
		// the title the user saw.
		final boolean inFlight = flightManager.isFlightInProgress();

		if (!flightManager.isConfirmationRequired()) {
			changeFlightState(flightManager, inFlight);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(inFlight ? R.string.dialog_confirm_landing_title : R.string.dialog_confirm_takeoff_title);
		builder.setMessage(inFlight ? R.string.dialog_confirm_landing_message : R.string.dialog_confirm_takeoff_message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				changeFlightState(flightManager, inFlight);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	private void changeFlightState(FlightManager flightManager, boolean inFlight) {
		// A FlightException from endFlight or startFlight skips the analytics loop, so analytics
		// hear only of changes that FlightManager accepted.
		try {
			if (inFlight) {
				flightManager.endFlight();
				for (IAnalytics each : analytics) {
					each.stopFlight();
				}
			} else {
				flightManager.startFlight(null);
				for (IAnalytics each : analytics) {
					each.startFlight();
				}
			}
		} catch (FlightException e) {
			logger.log(Level.SEVERE, "Could not take off or land", e);
		}
		// Runs after success or failure, so onPrepareOptionsMenu re-reads the flight state and
		// retitles the item.
		invalidateOptionsMenu();
	}

	/**
	 * Opens the dongle settings with the licence key dialog.
	 */
	public void enterLicenseKey() {
		// SettingsActivity opens straight on DonglePreferenceFragment without its header list. The
		// resource argument names the preference xml, and the extra flag asks the fragment for the
		// licence entry dialog. isValidFragment accepts the fragment because it lives in the
		// preferences package.
		Bundle arguments = new Bundle();
		arguments.putString("resource", "dongle_preferences");

		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, DonglePreferenceFragment.class.getName());
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, arguments);
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		intent.putExtra(DonglePreferenceFragment.SHOW_LICENSE_ENTRY_DIALOG, true);
		startActivity(intent);
	}
}
