package com.torvovio.vario.listeners;

/**
 * Hosts the flight log and a flight's journal.
 */
public interface IFlightListener {
	/**
	 * Opens the journal of the flight with this id.
	 */
	void showFlight(long flightId);

	void popBackStack(boolean refresh);

	void refreshNeeded();
}
