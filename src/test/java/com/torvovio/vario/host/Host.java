package com.torvovio.vario.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.torvovio.vario.services.BluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Robolectric leaves to its caller: it creates the services that the app
 * binds, and starts each activity that another one asks for, as Android would.
 */
public class Host {
	/** Creates BluetoothService and hands its binder to whoever binds it. */
	public static BluetoothService createBluetoothService() {
		Application application = RuntimeEnvironment.getApplication();
		BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
		// Any later bindService for BluetoothService receives this service's binder.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, BluetoothService.class), service.onBind(new Intent()));
		return service;
	}

	/** Starts the activity that the intent names and brings it to the front. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		// The intent must name its component explicitly. An implicit intent has no class to load.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Follows the activities that each one starts, to the first that starts none. */
	public static Activity follow(Activity activity) throws ClassNotFoundException {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Stops at the first activity that starts nothing, or that starts only an implicit intent.
		while (next != null && next.getComponent() != null) {
			activity = start(next);
			next = shadowOf(activity).getNextStartedActivity();
		}
		return activity;
	}
}
