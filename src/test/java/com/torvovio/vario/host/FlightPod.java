package com.torvovio.vario.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.torvovio.standin.FlightPodStandIn;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A paired flight pod: the stand-in on the far end of the socket that Robolectric's Bluetooth
 * device hands out.
 */
public class FlightPod {
	public static final String ADDRESS = "00:11:22:33:44:55";

	public final BluetoothDevice device;
	public final BluetoothSocket socket;
	public final FlightPodStandIn standIn;

	public FlightPod() throws Exception {
		// Clears devices left by earlier tests so that this address maps to a fresh device.
		ShadowBluetoothDevice.reset();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Flight Pod 1");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		standIn = new FlightPodStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), socket.getInputStream());
		standIn.setIdentity("2.1.0", 300, "FP000123", 3, 76);
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 1000 passes of 10 ms is about ten seconds. The condition is checked before the first
		// sleep, so a condition that already holds returns at once.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
