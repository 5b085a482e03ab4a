/*
 * Shared base for dongle messages. It keeps a Context for in-app broadcasts and provides helpers
 * to decode an accept/reject byte and copy bytes into a string.
 */
package com.torvovio.vario.dongle.messaging;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.torvovio.vario.exceptions.MessageException;

public class MessageBase
{
    private Context context = null;

    public MessageBase(Context context)
    {
        this.context = context;
    }

    /**
     * Returns whether the hardware accepted or rejected the command; any value other than 0 or 1
     * throws.
     */
    protected UsbMessageResponse processData(byte[] data, int start, UsbMessageResponse response) throws MessageException
    {
        // The incoming response argument is always overwritten or the method throws, so its value
        // never reaches the caller.
        int i = ByteConverter.oneByteToInt(data, start);
        if (i == 0)
        {
            response = UsbMessageResponse.Rejected;
        }
        else if (i == 1)
        {
            response = UsbMessageResponse.Accepted;
        }
        else
        {
            throw new MessageException("Unexpected reply from the hardware. Was expected accepted/rejected message");
        }
        return response;
    }

    /**
     * Copies data[offset] through data[offset + length - 1] and decodes them with the platform
     * default charset. For example, offset 2 and length 3 read data[2], data[3] and data[4]. An
     * offset plus length past the array end throws ArrayIndexOutOfBoundsException.
     */
    protected String getString(int offset, int length, byte[] data)
    {
        byte[] string = new byte[length];

        for (int i = 0; i < length; i++)
        {
            string[i] = data[i + offset];
        }

        return new String(string);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app process.
     */
    protected void broadcastIntent(Intent intent)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
