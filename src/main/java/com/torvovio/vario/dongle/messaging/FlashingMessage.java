/*
 * Builds the command that puts the dongle into its bootloader and checks the two-byte
 * acknowledgement. The caller must pick the request kind with setType before calling getMessage.
 */
package com.torvovio.vario.dongle.messaging;

import android.content.Context;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.exceptions.MessageException;

public class FlashingMessage extends MessageBase implements IMessage
{
    private FbLogger logger = null;

    /**
     * Starts as Unknown, which makes getMessage throw until setType is called.
     */
    private Type type = Type.Unknown;

    public FlashingMessage(Context context)
    {
        super(context);

        logger = FbLogger.getLogger(context, FlashingMessage.class.getSimpleName());
    }

    @Override
    public byte[] getMessage() throws MessageException
    {
        logger.fine("Getting Enter Flashing Mode message");

        byte[] message = null;

        if (type == Type.Unknown)
        {
            throw new MessageException("Cannot build a message of an unknown type");
        }

        // Only EnterBootloaderMode produces bytes. Any other value would return null.
        switch (type)
        {
            case EnterBootloaderMode:
                message = new byte[]{CommandType.ENTER_BOOTLOADER, 0x00};
                break;
        }

        return message;
    }

    @Override
    public void processMessage(byte[] message) throws MessageException
    {
        // Reply layout is [command, status]. A non-success status is neither logged nor thrown.
        if (message != null && message.length == 2)
        {
            if (message[0] == CommandType.ENTER_BOOTLOADER)
            {
                if (message[1] == CommandProtocol.SUCCESS)
                {
                    logger.fine("Enter Bootloader received success response");
                }
            }
            else
            {
                throw new MessageException("Expecting a Enter Bootloader");
            }
        }
        else
        {
            throw new MessageException("Message must be 2 bytes");
        }
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public enum Type
    {
        Unknown, EnterBootloaderMode
    }
}
