/*
 * Contract for a firmware updater: it takes a file, yields successive messages while isNext is
 * true, processes the dongle's replies, and reports progress as current and total counts.
 */
package com.torvovio.vario.dongle.messaging;

import com.torvovio.vario.exceptions.FirmwareUpdateException;
import com.torvovio.vario.exceptions.MessageException;
import com.torvovio.vario.listeners.IUpdatingListener;

import java.io.File;

public interface IFirmwareUpdater
{
    void setUpdatingListener(IUpdatingListener listener);

    void setFile(File file) throws FirmwareUpdateException;

    void reset();

    IMessage getNextMessage() throws FirmwareUpdateException;

    void processMessage(byte[] data) throws MessageException;

    long getCurrentProgressCount();

    long getTotalProgressCount();

    boolean isNext();

    void setListener(IUpdatingListener value);
}
