/*
 * Drives trains through TrainMoveTo using MoveTo, a subclass whose route, target and avoid hooks
 * return plain fields set by the tests. Its exit hooks write to the Model log. Each test sets the
 * route type, target type and options, sends a 3-car train from 90 on A, runs the engine and
 * checks the arrival position, speed, log times and port counts. assertMoveError runs a move set
 * up wrongly and expects its error text.
 */
package com.xj.anylogic.libraries.rail;

import static com.xj.anylogic.libraries.rail.RailYardTest.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** Trains of 3 cars (fronts at 90, 76 and 62 on A, speed 10) driven by TrainMoveTo */
class TrainMoveToTest {

	/** A started TrainMoveTo whose hooks return its fields and log what the train does */
	static class MoveTo extends TrainMoveTo<Train> {
		final Model m;
		/**
		 * The hooks below return these fields as they are; a field stays null unless a test sets
		 * it.
		 */
		ShapePolyLine[] route, avoid;
		ShapePolyLine target;
		double offset;
		ShapeLine line;

		MoveTo(Model m) {
			super(m.engine, m.root, null);
			this.m = m;
			setParametersToDefaultValues();
			// Both exits lead to sinks, so trains leaving through out or outHit are kept there.
			out.connect(m.sink());
			outHit.connect(m.sink());
		}

		/**
		 * Sets the target to an offset on a track and returns this, so a test can chain further
		 * settings.
		 */
		MoveTo to(ShapePolyLine target, double offset) {
			targetType = TARGET_AT_TRACK_OFFSET;
			this.target = target;
			this.offset = offset;
			return this;
		}

		public ShapePolyLine[] route(Train t) { return route; }
		public ShapePolyLine targetTrack(Train t) { return target; }
		public double targetOffset(Train t, double length) { return offset; }
		public ShapeLine targetLine(Train t) { return line; }
		public ShapePolyLine[] tracksToAvoid(Train t) { return avoid; }
		public void onExit(Train t) { m.say("out"); }
		public void onExitHit(Train t) { m.say("outHit"); }
		public void onExitTrack(Train t, ShapePolyLine from, ShapeOval sw) { m.say("train exits " + from.getName()); }
		public void onExitYard(Train t, ShapePolyLine exit) { m.say("train exitYard " + exit.getName()); }

		/** Starts the block and sends it a new train from A */
		Train send() {
			// Because send also starts the block, tests that send a second train call m.send on in
			// directly.
			m.start(this);
			return m.send(m.source(m.A, 90, 3), in);
		}
	}

	@Test
	void acceleratesAndDeceleratesToTheTargetOnAnAutomaticRoute() {
		Model m = new Model();
		MoveTo mv = new MoveTo(m).to(m.C, 100);
		mv.routeType = TrainMoveTo.ROUTE_AUTO;
		mv.startOptions = mv.finishOptions = TrainMoveTo.ACCELERATE_YES;
		Train t = mv.send();
		m.run(5);
		assertTrue(t.isMoving());
		assertTrue(t.getVelocity() < 10, "still accelerating");
		assertEquals(1, mv.size());
		m.run(1000);
		assertFalse(t.isMoving());
		assertEquals("C", t.getTrack(true).getName());
		assertEquals(100, t.getOffset(true), 0.01);
		assertTrue(t.getVelocity() < 1, "slowed down");
		assertEquals(1, mv.out.count());
		assertEquals(0, mv.size());
		assertTrue(m.log.get(m.log.size() - 1).endsWith(" out"));
		// At full speed the front would cover 10 m to S and 100 m on C in 11 s; accelerating and
		// braking make the arrival later than 15 s.
		assertTrue(Double.parseDouble(m.log.get(m.log.size() - 1).split(" ")[0]) > 15, "later than at full speed: " + m.log);
	}

	@Test
	void listedRouteWithoutDecelerationStopsAtCruiseSpeed() {
		Model m = new Model();
		MoveTo mv = new MoveTo(m).to(m.C, 100);
		mv.routeType = TrainMoveTo.ROUTE_LIST_OF_TRACKS;
		mv.route = new ShapePolyLine[] { m.A, m.C };
		Train t = mv.send();
		m.run(1000);
		// From 90 there are 10 m to S and 100 m on C, so 110 m at 10 m/s ends at 11 s, still at
		// cruise speed.
		assertTrue(m.log.contains("11 out"), m.log.toString());
		assertEquals(100, t.getOffset(true), 1e-9);
		assertEquals(10, t.getVelocity());
	}

	@Test
	void targetWhereALineCrossesTheTrack() {
		Model m = new Model();
		MoveTo mv = new MoveTo(m);
		mv.targetType = TrainMoveTo.TARGET_AT_TRACK_AND_LINE;
		mv.target = m.C;
		mv.line = new ShapeLine(180, 40, 0, 20);
		mv.routeType = TrainMoveTo.ROUTE_LIST_OF_TRACKS;
		mv.route = new ShapePolyLine[] { m.A, m.C };
		Train t = mv.send();
		m.run(1000);
		assertTrue(m.log.contains("11.071 out"), m.log.toString());
		// The line at x 180 meets C's second leg. The first leg is √5000 m long and 30 m more lead
		// to x 180, so the 110.71 m from 90 take 11.071 s.
		assertEquals(Math.sqrt(5000) + 30, t.getOffset(true), 1e-9);
	}

	@Test
	void automaticRouteAvoidsTheGivenTracks() {
		Model m = new Model() {
			void draw() {
				// C rejoins B at switch T, from which X runs on
				A = line("A", 0, 0, 100, 0);
				B = line("B", 100, 0, 200, 0);
				C = line("C", 100, 0, 150, 50, 200, 0);
				S = oval("S", 100, 0);
				oval("T", 200, 0);
				line("X", 200, 0, 300, 0);
			}
		};
		ShapePolyLine x = m.yard.tracks.get(3).getPolyline();
		MoveTo mv = new MoveTo(m).to(x, 95);
		mv.routeType = TrainMoveTo.ROUTE_AUTO;
		mv.send();
		m.run(1000);
		// With nothing to avoid the route takes B, and the front reaches S from 90 after 1 s.
		assertTrue(m.log.contains("1 enter B"), "nothing to avoid: " + m.log);
		m.log.clear();
		mv.offset = 50;
		mv.avoid = new ShapePolyLine[] { m.B };
		Train t = m.send(m.source(m.A, 90, 3), mv.in);
		m.run(2000);
		// The second train is sent at time 1000 and, with B avoided, enters C when it reaches S 1
		// s later.
		assertTrue(m.log.contains("1001 enter C"), m.log.toString());
		assertFalse(m.log.toString().contains("enter B"), m.log.toString());
		assertEquals(x, t.getTrack(true));
		assertEquals(50, t.getOffset(true), 1e-9);
	}

	@Test
	void freeSpaceCorrectionRunsIntoTheTrainAhead() {
		Model m = new Model();
		MoveTo mv = new MoveTo(m).to(m.C, 100);
		mv.routeType = TrainMoveTo.ROUTE_AUTO;
		mv.checkFreeSpaceOnTargetTrack = true;
		mv.startOptions = mv.finishOptions = TrainMoveTo.ACCELERATE_YES;
		TrainSource<Train, RailCar> source = m.source(m.A, 90, 3);
		m.start(mv);
		Train first = m.send(source, mv.in);
		m.run(100);
		Train second = m.send(source, mv.in);
		m.run(1000);
		assertEquals(1, mv.out.count());
		assertEquals(1, mv.outHit.count());
		assertEquals(1, m.log.stream().filter(s -> s.endsWith("hit C")).count());
		assertFalse(second.isMoving());
		assertEquals(first.getOffset(false), second.getOffset(true), 1e-9);
		// The first train stops with its front at 100 on C and its back at 100 - 42 = 58, where
		// the second train runs into it.
		assertEquals(58, second.getOffset(true), 0.01);
	}

	@Test
	void freeSpaceOnARouteOfOneTrackRunsIntoTheCarsThere() {
		Model m = new Model();
		m.car(m.B, 80, true);
		MoveTo mv = new MoveTo(m).to(m.B, 95);
		mv.routeType = TrainMoveTo.ROUTE_AUTO;
		mv.checkFreeSpaceOnTargetTrack = true;
		m.start(mv);
		m.send(m.source(m.B, 40, 2), mv.in);
		m.run(100);
		// The standing car's back is at 80 - 14 = 66, so the front from 40 runs 26 m and hits it
		// at 2.6 s.
		assertTrue(m.log.contains("2.6 outHit"), m.log.toString());
	}

	@Test
	void trainWithoutTargetLeavesTheYard() {
		Model m = new Model();
		MoveTo mv = new MoveTo(m);
		Train t = mv.send();
		m.run(1000);
		assertTrue(t.isEmpty());
		assertTrue(m.yard.cars.isEmpty());
		assertEquals(1, mv.out.count());
		String log = String.join(",", m.log);
		// The last car's back, starting at 48, clears S at 100 after 52 m, at 5.2 s.
		assertTrue(log.contains("5.2 train exits A,5.2 exit A S"), log);
		// 13.8 s is when the second car's back, starting at 62, passes B's end at 200.
		assertTrue(log.contains("13.8 train exits B,13.8 train exitYard B,13.8 out"), log);
		// The last car's back reaches 200 after 152 m, at 15.2 s.
		assertTrue(log.endsWith("15.2 exit B,15.2 exitYard B"), log);
	}

	@Test
	void wrongMovesAreErrors() {
		assertMoveError("is empty", mv -> { mv.routeType = TrainMoveTo.ROUTE_LIST_OF_TRACKS; mv.route = new ShapePolyLine[0]; });
		assertMoveError("not directly connected", mv -> { mv.routeType = TrainMoveTo.ROUTE_LIST_OF_TRACKS; mv.route = new ShapePolyLine[] { mv.m.A, mv.m.A }; });
		// B ends open, so C cannot follow it on the list.
		assertMoveError("is open-ended", mv -> { mv.routeType = TrainMoveTo.ROUTE_LIST_OF_TRACKS; mv.route = new ShapePolyLine[] { mv.m.A, mv.m.B, mv.m.C }; });
		// The front at 90 is already past the target at 50 on A.
		assertMoveError("already behind", mv -> { mv.to(mv.m.A, 50).routeType = TrainMoveTo.ROUTE_LIST_OF_TRACKS; mv.route = new ShapePolyLine[] { mv.m.A }; });
		assertMoveError("cannot be negative", mv -> mv.to(mv.m.C, -1));
		assertMoveError("must be specified to calculate route", mv -> mv.routeType = TrainMoveTo.ROUTE_AUTO);
		// This line runs along y 10 between x 0 and 50, far from C.
		assertMoveError("no intersection", mv -> { mv.targetType = TrainMoveTo.TARGET_AT_TRACK_AND_LINE; mv.target = mv.m.C; mv.line = new ShapeLine(0, 10, 50, 0); });
		// Moving backwards from A, there is no straight route that reaches C.
		assertMoveError("There is no straight route", mv -> { mv.to(mv.m.C, 10).routeType = TrainMoveTo.ROUTE_AUTO; mv.forward = false; });
	}

	/**
	 * Builds a fresh MoveTo, applies setup, sends a train and expects an error containing text
	 * while the engine runs.
	 */
	private static void assertMoveError(String text, Consumer<MoveTo> setup) {
		Model m = new Model();
		MoveTo mv = new MoveTo(m);
		setup.accept(mv);
		mv.send();
		assertError(text, () -> m.run(1000));
	}
}
