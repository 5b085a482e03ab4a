package com.torvovio.vario.gps;

/**
 * The last GPS fix and satellite status, as the measurements store them.
 */
public class GpsLocation {
	public double latitude;
	public double longitude;
	/**
	 * satelliteIds starts empty, not null, so it can be read before any fix arrives.
	 */
	public float accuracy;
	public double altitude;
	public float speed;
	public int satelliteCount;
	public String satelliteIds = "";
}
