package com.torvovio.vario.dongle.messaging;

/**
 * This class will contain the identification numbers that will be put in
 * front of each message to let the system know what type of message is
 * incoming.  Not all messages will be put in this list, some will require a dedicated
 * block/length of data, while the other will ust have a single message length.
 * 
 */
public class CommandType {
    /**
     * This value goes into the first byte of each request and is checked against the first byte of
     * the reply. All of these values fit in a signed byte, so they can be compared with byte
     * fields directly.
     */
    public static final int VERSION_NAME = 0x0;
    public static final int PRESSURE_PACKET = 0x10; // Contains all pressure messages since it is always the same
    public static final int VERSION_CODE = 0x12;
    public static final int FIRMWARE = 0x06; // Contains all firmware messages since it is always the same
    public static final int DONGLE_SERIAL = 0x14;
    public static final int HARDWARE_VERSION = 0x15;
    public static final int DONGLE_TYPE = 0x16;
    public static final int BATTERY_PERCENTAGE = 0x17;
    public static final int FILTER_AVERAGER = 0x18;  // Contains only one variable that itself contains the averaging
    public static final int ENTER_BOOTLOADER = 0x1a;
    public static final int ACOUSTIC_SETTINGS = 0x1b;

} // End of CommandType
