/*
 * Wraps the device's default Bluetooth adapter for one activity: it lists bonded devices, starts
 * discovery, and hands a device looked up by address to the application's Bluetooth service to
 * connect. Connection state is read back from that same application-held service. Static helpers
 * keep the last connected address in default shared preferences and need only a Context. A static
 * name check decides whether a device name belongs to a supported dongle.
 */
package com.torvovio.vario.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.broadcasts.CellStatusBroadcasts;
import com.torvovio.vario.services.BluetoothService;
import com.torvovio.vario.services.IDongleService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BluetoothManager { 
	public static final int BLUETOOTH_DISABLED = 0;
	/**
	 * Equals the code an activity returns on success, so an activity result can be compared with
	 * it directly.
	 */
	public static final int BLUETOOTH_ENABLED = Activity.RESULT_OK;
	
	public static final String BLUETOOTH_LAST_ADDRESS = "last_bluetooth_address";
	
	private static final Set<String> dongleNames;
	
	static 
    {
		Set<String> names = new HashSet<String>();
		
		names.add("FB StartKit");
		names.add("FB-100");
		names.add("FLIGHT POD 100");
		names.add("Flight Pod 100");
		names.add("Flight Pod 200");
		
        dongleNames = Collections.unmodifiableSet(names);
	}
	
	private FbLogger logger = null;
	private final Activity activity;
	private BluetoothAdapter bluetoothAdapter = null;
	
	public BluetoothManager(Activity activity) {
		logger = new FbLogger(activity, BluetoothManager.class.getSimpleName());
		
		this.activity = activity;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	public ArrayList<BluetoothDevice> getPairedDevices()
	{
		ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();
		// Copies the bonded set into a new list, so callers get an ordered, modifiable collection;
		// an empty set gives an empty list.
		Set<BluetoothDevice> pairedDevicesSet = bluetoothAdapter.getBondedDevices();
		
		// If there are paired devices
		if (pairedDevicesSet.size() > 0) {
		    // Loop through paired devices
		    for (BluetoothDevice device : pairedDevicesSet) {
		    	pairedDevices.add(device);
		    }
		}
		
		return pairedDevices;
	}
	
	public void connectBluetoothDevice(String address)
	{
		BluetoothDevice bt = null;
		
		try {
			// getRemoteDevice throws IllegalArgumentException for an address that is not a valid
			// hardware address, so a malformed address is logged and the service is never touched.
			bt = bluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException iae) {
			logger.info("Cannot connect to " + address + " as it cannot be found");
			return;
		}
		
		BluetoothService service = (BluetoothService) ((VarioApplication)activity.getApplication()).getService();
		
		if (service != null) {
			service.connect(bt);
		} else {
			logger.severe("Cannot connect, Bluetooth service is null");
		}
	}
	
	/**
	 * If we're not already, find new devices that we can pair with
	 */
	public void discoverBluetoothDevices()
	{
		if (bluetoothAdapter.isDiscovering() == false) {
			bluetoothAdapter.startDiscovery();
		}		
	}

	public boolean isEnabled() {
		return bluetoothAdapter.isEnabled();
	}
	
	public boolean isConnected() {
		boolean result = false;
		IDongleService service = ((VarioApplication) activity.getApplication()).getService();
		
		if (service != null) {
			// Only the exact connected status counts; connecting, disconnected, unauthorised or a
			// missing service all give false.
			result = service.getConnectionState().equals(CellStatusBroadcasts.CONNECTION_STATUS_CONNECTED);
		}
		
		return result;
	}

	public static void setLastConnectedBluetoothAddress(Context context, String address) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(BLUETOOTH_LAST_ADDRESS, address);
		// commit writes synchronously, so the address is stored before this returns.
		editor.commit();		
	}

	public static String getLastConnectedBluetoothAddress(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Gives null when no address has ever been saved.
		return prefs.getString(BLUETOOTH_LAST_ADDRESS, null);
	}
	
	public static boolean isDongleName(String name) {
		boolean result = false;
		
		if (name != null) {
			// The prefix test is case-sensitive, so "FLIGHT POD 100" fails it and matches only
			// through the exact set lookup; a null name gives false.
			if (name.startsWith("Flight Pod")) {
				result = true;
			} else {
				result = dongleNames.contains(name);
			}
		}
		
		return result;
	}
}
