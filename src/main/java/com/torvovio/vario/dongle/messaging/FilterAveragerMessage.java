/*
 * Builds the three-byte filter averager command from the user's stored preference and parses the
 * dongle's three-byte reply. The reply changes no state; it is only logged or rejected.
 */
package com.torvovio.vario.dongle.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.exceptions.MessageException;
import com.torvovio.vario.fragments.preferences.VarioPreferenceFragment;

public class FilterAveragerMessage extends MessageBase implements IMessage
{
    private FbLogger logger = null;

    /**
     * Kept so getMessage can read the preference at build time rather than at construction.
     */
    private Context context = null;

    public FilterAveragerMessage(Context context)
    {
        super(context);

        logger = FbLogger.getLogger(context, FilterAveragerMessage.class.getSimpleName());

        this.context = context;
    }

    @Override
    public byte[] getMessage() throws MessageException
    {
        logger.fine("Getting Set Filter Averager message");

        // Layout is [command, 0x01, level]. The 0x05 is overwritten below.
        byte[] data = new byte[]{
                CommandType.FILTER_AVERAGER,
                0x01,
                0x05
        };

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Integer level = preferences.getInt("preference_filter_averager", VarioPreferenceFragment.DEFAULT_FILTER_AVERAGER);
        // byteValue keeps only the low 8 bits. A stored 4 is sent as 5, and a stored 255 becomes
        // 256, which is sent as byte 0.
        level += 1;

        // the stored level is sent incremented by 1
        data[2] = level.byteValue();

        return data;
    }

    @Override
    public void processMessage(byte[] message) throws MessageException
    {
        // The reply must be exactly [command, status, value]. A failed status only logs a warning.
        if (message != null && message.length == 3)
        {
            if (message[0] == CommandType.FILTER_AVERAGER)
            {
                if (message[1] == CommandProtocol.SUCCESS)
                {
                    logger.fine("Filter Averager returned success");
                }
                else
                {
                    logger.warning("Filter Averager returned a fail");
                }
            }
            else
            {
                throw new MessageException("Expecting a Filter Averager");
            }
        }
        else
        {
            throw new MessageException("Dongle Type message must be 3 bytes");
        }
    }
}
