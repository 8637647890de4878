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

/**
 * Phantom shape that places a rail car between its two ends, each looked up on its own track.
 */
final class RailCarShape extends Shape3DPhantom implements Serializable {
    private RailCar railCar;
    private Shape3DGroup shapeGroup;
    private ShapeRectangle bodyRect;
    private RailYard.PathPoint startPoint = new RailYard.PathPoint();
    private RailYard.PathPoint endPoint = new RailYard.PathPoint();

    public RailCarShape(RailCar carO) {
        railCar = carO;
    }

    private static final long serialVersionUID = 1L;

    @Override
    public final void draw(Panel plane, Graphics2D g, AffineTransform at, boolean flag) {
        RailYard railyard = railCar.getRailYard();
        Shape sa = railCar.getShape();
        // With no user shape, one default body rectangle is built and reused. Its width and x are
        // set only on creation; y, height and fill are refreshed on every draw.
        if (sa == null) {
            double x1 = railyard.metersToPx(railCar.getLength());
            double y1 = railyard.metersToPx(railCar.getWidth());
            if (shapeGroup == null) {
                shapeGroup = new Shape3DGroup(railCar.getRailYard().railYardShapes.getPresentable());
                bodyRect = ShapeFactory.createDefaultRectangle(0.0D, 1.5D * y1);
                // The body is 2 px shorter than the car and centered on the origin: 20 px gives
                // width 18 and x -9.
                bodyRect.setWidth(x1 - 2D);
                bodyRect.setX(-(x1 - 2D) / 2.0D);
                bodyRect.setLineColor(null);
                shapeGroup.add(bodyRect);
            }
            bodyRect.setY(-(y1 / 2D));
            bodyRect.setHeight(y1);
            bodyRect.setFillColor(railCar.getColor());
            setShape(shapeGroup);
        } else {
            setShape(sa);
        }
        Track t1 = railCar.getTrack(true);
        double d = railCar.computeOffset(0);
        Track t2 = railCar.getTrack(false);
        double d1 = railCar.computeOffset(1);
        t1.getPoint(d, startPoint);
        t2.getPoint(d1, endPoint);
        // The car sits at the midpoint of its ends, turned from end toward start. Start (10,0) and
        // end (0,0) give center (5,0) and angle 0.
        double dx = startPoint.x - endPoint.x;
        double dy = startPoint.y - endPoint.y;
        // The height comes only from the first end's track.
        double dz = t1.getTopZ();
        setPos(endPoint.x + dx / 2D, endPoint.y + dy / 2D, dz);
        setRotationZ(Math.atan2(dy, dx));
        setRotationY(0.0D);
        super.draw(plane, g, at, flag);
        if (railCar.highlighted) {
            // The highlight circle's diameter is the distance between the ends. It is drawn around
            // the midpoint in the panel transform.
            double d2 = Math.sqrt(dx * dx + dy * dy);
            int D = (int) Math.round(d2);
            int D2 = (int) Math.round(d2 / 2D);
            g.setTransform(at);
            g.translate(endPoint.x + dx / 2D, endPoint.y + dy / 2D);
            g.setColor(UtilitiesColor.red);
            g.setStroke(UtilitiesDrawing.getDefaultStroke());
            g.drawOval(-D2, -D2, D, D);
        }
    }
}
