/*
 * Implements IUnitFactory for feet and feet per minute, taking unit labels from string resources
 * and scaling metric values by FEET_PER_METRE.
 */
package com.torvovio.vario.converters;

import android.content.Context;

import com.torvovio.vario.R;

/**
 * Feet and feet per minute.
 */
public class ImperialUnitFactory implements IUnitFactory {
	private static final double FEET_PER_METRE = 3.2808399;

	private Context context = null;

	public ImperialUnitFactory(Context context) {
		this.context = context;
	}

	public String getLiftUnits() {
		return context.getString(R.string.units_feet_per_minute);
	}

	public String getAltitudeUnits() {
		return context.getString(R.string.units_feet);
	}

	public String getMinimumLiftCharacters() {
		return "####";
	}

	public String getMinimumAltitudeCharacters() {
		return "#####";
	}

	public String getAcousticThresholdLiftUnits() {
		return context.getString(R.string.units_feet_per_minute_acoustic_threshold);
	}

	public double getLift(double metricLift) {
		// Converts metres per second to feet per minute: 1 m/s gives 1 × 3.2808399 × 60 ≈ 196.85
		// ft/min.
		return metricLift * FEET_PER_METRE * 60;
	}

	public double getAltitude(double metricAltitude) {
		return metricAltitude * FEET_PER_METRE;
	}

	public double getMaxLift() {
		// The ±1000 ft/min range is about ±5.08 m/s, close to the metric factory's ±5 m/s.
		return 1000;
	}

	public double getMinLift() {
		return -1000;
	}

	public int getGraphicalLiftMajorTickCount() {
		return 10;
	}

	public int getGraphicalLiftMinorTickCount() {
		return 1;
	}
}
