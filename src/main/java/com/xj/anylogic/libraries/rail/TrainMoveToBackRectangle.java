/*
 * Ties one icon rectangle to its TrainMoveTo so the icon shows activity without any update call
 * from the block: draw picks the fill from the owner's trains list.
 */
package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Back rectangle whose fill shows whether the block holds trains: gold if it does, white otherwise
 */
final class TrainMoveToBackRectangle extends ShapeRectangle {
    /**
     * Owner whose package-private trains list is read on each draw.
     */
    private TrainMoveTo owner;

    TrainMoveToBackRectangle(TrainMoveTo owner, boolean visible, double centerX, double centerY, double angle,
                             Color fillColor, Color lineColor, double lineWidth,
                             double cornerRadius, double width, int style)
    {
        super(true, centerX, centerY, 0, null, lineColor, lineWidth, cornerRadius, 1, 0);
        this.owner = owner;
    }

    /**
     * Setting the fill right before super.draw keeps the colour current for every frame and
     * picture drawn.
     */
    @Override
    public final void draw(Panel panel, Graphics2D g, AffineTransform cumulativeTransform, boolean forPicture) {
        setFillColor(owner.trains.isEmpty() ? UtilitiesColor.white  : UtilitiesColor.gold);
        super.draw(panel, g, cumulativeTransform, forPicture);
    }

    private static final long serialVersionUID = 1282734787708L;
}
