package com.torvovio.vario.host;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The host's part: Android keeps GpsStatus listeners working for apps that target SDK 29, as this
 * one does, while Robolectric's LocationManager refuses them on SDK 30 and later.
 */
@Implements(LocationManager.class)
public class GpsStatusLocationManagerShadow extends ShadowLocationManager {
	/**
	 * Insertion order is kept, and adding a listener twice stores it once.
	 */
	private final Set<GpsStatus.Listener> gpsStatusListeners = new LinkedHashSet<GpsStatus.Listener>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.add(listener);
		// Registration always succeeds, whatever the SDK level.
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}
}
