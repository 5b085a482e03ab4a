package com.torvovio.vario.dongle.messaging;

/**
 * The message protocol is the structure of how the data will be packed for the messages.
 */
public class CommandProtocol {
    /**
     * Compared against the second byte of each reply to decide whether its payload is read.
     */
    public static final int SUCCESS = 1;
    public static final int FAILURE = 0;
    
    public static final int ACCEPT = 1;
    public static final int REJECT = 0;
    
    /**
     * This class contains all of the values that will be used within the responses
     */
    public class Flashing {
        /**
         * The command byte that requests flashing mode.
         */
        public static final int ENTER_FLASHING_MODE = 0x11;
    } // End of Flashing class
} // End of CommandProtocol class
