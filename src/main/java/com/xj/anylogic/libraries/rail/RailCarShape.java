/*
 * Draws a rail car as a phantom 3D shape. It uses the car's own shape when one is set, and
 * otherwise a cached group holding one filled rectangle sized from the car's length and width in
 * pixels. On each draw it looks up the track point under each end of the car, places the shape at
 * their midpoint at the first track's top height, and turns it to face from the end point toward
 * the start point. A highlighted car also gets a red circle whose diameter is the distance between
 * the two end points.
 */
package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.Shape3DGroup;
import com.xj.anylogic.engine.presentation.Shape3DPhantom;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.engine.presentation.UtilitiesDrawing;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.Serializable;

final class RailCarShape extends Shape3DPhantom implements Serializable {
    private RailCar railCar;
    private Shape3DGroup shapeGroup;
    private ShapeRectangle bodyRect;
    /**
     * Buffers that Track.getPoint fills on every draw, so no new points are allocated per frame.
     */
    private RailYard.PathPoint startPoint = new RailYard.PathPoint();
    private RailYard.PathPoint endPoint = new RailYard.PathPoint();

    public RailCarShape(RailCar railCar) {
        this.railCar = railCar;
    }

    private static final long serialVersionUID = 1L;

    @Override
    public final void draw(Panel panel, Graphics2D g, AffineTransform at, boolean forPicture) {
        RailYard railyard = railCar.getRailYard();
        Shape shape = railCar.getShape();
        if (shape == null) {
            double length = railyard.metersToPx(railCar.getLength());
            double width = railyard.metersToPx(railCar.getWidth());
            // The group and rectangle are built on the first draw only, and the rectangle's x and
            // width are set here from the length at that time; its y, height and fill color are
            // reset on every draw.
            if (shapeGroup == null) {
                shapeGroup = new Shape3DGroup(railCar.getRailYard().railYardShapes.getPresentable());
                bodyRect = ShapeFactory.createDefaultRectangle(0.0D, 1.5D * width);
                bodyRect.setWidth(length - 2D);
                // Centers the body along the car axis: for a length of 20 px the width is 18 and x
                // is -9, spanning -9 to 9.
                bodyRect.setX(-(length - 2D) / 2.0D);
                bodyRect.setLineColor(null);
                shapeGroup.add(bodyRect);
            }
            // Centers the body across the car axis, for example from -2 to 2 for a width of 4 px.
            bodyRect.setY(-(width / 2D));
            bodyRect.setHeight(width);
            bodyRect.setFillColor(railCar.getColor());
            setShape(shapeGroup);
        } else {
            setShape(shape);
        }
        // The two end positions pair the track flag true with offset index 0 and the flag false
        // with offset index 1.
        Track t1 = railCar.getTrack(true);
        double o1 = railCar.computeOffset(0);
        Track t2 = railCar.getTrack(false);
        double o2 = railCar.computeOffset(1);
        t1.getPoint(o1, startPoint);
        t2.getPoint(o2, endPoint);
        double dx = startPoint.x - endPoint.x;
        double dy = startPoint.y - endPoint.y;
        double dz = t1.getTopZ();
        // Midpoint of the two ends: ends (0,0) and (10,4) give the position (5,2).
        setPos(endPoint.x + dx / 2D, endPoint.y + dy / 2D, dz);
        // The angle points from the end point toward the start point, so dx=0 and dy=5 gives a
        // rotation of pi/2.
        setRotationZ(Math.atan2(dy, dx));
        setRotationY(0.0D);
        super.draw(panel, g, at, forPicture);
        if (railCar.highlighted) {
            double len = Math.sqrt(dx * dx + dy * dy);
            int l = (int) Math.round(len);
            int l2 = (int) Math.round(len / 2D);
            // Restores the panel transform so that the circle is drawn unrotated and centered on
            // the car's midpoint.
            g.setTransform(at);
            g.translate(endPoint.x + dx / 2D, endPoint.y + dy / 2D);
            g.setColor(UtilitiesColor.red);
            g.setStroke(UtilitiesDrawing.getDefaultStroke());
            // For a distance of 30.4 the diameter is 30 and the radius is 15, so the oval spans
            // -15 to 15.
            g.drawOval(-l2, -l2, l, l);
        }
    }
}
