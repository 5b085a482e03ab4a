/*
 * Holds state shared by the app's screens for the life of the process: the dongle's last battery
 * level, the dongle service and its ServiceConnection. Other code sets and reads these values, and
 * each one is null until it is set.
 */
package com.torvovio.vario;

import android.app.Application;
import android.content.ServiceConnection;

import com.torvovio.vario.services.IDongleService;

public class VarioApplication extends Application {
	private Integer dongleBatteryLevel = null;
	private IDongleService service = null;
	private ServiceConnection serviceConnection = null;
	
	/**
	 * Returns null until a level has been set, so callers must check before unboxing it.
	 */
	public Integer getDongleBatteryLevel() {
		return dongleBatteryLevel;
	}
	
	public void setDongleBatteryLevel(int dongleBatteryLevel) {
		this.dongleBatteryLevel = dongleBatteryLevel;
	}
	
	public IDongleService getService() {
		return service;
	}
	
	public void setService(IDongleService dongleService) {
		this.service = dongleService;
	}
	
	public ServiceConnection getServiceConnection() {
		return serviceConnection;
	}
	
	public void setServiceConnection(ServiceConnection serviceConnection) {
		this.serviceConnection = serviceConnection;
	}
}
