package com.xj.anylogic.engine;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Stand-in for the host's utility functions the library calls. */
public final class Utilities {
	private Utilities() { }

	/** Whole numbers without decimals, others with up to three */
	public static String format(double value) {
		return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
	}

	public static double limitMin(double min, double value) { return Math.max(min, value); }
}
