package com.torvovio.vario.converters;

/**
 * Converts metric lift (m/s) and altitude (m) to one system of units and names those units.
 */
public interface IUnitFactory {
	String getLiftUnits();

	String getAltitudeUnits();

	String getMinimumLiftCharacters();

	String getMinimumAltitudeCharacters();

	String getAcousticThresholdLiftUnits();

	double getLift(double metricLift);

	double getAltitude(double metricAltitude);

	/**
	 * Bounds of the lift scale in this factory's units, e.g. ±5 for metric and ±1000 for imperial.
	 */
	double getMaxLift();

	double getMinLift();

	int getGraphicalLiftMajorTickCount();

	int getGraphicalLiftMinorTickCount();
}
