/*
 * Picks one shape factory when the class loads and sends every static create call through it. If
 * every listed 3D presentation class loads and the named 3D factory class can be created and cast,
 * that subclass is used, and its overridden new methods can build 3D shapes. Otherwise this base
 * factory is used. The base factory prints a single warning to standard error and returns plain 2D
 * shapes, dropping each z, z height and z offset argument. isHiddenGroup treats phantoms, and 3D
 * groups that are not top-level presentation groups, as hidden.
 */
package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.Locatable2D;
import com.xj.anylogic.engine.Locatable3D;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.Shape3DGroup;
import com.xj.anylogic.engine.presentation.Shape3DPhantom;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;

class ShapeFactory {
    // Uses the 3D implementation when all 3D shape classes can be loaded, otherwise falls back to 2D shapes
    static {
        // A missing class, a failed instantiation or a failed cast lands in the Throwable catch,
        // which leaves factory null.
        ShapeFactory factory = null;
        try {
            Class.forName("com.xj.anylogic.engine.presentation.Shape3DPolyLine");
            Class.forName("com.xj.anylogic.engine.presentation.Shape3DRectangle");
            Class.forName("com.xj.anylogic.engine.presentation.Shape3DLine");
            Class.forName("com.xj.anylogic.engine.presentation.Shape3DOval");
            Class.forName("com.xj.anylogic.engine.presentation.Shape3DObject");
            Class.forName("com.xj.anylogic.engine.presentation.Shape3DImage");
            Class.forName("com.xj.anylogic.engine.presentation.Shape3DText");
            factory = (ShapeFactory) Class.forName("com.xj.anylogic.libraries.rail.Utils3DImpl_xjal").newInstance();
        } catch (Throwable t) {
        }
        // The instance is assigned once, here, before any static method can use it.
        instance = factory != null ? factory : new ShapeFactory();
    }

    private final static ShapeFactory instance;

    /**
     * Starts true and is cleared by the first warning, so each factory prints the message at most
     * once.
     */
    private boolean missingLibraryWarned = true;

    private void warnMissingLibraries() {
        if (missingLibraryWarned) {
            missingLibraryWarned = false;
            System.err.println("The required 3D Libraries are not found");
        }
    }

    /**
     * A 3D location gives its z plus its z offset, and a 2D-only location gives 0.
     */
    private static double zWithOffset(Locatable2D location) {
        if (!(location instanceof Locatable3D))
            return 0.0D;
        Locatable3D location3D = (Locatable3D) location;
        return location3D.getZ() + location3D.getZOffset();
    }

    private static ShapePolyLine createPolyLine(boolean visibleInPresentation, double x, double y, double z, Color lineColor,
                                                Color fillColor, int lineWidth, double points[], double points2[], double points3[],
                                                boolean closed, double locationZOffset, double zoom, int canvasLayer) {
        // Forwards to the instance with the origin at (0,0), a point count of 3, an open outline
        // and zoom 1.
        return instance.newPolyLine(true, 0.0D, 0.0D, z, lineColor, null, 3, points, points2, points3, false, locationZOffset, 1.0D, 0);
    }

    static ShapePolyLine createDefaultPolyLine(double locationX, double locationZ) {
        // An open black polyline of three points, with both x and y set to {0, 10, 10} and every z
        // set to 0; locationZ is passed as the z offset.
        return instance.newPolyLine(true, 0.0D, 0.0D, 0.0D, UtilitiesColor.black, null, 3, new double[]{0.0D, 10D, 10D}, new double[]{0.0D, 10D, 10D}, new double[]{
                0.0D, 0.0D, 0.0D
        }, false, locationZ, 1.0D, 0);
    }

    ShapePolyLine newPolyLine(boolean visibleInPresentation, double x, double y, double z, Color lineColor, Color fillColor, int pointCount, double xPoints[],
                              double yPoints[], double zPoints[], boolean closed, double locationZOffset, double zoom, int canvasLayer) {
        warnMissingLibraries();
        // ShapePolyLine takes no z data, so z, zPoints and locationZOffset are not used here.
        return new ShapePolyLine(visibleInPresentation, x, y, lineColor, fillColor, pointCount, xPoints, yPoints, closed, zoom, canvasLayer);
    }

    private static ShapeOval createOval(boolean visibleInPresentation, double x, double y, double z, double ovalHeight, Color lineColor, Color fillColor,
                                        double ovalAngle, double a, double b, double zoom, int canvasLayer) {
        return instance.newOval(true, 0.0D, 0.0D, z, 0.0D, lineColor, null, ovalAngle, a, b, 1.0D, 0);
    }

    static ShapeOval createDefaultOval(double locationX, double zHeight) {
        // Passes radii of 10 by 10, a rotation of 0 and no fill, with zHeight forwarded as the z
        // height.
        return instance.newOval(true, 0.0D, 0.0D, 0.0D, 0.0D, UtilitiesColor.black, null, 10D, 10D, zHeight, 1.0D, 0);
    }

    ShapeOval newOval(boolean visibleInPresentation, double x, double y, double z, double rotation, Color lineColor, Color fillColor,
                      double radiusX, double radiusY, double zHeight, double lineWidth, int lineStyle) {
        warnMissingLibraries();
        // The 2D oval has no z, so z and zHeight are not passed on.
        return new ShapeOval(visibleInPresentation, x, y, rotation, lineColor, fillColor, radiusX, radiusY, lineWidth, lineStyle);
    }

    static ShapeRectangle createDefaultRectangle(double locationX, double zHeight) {
        // The base newRectangle ignores both of its arguments, so callers set the size, position
        // and colors afterward, as the rail car drawing does.
        return instance.newRectangle(0.0D, zHeight);
    }

    ShapeRectangle newRectangle(double z, double zHeight) {
        warnMissingLibraries();
        return new ShapeRectangle();
    }

    static boolean isHiddenGroup(Shape shape) {
        return instance.isHiddenGroupShape(shape);
    }

    boolean isHiddenGroupShape(Shape shape) {
        // The && binds tighter than the ||, so this is true for any phantom, or for a 3D group
        // that is not a top-level presentation group.
        if ((shape instanceof Shape3DGroup) && !(shape instanceof ShapeTopLevelPresentationGroup) || (shape instanceof Shape3DPhantom))
            return true;
        return false;
    }
}
