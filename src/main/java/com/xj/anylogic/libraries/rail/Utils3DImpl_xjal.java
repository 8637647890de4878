/*
 * Gives ShapeFactory 3D versions of its shapes. Polylines and ovals are built as their Shape3D
 * counterparts with every argument passed straight through, and rectangles are built as
 * Shape3DRectangle. isHiddenGroupShape decides which shape kinds count as 3D shapes.
 */
package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.Shape3DGroup;
import com.xj.anylogic.engine.presentation.Shape3DImage;
import com.xj.anylogic.engine.presentation.Shape3DLine;
import com.xj.anylogic.engine.presentation.Shape3DObject;
import com.xj.anylogic.engine.presentation.Shape3DOval;
import com.xj.anylogic.engine.presentation.Shape3DPhantom;
import com.xj.anylogic.engine.presentation.Shape3DPolyLine;
import com.xj.anylogic.engine.presentation.Shape3DRectangle;
import com.xj.anylogic.engine.presentation.Shape3DText;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;

import java.awt.Color;

public class Utils3DImpl_xjal extends ShapeFactory {
	public Utils3DImpl_xjal() {
	}

	@Override
	final ShapePolyLine newPolyLine(boolean visibleInPresentation, double x, double y, double z, Color lineColor, Color fillColor, int pointCount, double[] xs, double[] ys, double[] zs, boolean closed, double lineWidth, double zHeight, int lineStyle) {
		// The arguments reach the Shape3DPolyLine constructor in the same order, including the z
		// coordinates, zHeight and lineStyle.
		return new Shape3DPolyLine(visibleInPresentation, x, y, z, lineColor, fillColor, pointCount, xs, ys, zs, closed, lineWidth, zHeight, lineStyle);
	}

	@Override
	final ShapeOval newOval(boolean visibleInPresentation, double x, double y, double z, double rotation, Color lineColor, Color fillColor, double radiusX, double radiusY, double zHeight, double lineWidth, int lineStyle) {
		return new Shape3DOval(visibleInPresentation, x, y, z, rotation, lineColor, fillColor, radiusX, radiusY, zHeight, lineWidth, lineStyle);
	}

	@Override
	final ShapeRectangle newRectangle(double z, double zHeight) {
		// Only z and zHeight are set here; position, size and colours stay at the rectangle's
		// defaults for the caller to fill in.
		Shape3DRectangle rectangle = new Shape3DRectangle();
		rectangle.setZ(z);
		rectangle.setZHeight(zHeight);
		return rectangle;
	}

	@Override
	final boolean isHiddenGroupShape(Shape shape) {
		// True for each listed 3D kind. A Shape3DGroup counts unless it is also a
		// ShapeTopLevelPresentationGroup, and every other shape gives false.
		return shape instanceof Shape3DPolyLine || shape instanceof Shape3DRectangle || shape instanceof Shape3DLine || shape instanceof Shape3DOval || (shape instanceof Shape3DGroup && !(shape instanceof ShapeTopLevelPresentationGroup)) || shape instanceof Shape3DObject || shape instanceof Shape3DImage || shape instanceof Shape3DText || shape instanceof Shape3DPhantom;
	}
}
