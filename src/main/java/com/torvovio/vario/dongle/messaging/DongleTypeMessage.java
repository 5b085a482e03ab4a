/*
 * Builds the two-byte dongle type request and parses the three-byte reply. On a success status it
 * sends an in-app STATUS broadcast carrying the reported type as an int extra.
 */
package com.torvovio.vario.dongle.messaging;

import android.content.Context;
import android.content.Intent;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.exceptions.MessageException;

public class DongleTypeMessage extends MessageBase implements IMessage
{
    private FbLogger logger = null;

    public DongleTypeMessage(Context context)
    {
        super(context);

        logger = FbLogger.getLogger(context, DongleTypeMessage.class.getSimpleName());
    }

    @Override
    public byte[] getMessage() throws MessageException
    {
        logger.fine("Getting Dongle Type message");

        // Request layout: the command byte followed by a zero byte.
        byte[] data = new byte[]{
                CommandType.DONGLE_TYPE,
                0x00};

        return data;
    }

    @Override
    public void processMessage(byte[] message) throws MessageException
    {
        // Reply layout is [command, status, type]. A wrong length or wrong command throws, while a
        // non-success status is only logged.
        if (message != null && message.length == 3)
        {
            if (message[0] == CommandType.DONGLE_TYPE)
            {
                if (message[1] == CommandProtocol.SUCCESS)
                {
                    logger.fine("Received Dongle Type " + message[2] + " detected");

                    Intent intent = new Intent();
                    intent.setAction("com.torvovio.vario.intent.action.STATUS");
                    // The byte is widened with its sign, so a type byte above 0x7F arrives as a
                    // negative int. The value is not checked against Types.
                    intent.putExtra("com.torvovio.vario.intent.extra.TYPE", (int) message[2]);
                    broadcastIntent(intent);
                }
                else
                {
                    logger.warning("Dongle Type request returned a fail");
                }
            }
            else
            {
                throw new MessageException("Expecting a Dongle Type");
            }
        }
        else
        {
            throw new MessageException("Dongle Type message must be 3 bytes");
        }
    }

    /**
     * Maps each product variant to its numeric code, 1 to 6. getVal returns that code.
     */
    public enum Types
    {
        PARAGLIDER_BASIC(0x01),
        PARAGLIDER_PRO(0x02),

        HANGGLIDER_BASIC(0x03),
        HANGGLIDER_PRO(0x04),

        SAILPLANE_BASIC(0x05),
        SAILPLANE_PRO(0x06);

        private final int val;

        Types(int type)
        {
            this.val = type;
        }

        public int getVal()
        {
            return val;
        }
    }
}
