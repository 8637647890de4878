/*
 * Exercises RailYard and RailCar directly on the Model layout. The tests cover how tracks and
 * switches are built from shapes, scale, time units, movement over the switch, coupling,
 * collisions, stops, callbacks, disposal and error messages. Each test makes a fresh Model, places
 * cars with Model.car, starts them with go and advances the engine with run. It then checks
 * positions, track membership and the log written by the yard's hooks. assertError, which the
 * other block tests share, expects a RuntimeException whose message contains the given text.
 */
package com.xj.anylogic.libraries.rail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.presentation.ShapeLine;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The yard built from shapes, and cars driven by hand through it */
class RailYardTest {

	@Test
	void buildsTracksAndSwitchesFromShapes() {
		Model m = new Model();
		// A runs from x 0 to 100 at one pixel per metre, so its length is 100.
		assertEquals(100, m.track(m.A).getLength(), 1e-9);
		// A line added after create is not part of the yard, so the lookup finds no track.
		assertNull(m.yard.getTrack(m.line("outside", 0, 300, 50, 300)));
		Switch s = m.track(m.A).getSwitch(true);
		assertSame(m.S, s.getOval());
		// Index 0 is A, the track the switch was taken from, and indexes 1 and 2 are B and C.
		assertSame(m.track(m.A), s.getTrack(0));
		assertSame(m.track(m.B), s.getTrack(1));
		assertSame(m.track(m.C), s.getTrack(2));
		// A's end at 0,0 and B's far end are open, so neither has a switch.
		assertNull(m.track(m.A).getSwitch(false));
		assertNull(m.track(m.B).getSwitch(true));
	}

	@Test
	void scaleTurnsPixelsIntoMeters() {
		Model m = new Model(2, new Engine());
		// At 2 pixels per metre, A's 100 pixels become 50 m.
		assertEquals(50, m.track(m.A).getLength(), 1e-9);
		RailCar car = m.car(m.B, 30, true);
		// Offset 30 m on B is 60 pixels past B's start at x 100, so the front is at x 160.
		assertEquals(160, car.getX(true), 1e-9);
	}

	@Test
	void speedsAreInSecondsWhateverTheModelTimeUnit() {
		Model m = new Model(1, new Engine(1));
		RailCar car = m.car(m.A, 40, true);
		car.go(true);
		// At 10 m/s the front covers 30 m, from 40 to 70, in 3 s, and that equals 0.05 model time
		// units here, so one unit is 60 s.
		m.run(0.05);
		assertEquals(70, car.getOffset(true), 1e-9);
		m.run(1);
		// The front reaches S at 100 after 60 m, which is 6 s or 0.1 units.
		assertEquals("0.1 atSwitch A S", m.log.get(0));
	}

	@Test
	void switchNeedsThreeTrackEnds() {
		Model m = new Model();
		m.oval("lonely", 300, 300);
		RailYard other = new RailYard(m.engine, m.root, null);
		other.setParametersToDefaultValues();
		other.railYardShapes = m.shapes;
		// create fails because the extra oval touches no track end.
		RuntimeException e = assertThrows(RuntimeException.class, other::create);
		assertTrue(e.getMessage().contains("'lonely' must join three track ends"), e.getMessage());
	}

	@Test
	void carRunsOverTheSwitchAndLeavesTheYard() {
		Model m = new Model();
		RailCar car = m.car(m.A, 50, true);
		car.setVelocity(10);
		car.go(true);
		m.run(10);
		assertSame(m.track(m.B), car.getTrack(true));
		// After 10 s at 10 m/s the front has gone from 50 to 150, which is 50 m into B.
		assertEquals(150, car.getX(true), 1e-9);
		m.run(100);
		// The front reaches S at 5 s, and the back, starting at 36, clears S at 6.4 s. The front
		// leaves at 200 at 15 s, and the back at 16.4 s.
		assertEquals(List.of("5 atSwitch A S", "5 enter B", "6.4 exit A S", "16.4 exit B", "16.4 exitYard B"), m.log);
		assertTrue(m.track(m.B).isEmpty());
		assertTrue(m.yard.cars.isEmpty());
	}

	@Test
	void carFromABranchThrowsTheSwitch() {
		Model m = new Model();
		RailCar car = m.car(m.C, 50, false);
		car.go(true);
		m.run(8);
		assertSame(m.track(m.A), car.getTrack(true));
		// The front starts 50 m from S, so after 80 m it is 30 m into A, at offset 70 counted from
		// A's start at x 0.
		assertEquals(100 - (8 * 10 - 50), car.getOffset(true), 1e-9);
		m.run(20);
		assertTrue(m.yard.cars.isEmpty());
		RailCar next = m.car(m.A, 40, true);
		next.go(true);
		m.run(30);
		// The car from C left S set toward C, so a car sent from 40 on A at time 20 reaches S
		// after 60 m, at 26, and enters C.
		assertTrue(m.log.contains("26 enter C"), m.log.toString());
	}

	@Test
	void coupledCarsPassTheSwitchTogether() {
		Model m = new Model();
		// The back car's front at 36 meets the front car's back at 50 - 14 = 36, which is what
		// lets them couple.
		RailCar front = m.car(m.A, 50, true), back = m.car(m.A, 36, true);
		back.couple(true);
		assertSame(front, back.getCoupledCar(true));
		back.go(true);
		m.run(7);
		assertSame(m.track(m.B), back.getTrack(true));
		// The back car's front moves from 36 to 106 in 7 s, which is 6 m into B, where the front
		// car's back also is.
		assertEquals(6, back.getOffset(true), 1e-9);
		assertEquals(back.getOffset(true), front.getOffset(false), 1e-9);
		m.run(100);
		assertEquals(2, m.log.stream().filter(s -> s.contains("exitYard")).count());
	}

	@Test
	void movingCarHitsAStandingOneAndBothStop() {
		Model m = new Model();
		RailCar moving = m.car(m.A, 30, true), standing = m.car(m.A, 80, true);
		moving.go(true);
		m.run(50);
		// The moving front at 30 meets the standing car's back at 80 - 14 = 66 after 36 m, at 3.6
		// s, and both stop there.
		assertEquals(List.of("3.6 hit A"), m.log);
		assertFalse(moving.isMoving() || standing.isMoving());
		assertEquals(66, moving.getOffset(true), 1e-9);
		assertEquals(66, standing.getOffset(false), 1e-9);
		moving.couple(true);
		assertSame(standing, moving.getCoupledCar(true));
		assertSame(moving, standing.getCoupledCar(false));
		standing.decouple(false);
		assertNull(moving.getCoupledCar(true));
	}

	@Test
	void stopAndNewVelocity() {
		Model m = new Model();
		RailCar car = m.car(m.A, 20, true);
		car.go(true);
		m.run(2);
		car.stop();
		m.run(4);
		// At 10 m/s the front goes from 20 to 40 in 2 s, and the stop holds it there until time 4.
		assertEquals(40, car.getOffset(true), 1e-9);
		car.go(false);
		car.setVelocity(5);
		m.run(6);
		// Going backwards at 5 m/s for 2 s takes the front from 40 back to 30.
		assertEquals(30, car.getOffset(true), 1e-9);
		car.setVelocity(0);
		m.run(10);
		assertFalse(car.isMoving());
		assertEquals(30, car.getOffset(true), 1e-9);
	}

	@Test
	void callbacksAtAnOffsetAndAtALine() {
		Model m = new Model();
		RailCar car = m.car(m.A, 20, true);
		car.callbackAt(m.track(m.A), 60, "x");
		car.go(true);
		m.run(5);
		// The vertical line at x 180 crosses B at 80 m, which the front reaches after 160 m in
		// all, at 16 s; this callback carries no data.
		car.callbackAt(m.track(m.B), new ShapeLine(180, -10, 0, 20));
		m.run(50);
		assertTrue(m.log.contains("4 callback A 60 x"), m.log.toString());
		assertTrue(m.log.contains("16 callback B 80 null"), m.log.toString());
	}

	@Test
	void disposeTakesAStandingCarOffItsTrack() {
		Model m = new Model();
		RailCar car = m.car(m.A, 50, true);
		car.dispose();
		assertTrue(m.track(m.A).isEmpty());
		assertFalse(m.yard.cars.contains(car));
		RailCar across = m.car(m.C, 10, false);
		across.go(true);
		// The front starts 10 m from S, so after 15 m it is 5 m into A and the car straddles S.
		m.run(1.5);
		across.stop();
		across.dispose();
		assertNull(m.S.getFillColor(), "the switch under the car is freed");
		RailCar next = m.car(m.A, 50, true);
		next.go(true);
		m.run(10);
		// S stays set as the car from C left it, so the next car from A is sent onto C.
		assertSame(m.track(m.C), next.getTrack(true), "thrown to C by the car from C");
	}

	@Test
	void wrongUseOfCarsIsAnError() {
		Model m = new Model();
		// A car of 14 with its front at 10 would start 4 m before A begins.
		assertError("must fully be on one track", () -> m.car(m.A, 10, true));
		RailCar car = m.car(m.A, 50, true);
		// A front at 45 overlaps the car that spans 36 to 50.
		assertError("intersects with another car", () -> m.car(m.A, 45, true));
		// This line stays at y 10 and never meets A at y 0.
		assertError("has no intersection", () -> car.callbackAt(m.track(m.A), new ShapeLine(10, 10, 50, 0)));
		RailCar far = m.car(m.A, 30, true);
		// The front at 30 is 6 m short of the other car's back at 36.
		assertError("the distance is too large", () -> far.couple(true));
		car.go(true);
		assertError("Cannot dispose a moving car", car::dispose);
		assertError("length before it is added", () -> car.setLength(10));
		assertError("Cannot move a car that is not in a rail yard", () -> new RailCar().go(true));
		m.send(m.source(m.B, 50, 2), m.sink());
		// A car of a train made by the source refuses to be moved on its own.
		assertError("Cannot move a car that belongs to a train", () -> m.made.getFirst().go(true));
	}

	static void assertError(String text, Runnable action) {
		RuntimeException e = assertThrows(RuntimeException.class, action::run);
		assertTrue(e.getMessage().contains(text), e.getMessage());
	}
}
