package com.xj.anylogic.engine.presentation;

import java.awt.BasicStroke;
import java.awt.Stroke;

/** Stand-in for the host's drawing utilities. */
public final class UtilitiesDrawing {
	private UtilitiesDrawing() { }

	public static Stroke getDefaultStroke() { return new BasicStroke(1); }
}
