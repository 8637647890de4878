package com.xj.anylogic.engine.presentation;

import java.awt.Color;

/** Stand-in for the host's 3D polyline: a polyline at height z, painted as its top view. */
public class Shape3DPolyLine extends ShapePolyLine {

	private final double z;

	public Shape3DPolyLine(boolean visible, double x, double y, double z, Color lineColor, Color fillColor, int nPoints,
			double[] dx, double[] dy, double[] dz, boolean closed, double lineWidth, double zHeight, int lineStyle) {
		super(visible, x, y, lineColor, fillColor, nPoints, dx, dy, closed, lineWidth, lineStyle);
		this.z = z;
	}

	public double getZ() { return z; }

	private static final long serialVersionUID = 1L;
}
