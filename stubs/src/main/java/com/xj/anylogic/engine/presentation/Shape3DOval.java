package com.xj.anylogic.engine.presentation;

import java.awt.Color;

/** Stand-in for the host's 3D oval, painted as its top view. */
public class Shape3DOval extends ShapeOval {

	public Shape3DOval(boolean visible, double x, double y, double z, double rotation, Color lineColor, Color fillColor,
			double radiusX, double radiusY, double zHeight, double lineWidth, int lineStyle) {
		super(visible, x, y, rotation, lineColor, fillColor, radiusX, radiusY, lineWidth, lineStyle);
	}

	private static final long serialVersionUID = 1L;
}
