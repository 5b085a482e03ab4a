/*
 * Routes each packet from the dongle to its handler. While a firmware update is running, every
 * packet goes unchanged to the workflow listener. Otherwise the first byte selects a message
 * object whose processMessage parses the packet. The flashing and pressure packet handlers are
 * created once and reused across packets, so any state they keep carries over; all other handlers
 * are new for each packet.
 */
package com.torvovio.vario.dongle.messaging;

import android.content.Context;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.update.firmware.IUpdateFirmwareWorkflow;
import com.torvovio.vario.exceptions.MessageException;

public class FlightCellMessage
{
    FbLogger logger = null;
    private final Context context;
    /**
     * Chooses between the two routing modes. It is set at construction and can be switched later
     * with setUpdatingFirmware.
     */
    private boolean updatingFirmware = false;
    /**
     * Holds the handler chosen for the latest packet.
     */
    private IMessage message = null;
    private IMessage flashingMessage = null;
    private PressurePacketMessage pressurePacketMessage = null;
    /**
     * Must be set before any packet arrives in update mode, or processData throws
     * MessageException.
     */
    private IUpdateFirmwareWorkflow listener;

    public FlightCellMessage(Context context, boolean updatingFirmware)
    {
        logger = new FbLogger(context, FlightCellMessage.class.getSimpleName());

        this.context = context;
        this.updatingFirmware = updatingFirmware;
        flashingMessage = new FlashingMessage(context);
        pressurePacketMessage = new PressurePacketMessage(context);
    }

    public void setFlashingWorkflowListener(IUpdateFirmwareWorkflow listener)
    {
        this.listener = listener;
    }

    //region Public methods
    public void processData(byte[] data) throws MessageException
    {
        // Null is rejected in both modes, before the mode is checked.
        if (data == null)
        {
            throw new IllegalArgumentException("Data is null");
        }

        // No length check happens in this branch, so even an empty array reaches the listener.
        if (updatingFirmware)
        {
            if (listener != null)
            {
                listener.receivedData(data);
            }
            else
            {
                throw new MessageException("Cannot process flashing message as listener is null");
            }
        }
        else
        {
            // A packet needs a command byte and at least one more byte. For example, [5] logs
            // "data[0] = 5" and then throws.
            if (data.length < 2)
            {
                if (data.length > 0)
                {
                    for (int i = 0; i < data.length; i++)
                    {
                        logger.fine("data[" + i + "] = " + data[i]);
                    }
                }

                throw new IllegalArgumentException("Data must be at least 2 bytes in length, received " + data.length + " byte(s)");
            }

            // the first byte identifies the message type
            switch (data[0])
            {
                // Shared FlashingMessage instance; its setType state carries over between packets.
                case CommandType.ENTER_BOOTLOADER:
                    message = flashingMessage;
                    break;

                case CommandType.ACOUSTIC_SETTINGS:
                    message = new AcousticSettingsMessage(context);
                    break;

                case CommandType.FILTER_AVERAGER:
                    message = new FilterAveragerMessage(context);
                    break;

                case CommandType.BATTERY_PERCENTAGE:
                    message = new BatteryPercentageMessage(context);
                    break;

                case CommandType.VERSION_NAME:
                    message = new VersionNameMessage(context);
                    break;

                case CommandType.VERSION_CODE:
                    message = new VersionCodeMessage(context);
                    break;

                // Shared PressurePacketMessage instance, the one handler destroy acts on.
                case CommandType.PRESSURE_PACKET:
                    message = pressurePacketMessage;
                    break;

                case CommandType.DONGLE_SERIAL:
                    message = new DongleSerialMessage(context);
                    break;

                case CommandType.HARDWARE_VERSION:
                    message = new DongleHardwareVersionMessage(context);
                    break;

                case CommandType.DONGLE_TYPE:
                    message = new DongleTypeMessage(context);
                    break;

                // Throws IllegalArgumentException, not MessageException, so a caller that catches
                // only MessageException will not catch this.
                default:
                    throw new IllegalArgumentException("Unknown message type " + data[0]);
            }

            // Each handler checks the exact length and the command byte itself.
            message.processMessage(data);
        }
    }

    public void setUpdatingFirmware(boolean value)
    {
        updatingFirmware = value;
    }

    /**
     * Only the shared pressure packet handler is destroyed; the others are not kept between
     * packets.
     */
    public void destroy()
    {
        pressurePacketMessage.destroy();
    }
    //endregion

    //region Enumerations
    public enum Type
    {
        Unknown, Connecting, DataTransfer, Calibration, Flashing
    }
    //endregion
}
