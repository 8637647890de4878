package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.Serializable;

/**
 * Stand-in for the host's presentation shape, written for this library only: a named shape with a
 * position, rotation, visibility, colours and the group that holds it, that paints itself on a
 * Graphics2D.
 */
public class Shape implements Serializable {

	private String name;
	private double x, y;
	double rotation;
	private boolean visible = true;
	private Color lineColor, fillColor;
	float lineWidth = 1;
	ShapeGroup group;

	public Shape() { }

	Shape(boolean visible, double x, double y, double rotation, Color lineColor, Color fillColor, double lineWidth) {
		this.visible = visible;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
		this.lineWidth = (float) lineWidth;
	}

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public double getX() { return x; }

	public double getY() { return y; }

	public void setX(double x) { this.x = x; }

	public void setY(double y) { this.y = y; }

	public void setPos(double x, double y) { this.x = x; this.y = y; }

	public boolean isVisible() { return visible; }

	public void setVisible(boolean visible) { this.visible = visible; }

	public ShapeGroup getGroup() { return group; }

	public Color getLineColor() { return lineColor; }

	public void setLineColor(Color lineColor) { this.lineColor = lineColor; }

	public Color getFillColor() { return fillColor; }

	public void setFillColor(Color fillColor) { this.fillColor = fillColor; }

	public void setLineWidth(double lineWidth) { this.lineWidth = (float) lineWidth; }

	/**
	 * Paints the shape when visible: in the given transform (or the one the Graphics2D has when
	 * null), moved to the shape's position and turned by its rotation.
	 */
	public void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean forPicture) {
		if (!visible) return;
		AffineTransform saved = g.getTransform();
		if (transform != null) g.setTransform(transform);
		g.translate(x, y);
		g.rotate(rotation);
		paint(panel, g, forPicture);
		g.setTransform(saved);
	}

	/** Paints the shape in its own coordinates; a plain shape has nothing to paint */
	void paint(Panel panel, Graphics2D g, boolean forPicture) { }

	/** Fills, then outlines the given outline with the shape's colours */
	final void fillAndStroke(Graphics2D g, java.awt.Shape outline) {
		if (fillColor != null) {
			g.setColor(fillColor);
			g.fill(outline);
		}
		if (lineColor != null) {
			g.setColor(lineColor);
			g.setStroke(new java.awt.BasicStroke(lineWidth));
			g.draw(outline);
		}
	}

	private static final long serialVersionUID = 1L;
}
