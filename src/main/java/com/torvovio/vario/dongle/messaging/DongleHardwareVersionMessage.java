package com.torvovio.vario.dongle.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.exceptions.MessageException;

/**
 * This message represents the hardware of the dongle hardware
 */
public class DongleHardwareVersionMessage extends MessageBase implements IMessage {

	/**
	 * This constant is not read here; the accepted reply lengths are written out in
	 * processMessage.
	 */
	private static final int HARDWARE_VERSION_LENGTH = 1;

	private FbLogger logger = null;
	private Context context = null;

	/**
	 *
	 * @param context Application Context
	 */
	public DongleHardwareVersionMessage(Context context) {
		super(context);

		this.context = context;
		logger = FbLogger.getLogger(context,DongleHardwareVersionMessage.class.getSimpleName());
	} // End of DongleHardwareVersionMessage constructor


	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getMessage() throws MessageException {
		logger.fine("Getting Dongle Serial message");

		// The request is a command ID followed by one zero byte.
		byte[] message = {CommandType.HARDWARE_VERSION,0};

		return message;
	} // End of getMessage



	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processMessage(byte[] data) throws MessageException {
		String dongleHardwareVersion = null;
		String bootloaderVersion = null;

		// A 3-byte reply is command, status and hardware version; a 5-byte reply adds two
		// bootloader version characters.
		if(data == null || (data.length != 3 && data.length != 5) ) {
			String additionalInformation = null;

			if(data == null) {
				additionalInformation = "null";
			}else {
				additionalInformation = "" + data.length;
			} // End of if(data == null)

			throw new MessageException("Hardware version message must be 3 or 5 bytes, received " + additionalInformation);
		} // End if(data == null || (data.length != 3 && data.length != 5))

		// Check command ID in zeroth byte
		if(data[0] != CommandType.HARDWARE_VERSION) {
			throw new MessageException("Expecting a hardware version");
		} // End of if(data[0] != CommandType.HARDWARE_VERSION)

		// Check return in second byte
		if(data[1] != CommandProtocol.SUCCESS) {
			// Don't fail but log it
			logger.warning("Hardware version request returned a fail");
		} else {
			// The version byte is read as unsigned, so 0xFF gives "255".
			dongleHardwareVersion = Integer.toString(data[2]&0xff);

			// Process bootloader version if present
			if(data.length == 5) {
				// The two bytes are used as characters, not numbers, so '1' and '2' give "1.2".
				// For a 3-byte reply the value stays null and null is stored.
				bootloaderVersion = "" + (char)data[3] + "." + (char)data[4];
			} // End of if(length == 5)

			logger.fine("Received Dongle hardware version is " + dongleHardwareVersion);

			// Save the hardware version to the preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("pref_hardware_version_name", dongleHardwareVersion);
			editor.putString("pref_bootloader_version_name",bootloaderVersion);
			// commit writes synchronously, so the preferences hold the new value before the
			// broadcast is sent.
			editor.commit();

			// Broadcast hardware version to fellow applications
			Intent intent = new Intent();
			intent.setAction("com.torvovio.vario.intent.action.STATUS");
			intent.putExtra("com.torvovio.vario.intent.extra.HARDWARE_VERSION_NAME", dongleHardwareVersion);
			intent.putExtra("com.torvovio.vario.intent.extra.BOOTLOADER_VERSION_NAME",bootloaderVersion);

			broadcastIntent(intent);
		} // End of if(data[1] != CommandProtocol.SUCCESS)
	} // End of processMessage
} // End of DongleHardwareVersionMessage
