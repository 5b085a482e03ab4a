package com.torvovio.vario.dongle.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.exceptions.MessageException;

/**
 * This message is just for one thing, get the serial number off of the dongle.  The
 * serial number consists of 8 bytes
 */
public class DongleSerialMessage extends MessageBase implements IMessage {

	/**
	 * The full reply is the command byte, the status byte, then these 8 serial bytes, 10 bytes in
	 * total.
	 */
	private static final int SERIAL_LENGTH = 8;

	private FbLogger logger = null;
	private Context context = null;

	/**
	 *
	 * @param context Application Context
	 */
	public DongleSerialMessage(Context context) {
		super(context);

		this.context = context;
		logger = FbLogger.getLogger(context,DongleSerialMessage.class.getSimpleName());
	} // End of DongleSerialMessage constructor


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getMessage() throws MessageException {
		logger.fine("Getting Dongle Serial message");

		// The request is a command ID followed by one zero byte.
		byte[] message = {CommandType.DONGLE_SERIAL,0};

		return message;
	} // End of getMessage



	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processMessage(byte[] data) throws MessageException {
		int position;
		int messageLength = 2 + SERIAL_LENGTH;
		String dongleSerialNumber = null;

		// Any other length is rejected before any byte is read, so the indexed reads below cannot
		// go out of range.
		if(data == null || data.length != messageLength) {
			throw new MessageException("Dongle Serial message must be " + messageLength + " bytes");
		} // End if(data == null || data.length != messageLength)

		// Check command ID in zeroth byte
		if(data[0] != CommandType.DONGLE_SERIAL) {
			throw new MessageException("Expecting a Dongle Serial");
		} // End of if(data[0] != CommandType.DONGLE_SERIAL)

		// Check return in first byte
		if(data[1] != CommandProtocol.SUCCESS) {
			// Don't fail but log it
			logger.warning("Dongle Serial request returned a fail");
		} else {
			position = 2;
			byte[] serial = new byte[SERIAL_LENGTH];

			for(int i = position;i<messageLength;i++) {
				serial[i-position] = data[i];
			} // End of for(int i = position;i<messageLength;i++)

			// Decoded with the platform default charset, so the bytes are expected to be text.
			dongleSerialNumber = new String(serial);

			logger.fine("Received Dongle Serial number is " + dongleSerialNumber);

			// Save the serial number to the preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("pref_dongle_serial", dongleSerialNumber);
			editor.commit();

			// Broadcast Serial number to fellow applications
			Intent intent = new Intent();
			intent.setAction("com.torvovio.vario.intent.action.STATUS");
			intent.putExtra("com.torvovio.vario.intent.extra.SERIAL", dongleSerialNumber);
			// The serial is broadcast under the same STATUS action as the hardware version, with
			// its own extra key.
			broadcastIntent(intent);
		} // End of if(data[1] != CommandProtocol.SUCCESS)
	} // End of processMessage
} // End of DongleSerialMessage
