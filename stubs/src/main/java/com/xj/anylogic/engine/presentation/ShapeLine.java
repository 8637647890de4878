package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

/** Stand-in for the host's line: from its position to position + (dx, dy). */
public class ShapeLine extends Shape {

	private final double dx, dy;

	/**
	 * This stub starts every line black, width 1 and unrotated; AnyLogic's line constructor takes
	 * colour and width as arguments.
	 */
	public ShapeLine(double x, double y, double dx, double dy) {
		super(true, x, y, 0, Color.black, null, 1);
		this.dx = dx;
		this.dy = dy;
	}

	public double getDx() { return dx; }

	public double getDy() { return dy; }

	@Override
	void paint(Panel panel, Graphics2D g, boolean forPicture) {
		fillAndStroke(g, new Line2D.Double(0, 0, dx, dy));
	}

	private static final long serialVersionUID = 1L;
}
