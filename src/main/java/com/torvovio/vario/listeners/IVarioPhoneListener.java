package com.torvovio.vario.listeners;

/**
 * Hosts the main vario screen.
 */
public interface IVarioPhoneListener {
	/**
	 * Asks the host to let the user enter a license key.
	 */
	void enterLicenseKey();
}
