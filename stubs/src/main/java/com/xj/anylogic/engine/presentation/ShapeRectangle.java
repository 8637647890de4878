/*
 * Draws a width-by-height rectangle, ten by ten unless set, from its local origin.
 */
package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** Stand-in for the host's rectangle: its top left corner at its position. */
public class ShapeRectangle extends Shape {

	private double width = 10, height = 10;

	public ShapeRectangle() { }

	public ShapeRectangle(boolean visible, double x, double y, double rotation, Color lineColor, Color fillColor,
			double width, double height, double lineWidth, int lineStyle) {
		super(visible, x, y, rotation, lineColor, fillColor, lineWidth);
		this.width = width;
		this.height = height;
	}

	public void setWidth(double width) { this.width = width; }

	public void setHeight(double height) { this.height = height; }

	@Override
	void paint(Panel panel, Graphics2D g, boolean forPicture) {
		fillAndStroke(g, new Rectangle2D.Double(0, 0, width, height));
	}

	private static final long serialVersionUID = 1L;
}
