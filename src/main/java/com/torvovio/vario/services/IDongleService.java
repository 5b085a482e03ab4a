/*
 * Lets callers use the dongle link without knowing its transport: read its connection state and
 * bootloader mode, send messages, stop the status monitor, and mark the start and the end of a
 * firmware flash.
 */
package com.torvovio.vario.services;

import com.torvovio.update.firmware.IUpdateFirmwareWorkflow;
import com.torvovio.vario.dongle.messaging.IMessage;
import com.torvovio.vario.exceptions.MessageException;

import java.io.IOException;

/**
 * The link to the dongle. The connection state is one of CellStatusBroadcasts' connection states.
 */
public interface IDongleService {
	String getConnectionState();

	void sendMessage(IMessage message) throws IOException, MessageException;

	void sendRawMessage(IMessage message) throws IOException, MessageException;

	boolean isInBootloaderMode();

	void disableBatteryMonitoring(boolean clearStatus);

	void setUpdatingFirmware(boolean updatingFirmware);

	void setFirmwareFlashingComplete();

	void setUpdateFirmwareWorkflowListener(IUpdateFirmwareWorkflow listener);
}
