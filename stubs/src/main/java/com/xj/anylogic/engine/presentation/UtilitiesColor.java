package com.xj.anylogic.engine.presentation;

import java.awt.Color;

/** Stand-in for the host's named colours. */
public final class UtilitiesColor {
	private UtilitiesColor() { }

	public static final Color black = Color.black;
	public static final Color white = Color.white;
	public static final Color red = Color.red;
	public static final Color green = new Color(0, 128, 0);
	public static final Color gold = new Color(255, 215, 0);
	public static final Color maroon = new Color(128, 0, 0);
	public static final Color royalBlue = new Color(65, 105, 225);
	public static final Color orangeRed = new Color(255, 69, 0);

	/** The index-th of n colours spread over the spectrum (the index wraps around) */
	public static Color spectrumColor(int index, int n) {
		return Color.getHSBColor(Math.floorMod(index, n) / (float) n, 0.8f, 0.9f);
	}
}
