package com.torvovio.vario.theme;

import android.graphics.Color;

/**
 * A theme colour, given as a packed ARGB int, as hue/saturation/brightness, or as its four ARGB
 * components. getHSB gives the hue (0..360), saturation and brightness (0..1) that
 * Color.HSVToColor takes.
 */
public class ThemeColor {
	public static class HSB {
		public float h;
		public float s;
		public float b;

		public HSB(float h, float s, float b) {
			this.h = h;
			this.s = s;
			this.b = b;
		}
	}

	private int color;
	private HSB hsb;

	/**
	 * The alpha stays in the colour; HSB holds only hue, saturation and brightness.
	 */
	public ThemeColor(int color) {
		this.color = color;
		float[] values = new float[3];
		Color.colorToHSV(color, values);
		this.hsb = new HSB(values[0], values[1], values[2]);
	}

	/**
	 * For example, (120, 1, 1) gives opaque green 0xFF00FF00; HSVToColor always sets alpha to 255.
	 */
	public ThemeColor(float h, float s, float b) {
		this.color = Color.HSVToColor(new float[] { h, s, b });
		this.hsb = new HSB(h, s, b);
	}

	public ThemeColor(int a, int r, int g, int b) {
		this(Color.argb(a, r, g, b));
	}

	public int getColor() {
		return color;
	}

	public HSB getHSB() {
		return hsb;
	}
}
