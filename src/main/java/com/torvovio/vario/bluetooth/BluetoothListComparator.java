package com.torvovio.vario.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.torvovio.vario.R;

import java.util.Comparator;

/**
 * Orders list items so the paired header comes first and the unpaired header sits between bonded
 * devices and the rest. Headers are recognised by their localised title, so renaming those string
 * resources changes the order.
 */
public class BluetoothListComparator implements Comparator<BluetoothListItem> {
	private final Context context;
	
	public BluetoothListComparator(Context context) {
		this.context = context;
	}

	@Override
	public int compare(BluetoothListItem lhs, BluetoothListItem rhs) {
		// Two devices of the same bond state compare as equal, so their relative order depends on
		// the sort's stability.
		int result = 0;
		
		// The paired header wins before anything else is checked, including when both sides are
		// headers.
		if (lhs.getType() == BluetoothListItem.Type.Header && lhs.getTitle().equals(context.getString(R.string.pref_bluetooth_dialog_paired))) {
			// Paired devices are always first
			result = -1;
		} else if (rhs.getType() == BluetoothListItem.Type.Header && rhs.getTitle().equals(context.getString(R.string.pref_bluetooth_dialog_paired))) {
			// Paired devices are always first
			result = 1;
		} else if (lhs.getType() == BluetoothListItem.Type.Header && lhs.getTitle().equals(context.getString(R.string.pref_bluetooth_dialog_unpaired))) {
			// Unpaired devices are always last
			if (rhs.getType() == BluetoothListItem.Type.Header) {
				result = 1;
			} else if (rhs.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
				// A bonded device goes above the unpaired header; any other device goes below it.
				result = 1;
			} else {
				result = -1;
			}
		} else if (rhs.getType() == BluetoothListItem.Type.Header && rhs.getTitle().equals(context.getString(R.string.pref_bluetooth_dialog_unpaired))) {
			// Unpaired devices are always last
			if (lhs.getType() == BluetoothListItem.Type.Header) {
				result = -1;
			} else if (lhs.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
				result = -1;
			} else {
				result = 1;
			}
		} else if (lhs.getType() != BluetoothListItem.Type.Header && rhs.getType() != BluetoothListItem.Type.Header) {
			// Bonded devices come before the others, as the unpaired header sits between them.
			result = (rhs.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED ? 1 : 0)
					- (lhs.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED ? 1 : 0);
		}
		
		return result;
	}

}
