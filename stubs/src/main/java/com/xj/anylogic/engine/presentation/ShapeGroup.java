package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/** Stand-in for the host's shape group: shapes painted in the group's coordinates, in order. */
public class ShapeGroup extends Shape {

	private final Presentable presentable;
	private final ArrayList<Shape> shapes = new ArrayList<Shape>();

	public ShapeGroup(Presentable presentable) { this.presentable = presentable; }

	public Presentable getPresentable() { return presentable; }

	public void add(Shape shape) {
		if (shape.group != null) shape.group.remove(shape);
		shapes.add(shape);
		shape.group = this;
	}

	public void remove(Shape shape) {
		if (shapes.remove(shape)) shape.group = null;
	}

	public int size() { return shapes.size(); }

	public Shape get(int index) { return shapes.get(index); }

	@Override
	void paint(Panel panel, Graphics2D g, boolean forPicture) {
		AffineTransform transform = g.getTransform();
		for (Shape shape : new ArrayList<Shape>(shapes))
			shape.draw(panel, g, transform, forPicture);
	}

	private static final long serialVersionUID = 1L;
}
