/*
 * Sends a two-byte battery request and parses the three-byte reply. On success the percentage is
 * stored on the VarioApplication and broadcast with the current time; a failed result is only
 * logged.
 */
package com.torvovio.vario.dongle.messaging;

import android.content.Context;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.broadcasts.CellStatusBroadcasts;
import com.torvovio.vario.exceptions.MessageException;

/**
 * Asks the dongle for its battery charge. The reply is command, result and the percentage.
 */
public class BatteryPercentageMessage extends MessageBase implements IMessage
{
    private FbLogger logger = null;

    private Context context = null;

    public BatteryPercentageMessage(Context context)
    {
        super(context);

        logger = FbLogger.getLogger(context, BatteryPercentageMessage.class.getSimpleName());

        this.context = context;
    }

    @Override
    public byte[] getMessage() throws MessageException
    {
        logger.fine("Getting Battery Percentage message");

        return new byte[]{
                CommandType.BATTERY_PERCENTAGE,
                0x00};
    }

    @Override
    public void processMessage(byte[] message) throws MessageException
    {
        // A wrong length or wrong command raises MessageException before the result byte is looked
        // at.
        if (message == null || message.length != 3) throw new MessageException("Battery Percentage message must be 3 bytes");
        if (message[0] != CommandType.BATTERY_PERCENTAGE) throw new MessageException("Expecting a Battery Percentage");
        if (message[1] != CommandProtocol.SUCCESS)
        {
            logger.warning("Battery Percentage request returned a fail");
        }
        else
        {
            // Masking reads the byte as unsigned, so 0xC8 gives 200 rather than -56.
            int batteryPercentage = message[2] & 0xff;

            logger.fine("Received Battery Percentage: " + batteryPercentage);

            ((VarioApplication) context.getApplicationContext()).setDongleBatteryLevel(batteryPercentage);
            // The level is stored on the application and also broadcast, stamped with the time of
            // receipt.
            CellStatusBroadcasts.broadcastBatteryVoltage(context, System.currentTimeMillis(), batteryPercentage);
        }
    }
}
