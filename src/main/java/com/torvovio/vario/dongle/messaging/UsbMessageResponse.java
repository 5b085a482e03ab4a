package com.torvovio.vario.dongle.messaging;

/**
 * The result of a dongle exchange.
 */
public enum UsbMessageResponse
{
	/**
	 * The response from the dongle was accepted.
	 */
	Accepted,
	/**
	 * The response from the dongle was rejected.
	 */
	Rejected
}
