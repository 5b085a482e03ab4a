/*
 * Builds bootloader requests for a firmware update and passes the dongle's replies to the update
 * workflow listener. setType, plus setData for data frames, must be called before getMessage, and
 * only replies of 1 or 5 bytes are accepted.
 */
package com.torvovio.vario.dongle.messaging;

import com.torvovio.update.firmware.IUpdateFirmwareWorkflow;
import com.torvovio.vario.exceptions.MessageException;

public class UsbBootloaderMessage extends MessageBase implements IMessage
{
	private static final byte START_BOOT_MODE_REQ = 0x01;
	private IUpdateFirmwareWorkflow listener = null;
	private byte[] data = null;
	private Type type = null;
	
	public enum Type
	{
		Start,
		Data
	}
	
	public UsbBootloaderMessage()
	{
		super(null);
	}
	
	public UsbBootloaderMessage(IUpdateFirmwareWorkflow listener)
	{
		super(null);
		this.listener = listener;
	}
	
	@Override
	public byte[] getMessage() throws MessageException
	{
		byte[] message = null;
		
		// A type that was never set is rejected here, before the switch would fail on null.
		if (type != Type.Start && type != Type.Data) throw new MessageException("Can only send a Start message");
		
		switch (type)
		{
			case Start :
				message = new byte[] { START_BOOT_MODE_REQ };
				break;
				
			case Data :
				message = data;
				break;
		}
		
		return message;
	}

	@Override
	public void processMessage(byte[] message) throws MessageException
	{
		// The listener is set only by the one-argument constructor. Both accepted lengths are
		// passed to it unchanged.
		if (message != null && message.length == 1) listener.receivedData(message);
		else if (message != null && message.length == 5) listener.receivedData(message);
		else throw new MessageException("Unknown message");
	}
	
	public void setType(Type type)
	{
		this.type = type;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
}
