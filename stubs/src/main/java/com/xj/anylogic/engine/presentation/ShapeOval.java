package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

/** Stand-in for the host's oval: centred on its position, with two radii. */
public class ShapeOval extends Shape {

	private final double radiusX, radiusY;

	/**
	 * Ignores lineStyle and strokes solid, unlike AnyLogic, which draws dotted or dashed outlines.
	 */
	public ShapeOval(boolean visible, double x, double y, double rotation, Color lineColor, Color fillColor,
			double radiusX, double radiusY, double lineWidth, int lineStyle) {
		super(visible, x, y, rotation, lineColor, fillColor, lineWidth);
		this.radiusX = radiusX;
		this.radiusY = radiusY;
	}

	public double getRadiusX() { return radiusX; }

	public double getRadiusY() { return radiusY; }

	@Override
	void paint(Panel panel, Graphics2D g, boolean forPicture) {
		fillAndStroke(g, new Ellipse2D.Double(-radiusX, -radiusY, 2 * radiusX, 2 * radiusY));
	}

	private static final long serialVersionUID = 1L;
}
