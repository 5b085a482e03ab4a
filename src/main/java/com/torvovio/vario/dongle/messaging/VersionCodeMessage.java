/*
 * Requests the dongle's application version code, decodes the 4-byte reply into an unsigned 16-bit
 * number, saves it under pref_dongle_version_code and broadcasts it as an application version on
 * the STATUS action. A failed status is only logged, and the stored value is left as it was with
 * nothing broadcast.
 */
package com.torvovio.vario.dongle.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.broadcasts.CellStatusBroadcasts;
import com.torvovio.vario.exceptions.MessageException;

public class VersionCodeMessage extends MessageBase implements IMessage
{	
	private FbLogger logger = null;
	private Context context = null;
	
	public VersionCodeMessage(Context context)
	{
		super(context);
		logger = FbLogger.getLogger(context, VersionCodeMessage.class.getSimpleName());
		this.context = context;
	}
	
	public byte[] getMessage() throws MessageException
	{
		logger.fine("Getting Version Code message");
		
		// Setup message - 18(12h) is for Version Code
		return new byte[] { CommandType.VERSION_CODE, 0x00 }; 
	}

	public void processMessage(byte[] message) throws MessageException
	{
		// Get the bytes and process them
		if (message == null || message.length != 4) throw new MessageException("Version Code message must be 4 bytes");
		if (message[0] != CommandType.VERSION_CODE) throw new MessageException("Expecting a Version Code");
		if (message[1] != CommandProtocol.SUCCESS)
		{
			logger.warning("Version Code request returned a fail");
		}
		else
		{
			byte versionCodeLo = message[2];
			// The low byte comes first. Masking with 0xff stops sign extension, so lo 0xC8 and hi
			// 0x01 give 1 * 256 + 200 = 456 rather than a negative sum.
			byte versionCodeHi = message[3];
			
			// Want to get an unsigned representation
			int versionCode = (versionCodeHi & 0xff) * 256 + (versionCodeLo & 0xff);
			
			logger.fine("Received Version Code: " + versionCode);
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("pref_dongle_version_code", versionCode);
			// commit writes synchronously, so the value is saved before the broadcast below.
			editor.commit();
			
			Intent statusIntent = new Intent();
			statusIntent.setAction("com.torvovio.vario.intent.action.STATUS");
			statusIntent.putExtra("com.torvovio.vario.intent.extra.VERSION_TYPE", CellStatusBroadcasts.VERSION_CODE_APPLICATION);
			statusIntent.putExtra("com.torvovio.vario.intent.extra.VERSION_CODE", versionCode);
			broadcastIntent(statusIntent);
		}
	}
}
