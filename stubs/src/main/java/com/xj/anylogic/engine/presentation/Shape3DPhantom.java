package com.xj.anylogic.engine.presentation;

import java.awt.Graphics2D;

/**
 * Stand-in for the host's phantom shape: it paints the shape it holds at its own position and
 * rotation about the vertical axis (a top view shows no other rotation).
 */
public class Shape3DPhantom extends Shape {

	private Shape shape;
	private double z;

	public void setShape(Shape shape) { this.shape = shape; }

	public void setPos(double x, double y, double z) {
		setPos(x, y);
		this.z = z;
	}

	public void setRotationZ(double rotation) { this.rotation = rotation; }

	/** A top view shows no rotation about the Y axis */
	public void setRotationY(double rotation) { }

	@Override
	void paint(Panel panel, Graphics2D g, boolean forPicture) {
		if (shape != null) shape.draw(panel, g, g.getTransform(), forPicture);
	}

	private static final long serialVersionUID = 1L;
}
