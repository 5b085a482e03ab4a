/*
 * Requests the dongle's version name and sorts the reply by length. A bootloader reply yields a
 * hardware version saved as pref_hardware_version_name, and an application reply yields a text
 * name saved as pref_dongle_version_name. Each recognised reply ends in a STATUS broadcast, while
 * a failed application status or an unknown length is logged and returns with nothing broadcast.
 */
package com.torvovio.vario.dongle.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.broadcasts.CellStatusBroadcasts;
import com.torvovio.vario.exceptions.MessageException;

public class VersionNameMessage extends MessageBase implements IMessage
{
    /**
     * The value stored as the hardware version when the bootloader reports 50.
     */
    public static final String VERSION_1_OR_2_HARDWARE = "2";
    
    private static final int APPLICATION_VERSION_NAME_LENGTH = 12;
    private static final int BOOTLOADER_VERSION_NAME_LENGTH = 4;
    
    private FbLogger logger = null;
    private Context context = null;
    
    public VersionNameMessage(Context context)
    {
        super(context);
        this.context = context;
        logger = FbLogger.getLogger(context, VersionNameMessage.class.getSimpleName());
    }
    
    public byte[] getMessage() throws MessageException
    {
        logger.fine("Getting Version Name message");
        
        // Setup message - 0(00h) is for Version Name
        return new byte[] { CommandType.VERSION_NAME, 2 };
    }

    // The response is either a 4 byte bootloader reply carrying the hardware version
    // or a 14 byte application reply carrying the version name
    public void processMessage(byte[] message) throws MessageException
    {
        if (message == null) throw new MessageException("Version Name message was null");
        // The header is checked before the length, so every reply that reaches the branches below
        // already names this command.
        if (message[0] != CommandType.VERSION_NAME) throw new MessageException("Expecting a Version Name");
        
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.torvovio.vario.intent.action.STATUS");
        // Only byte 3 is read from a bootloader reply. It is masked to 0..255 before becoming
        // text, so 0xC8 becomes 200 rather than -56.
        if (message.length == BOOTLOADER_VERSION_NAME_LENGTH)
        {
            String hardwareNumber = Integer.toString(message[3] & 0xff);
            logger.fine("Received dongle recovery hardware version is " + hardwareNumber);
            
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // A hardware version of 50 is stored as version 2
            if (Integer.valueOf(hardwareNumber) == 50) //  This is an ascii 2
            {
                // we return 2 to calling activities
                editor.putString("pref_hardware_version_name", VERSION_1_OR_2_HARDWARE);
            }
            else
            {
                editor.putString("pref_hardware_version_name", hardwareNumber);
            }
            editor.commit();
            
            // A bootloader reply broadcasts only the version type; the hardware number goes to
            // preferences, not into the intent.
            statusIntent.putExtra("com.torvovio.vario.intent.extra.VERSION_TYPE", CellStatusBroadcasts.VERSION_TYPE_BOOTLOADER);
        }
        else if (message.length - 2 == APPLICATION_VERSION_NAME_LENGTH)
        {
            // An application reply is 2 header bytes plus 12 name bytes, 14 in all. A failure
            // status returns before preferences or the broadcast are touched.
            if (message[1] != CommandProtocol.SUCCESS)
            {
                logger.warning("Version Name request returned a fail from the application");
                return;
            }
            
            byte[] versionNameBytes = new byte[APPLICATION_VERSION_NAME_LENGTH];
            for (int i = 2; i < message.length; i++) versionNameBytes[i - 2] = message[i];
            
            // Decoded with the platform default charset. trim removes spaces and control
            // characters, NUL included, from both ends before the name is saved.
            String versionName = new String(versionNameBytes).trim();
            
            logger.fine("Received Version Name of " + versionName);
            
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pref_dongle_version_name", versionName);
            editor.commit();
            
            // The broadcast carries the untrimmed name, so listeners may see padding that was
            // trimmed from the stored preference.
            statusIntent.putExtra("com.torvovio.vario.intent.extra.VERSION_NAME", new String(versionNameBytes));
        }
        else
        {
            logger.warning("Unknown Version Name message length of " + message.length + " byte(s)");
            return;
        }
        
        // Don't forget to broadcast
        broadcastIntent(statusIntent);
    }
}
