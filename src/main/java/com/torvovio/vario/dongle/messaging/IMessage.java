/*
 * Contract for one dongle command: getMessage builds the bytes to send and processMessage parses
 * the reply.
 */
package com.torvovio.vario.dongle.messaging;

import com.torvovio.vario.exceptions.MessageException;

public interface IMessage
{
    byte[] getMessage() throws MessageException;

    void processMessage(byte[] message) throws MessageException;
}
