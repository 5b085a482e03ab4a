/*
 * Pairs a measurement's recorded_at time with one reading, either altitude or lift.
 */
package com.torvovio.vario.flights;

public class FlightEvent {
	
	public long time;
	public double value;

}
