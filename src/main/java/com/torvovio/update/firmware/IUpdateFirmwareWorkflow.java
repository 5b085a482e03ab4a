/*
 * Receives raw bytes sent back by the device while firmware is being flashed.
 */
package com.torvovio.update.firmware;

public interface IUpdateFirmwareWorkflow {
	void receivedData(byte[] data);
}
