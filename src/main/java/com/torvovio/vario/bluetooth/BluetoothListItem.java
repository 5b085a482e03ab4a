package com.torvovio.vario.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A row of the device picker: a header with a title, or a device.
 */
public class BluetoothListItem {
	public enum Type {
		Header,
		Item
	}

	private final BluetoothDevice device;
	private final Type type;
	private final String title;

	/**
	 * All fields are final, so a row never changes after it is built.
	 */
	public BluetoothListItem(BluetoothDevice device, Type type, String title) {
		this.device = device;
		this.type = type;
		this.title = title;
	}

	public Type getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public BluetoothDevice getBluetoothDevice() {
		return device;
	}
}
