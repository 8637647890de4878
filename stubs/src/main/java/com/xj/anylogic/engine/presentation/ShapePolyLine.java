package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/** Stand-in for the host's polyline: points relative to the shape's position. */
public class ShapePolyLine extends Shape {

	private final double[] dx, dy;
	private final int nPoints;
	private final boolean closed;

	/**
	 * This stub ignores lineStyle and always strokes solid; AnyLogic draws dotted or dashed lines
	 * for those styles.
	 */
	public ShapePolyLine(boolean visible, double x, double y, Color lineColor, Color fillColor, int nPoints,
			double[] dx, double[] dy, boolean closed, double lineWidth, int lineStyle) {
		super(visible, x, y, 0, lineColor, fillColor, lineWidth);
		this.nPoints = nPoints;
		this.dx = dx;
		this.dy = dy;
		this.closed = closed;
	}

	public int getNPoints() { return nPoints; }

	public double getPointDx(int i) { return dx[i]; }

	public double getPointDy(int i) { return dy[i]; }

	@Override
	void paint(Panel panel, Graphics2D g, boolean forPicture) {
		Path2D.Double path = new Path2D.Double();
		path.moveTo(dx[0], dy[0]);
		for (int i = 1; i < nPoints; i++)
			path.lineTo(dx[i], dy[i]);
		if (closed) path.closePath();
		fillAndStroke(g, path);
	}

	private static final long serialVersionUID = 1L;
}
