/*
 * Implements IUnitFactory for metres and metres per second. getLift and getAltitude return their
 * input unchanged because the values they receive are already metric. Labels come from string
 * resources.
 */
package com.torvovio.vario.converters;

import android.content.Context;

import com.torvovio.vario.R;

/**
 * Metres and metres per second: values pass through unchanged.
 */
public class MetricUnitFactory implements IUnitFactory {
	private Context context = null;

	public MetricUnitFactory(Context context) {
		this.context = context;
	}

	public String getLiftUnits() {
		return context.getString(R.string.units_metres_per_second);
	}

	public String getAltitudeUnits() {
		return context.getString(R.string.units_metres);
	}

	public String getMinimumLiftCharacters() {
		return "#.#";
	}

	public String getMinimumAltitudeCharacters() {
		return "####";
	}

	public String getAcousticThresholdLiftUnits() {
		// The acoustic threshold uses the same metres-per-second label as lift, unlike the
		// imperial factory's separate resource.
		return context.getString(R.string.units_metres_per_second);
	}

	public double getLift(double metricLift) {
		return metricLift;
	}

	public double getAltitude(double metricAltitude) {
		return metricAltitude;
	}

	public double getMaxLift() {
		// The lift range is ±5 m/s, with the same tick counts as the imperial factory.
		return 5;
	}

	public double getMinLift() {
		return -5;
	}

	public int getGraphicalLiftMajorTickCount() {
		return 10;
	}

	public int getGraphicalLiftMinorTickCount() {
		return 1;
	}
}
