/*
 * Holds one packet already framed by BluetoothBootloaderMessage.getNextMessage and returns it
 * unchanged from getMessage, so it can be sent like any other IMessage.
 */
package com.torvovio.vario.dongle.messaging;

import com.torvovio.vario.exceptions.MessageException;

public class BootloaderMessage implements IMessage {

    byte[] data = null;

    public BootloaderMessage(byte[] data) {
        this.data = data;
    } // End of BootloaderMessage #data

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getMessage() throws MessageException {
        return data;
    }

    /**
     * Does nothing with replies; the bootloader's two-byte answers are parsed by
     * BluetoothBootloaderMessage.processMessage.
     */
    @Override
    public void processMessage(byte[] data) throws MessageException {

    }
}
