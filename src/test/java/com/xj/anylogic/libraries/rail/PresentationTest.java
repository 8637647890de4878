/*
 * Checks how the yard and the blocks are drawn and inspected. Each test builds a fresh Model and
 * places cars or a TrainMoveTo block from TrainMoveToTest on it. It then reads the result back
 * through paint, icon fill colours, shape texts, click results or toString. paint draws a shape on
 * a white 220 by 80 image and returns the colour of one pixel.
 */
package com.xj.anylogic.libraries.rail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Animation and inspection of the yard and the blocks */
class PresentationTest {

	/** The colour at (x, y) of a picture of the shape, drawn 20 pixels down */
	private static Color paint(Shape shape, int x, int y) {
		// The image is filled white before drawing, so any pixel the shape does not cover reads
		// white.
		BufferedImage image = new BufferedImage(220, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 220, 80);
		// The shift down by 20, undone when the pixel is read at y + 20, keeps shapes at y 0 and
		// slightly above inside the image while callers use the shape's own coordinates.
		g.translate(0, 20);
		shape.draw(new Panel(), g, g.getTransform(), false);
		return new Color(image.getRGB(x, y + 20));
	}

	@Test
	void yardViewAndCarShapesPaintTheCars() {
		Model m = new Model();
		RailCar car = m.car(m.A, 50, true);
		car.setColor(Color.blue);
		// A car of length 14 with its front at 50 spans 36 to 50 on A, so x 43 is in the middle of
		// its body.
		assertEquals(Color.blue, paint(m.shapes, 43, 0));
		assertEquals(Color.blue, paint(m.yard.carShapes3D, 43, 0));
		RailCar next = m.car(m.B, 50, true);
		next.setColor(Color.green);
		car.highlight(true);
		// B starts at x 100, so a car with its front at 50 spans 136 to 150, and 143 is its
		// middle.
		assertEquals(Color.green, paint(m.yard.carShapes3D, 143, 0), "a car after a highlighted one stays in place");
		car.dispose();
		// Once the car is disposed, the pixel under it shows the grey track drawn by Model.line.
		assertEquals(Color.gray, paint(m.shapes, 43, 0), "only the track is left");
	}

	@Test
	void aCustomCarShapeIsHiddenFromItsGroupAndPaintedAtTheCar() {
		Model m = new Model();
		RailCar car = m.car(m.A, 50, true);
		ShapeRectangle body = new ShapeRectangle(true, 70, 30, 0, null, Color.green, 6, 4, 1, 0);
		m.shapes.add(body);
		car.setShape(body);
		assertFalse(body.getGroup().isVisible());
		assertEquals(m.shapes, body.getGroup().getGroup());
		// The green body is drawn at the car's place on A, while its own spot at 70,30 stays white
		// because its group is hidden.
		assertEquals(Color.green, paint(m.shapes, 45, 1));
		assertEquals(Color.white, paint(m.shapes, 72, 32));
	}

	@Test
	void blockIconsFollowTheirState() {
		Model m = new Model();
		TrainMoveToTest.MoveTo mv = new TrainMoveToTest.MoveTo(m).to(m.C, 100);
		ShapeRectangle front = (ShapeRectangle) mv.getPersistentShape(1);
		// The icon is drawn before its fill colour is read, so the colour reflects the block's
		// state at that moment.
		paint(front, 0, 0);
		assertEquals(UtilitiesColor.white, front.getFillColor());
		mv.send();
		m.run(2);
		paint(front, 0, 0);
		// At time 2 the train sent at 0 is still on its way, so the icon is gold; by time 100 it
		// has arrived and the icon is white again.
		assertEquals(UtilitiesColor.gold, front.getFillColor());
		m.run(100);
		paint(front, 0, 0);
		assertEquals(UtilitiesColor.white, front.getFillColor());
		assertEquals("1", mv.getShapeText(9, 0));
		assertEquals("0", mv.getShapeText(8, 0));
	}

	@Test
	void clickOnAPortAddsAnInspect() {
		Model m = new Model();
		TrainMoveToTest.MoveTo mv = new TrainMoveToTest.MoveTo(m);
		Panel panel = new Panel();
		// A click away from the ports returns false, and a click at 91,61 returns true and adds
		// the outHit port's inspect.
		assertFalse(mv.onClickModelAt(panel, 70, 70, 0, false));
		assertTrue(mv.onClickModelAt(panel, 91, 61, 0, false));
		assertEquals(List.of("root.null.outHit"), panel.getInspects());
	}

	@Test
	void descriptionsOfBlocksCarsAndRoutes() {
		Model m = new Model();
		TrainMoveToTest.MoveTo mv = new TrainMoveToTest.MoveTo(m).to(m.C, 100);
		mv.routeType = TrainMoveTo.ROUTE_AUTO;
		Train t = mv.send();
		m.run(0.5);
		assertTrue(t.route.toString().endsWith("{ A..S..C }"), t.route.toString());
		// After 0.5 s at speed 10 the first car's front has moved from 90 to 95, and its back is
		// 14 m behind at 81.
		assertTrue(t.getFirst().toString().endsWith(" Front: A:95 Back: A:81 Train: " + t.hashCode()), t.getFirst().toString());
		assertTrue(mv.toString().contains("Trains entered: 1\nTrains exited: 0\nTrains moving: 1\n"), mv.toString());
		m.run(100);
		assertTrue(mv.toString().contains("Trains exited: 1\nTrains moving: 0\n"), mv.toString());
	}
}
