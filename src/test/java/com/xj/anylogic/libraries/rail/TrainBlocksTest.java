/*
 * Tests TrainDecouple, TrainCouple and TrainDispose by sending trains made by Model.source into
 * each block and running the engine for a second or two. decouple builds a started TrainDecouple
 * that cuts n cars from the front or the back of a train. assertMovingError sets the first car
 * moving as the train leaves the source, then expects the block's error. The checks cover which
 * cars end up in which train, the links between cars, the yard's car list and the port counts.
 */
package com.xj.anylogic.libraries.rail;

import static com.xj.anylogic.libraries.rail.RailYardTest.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.Port;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.libraries.enterprise.InPort;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** TrainDecouple, TrainCouple and TrainDispose on trains made on A (fronts from 90 on, cars of 14) */
class TrainBlocksTest {

	/**
	 * Builds and starts a TrainDecouple that cuts n cars from the front when first is true, or
	 * from the back otherwise.
	 */
	private static TrainDecouple<Train> decouple(Model m, boolean first, int n) {
		return m.start(new TrainDecouple<Train>(m.engine, m.root, null) {
			{ setParametersToDefaultValues(); decoupleFirstCars = first; }
			public int nCars(Train t) { return n; }
		});
	}

	@Test
	void decouplesTheFirstOrTheLastCars() {
		for (boolean first : new boolean[] { true, false }) {
			Model m = new Model();
			TrainDecouple<Train> d = decouple(m, first, 2);
			InPort rest = m.sink(), cut = m.sink();
			d.out.connect(rest);
			d.outDecoupled.connect(cut);
			Train t = m.send(m.source(m.A, 90, 5), d.in);
			List<RailCar> cars = new ArrayList<RailCar>(t.cars);
			m.run(1);
			Train part = (Train) cut.getEntity();
			assertSame(t, rest.getEntity());
			// Of 5 cars, cutting the first two leaves cars 2 to 4, and cutting the last two leaves
			// cars 0 to 2.
			assertEquals(first ? cars.subList(0, 2) : cars.subList(3, 5), part.cars);
			assertEquals(first ? cars.subList(2, 5) : cars.subList(0, 3), t.cars);
			// The broken link is between cars 1 and 2 when the front is cut, and between cars 2
			// and 3 when the back is cut.
			int back = first ? 1 : 2;
			assertNull(cars.get(back).getCoupledCar(false));
			assertNull(cars.get(back + 1).getCoupledCar(true));
			assertSame(part, part.getFirst().getTrain());
			assertEquals(10, part.getCruiseSpeed());
			// The car fronts are at 90, 76, 62, 48 and 34, so a cut-off back part starts at 48.
			assertEquals(first ? 90 : 48, part.getOffset(true), 1e-9);
		}
	}

	@Test
	void decouplingNoneOrAllPassesTheWholeTrain() {
		Model m = new Model();
		TrainDecouple<Train> none = decouple(m, true, 0), all = decouple(m, true, 3);
		InPort rest = m.sink(), cut = m.sink();
		none.out.connect(all.in);
		none.outDecoupled.connect(cut);
		all.out.connect(rest);
		all.outDecoupled.connect(cut);
		Train t = m.send(m.source(m.A, 90, 3), none.in);
		m.run(1);
		// Cutting none sends the whole train on through out to the second block, and cutting all
		// three sends it whole through outDecoupled, so rest receives nothing.
		assertSame(t, cut.getEntity());
		assertEquals(3, t.size());
		assertEquals(0, rest.count());
		assertEquals(1, none.out.count());
		assertEquals(1, all.outDecoupled.count());
	}

	@Test
	void couplesTwoTouchingTrainsInOrder() {
		Model m = new Model();
		TrainCouple<Train> c = m.start(new TrainCouple<Train>(m.engine, m.root, null));
		InPort out = m.sink();
		c.out.connect(out);
		Train front = m.send(m.source(m.A, 90, 3), c.in1);
		m.run(1);
		// The first train waits in TrainCouple until a train arrives on in2.
		assertEquals(1, c.size1());
		assertSame(front, c.get1(0));
		// Three cars from 90 reach back to 48, so a train with its front at 48 touches them.
		Train back = m.send(m.source(m.A, 48, 2), c.in2);
		List<RailCar> cars = new ArrayList<RailCar>(front.cars);
		cars.addAll(back.cars);
		m.run(2);
		assertSame(front, out.getEntity());
		assertEquals(cars, front.cars);
		assertTrue(back.isEmpty());
		assertEquals(0, c.size1() + c.size2());
		for (int i = 1; i < cars.size(); i++) {
			assertSame(cars.get(i - 1), cars.get(i).getCoupledCar(true));
			assertSame(front, cars.get(i).getTrain());
		}
		// Five cars of 14 behind a front at 90 give a back end at 90 - 70 = 20.
		assertEquals(20, front.getOffset(false), 1e-9);
	}

	@Test
	void aCarDecoupledFromTrainsCoupledBackToBackMovesTheTrainsWay() {
		Model m = new Model();
		TrainCouple<Train> c = m.start(new TrainCouple<Train>(m.engine, m.root, null));
		TrainDecouple<Train> d = decouple(m, false, 1);
		TrainMoveToTest.MoveTo mv = new TrainMoveToTest.MoveTo(m).to(m.A, 10);
		mv.forward = false;
		m.start(mv);
		c.out.connect(d.in);
		d.out.connect(m.sink());
		d.outDecoupled.connect(mv.in);
		m.send(m.source(m.A, 90, 2), c.in1);
		TrainSource<Train, RailCar> reversed = m.source(m.A, 34, 2);
		reversed.orientation = false;
		// The reversed train's first car faces A's start with its front at 34, and its second car
		// reaches 62, the back of the first train.
		RailCar single = m.send(reversed, c.in2).getFirst();
		m.run(100);
		assertTrue(m.log.contains("2.4 out"), m.log.toString());
		// Cut off as the last car and moved backwards to 10, that car travels 24 m, arriving at
		// 2.4 s, and ends with its front at 10 and its back at 24.
		assertEquals(10, single.getOffset(true), 1e-9);
		assertEquals(24, single.getOffset(false), 1e-9);
	}

	@Test
	void disposeRemovesTheCarsFromTheYard() {
		Model m = new Model();
		TrainDispose<Train> d = m.start(new TrainDispose<Train>(m.engine, m.root, null));
		Train t = m.send(m.source(m.A, 90, 3), d.in);
		m.run(1);
		assertEquals(1, d.count());
		assertTrue(t.isEmpty());
		assertTrue(m.yard.cars.isEmpty());
		assertTrue(m.track(m.A).isEmpty());
	}

	@Test
	void decouplingMoreCarsThanTheTrainHasIsAnError() {
		Model m = new Model();
		TrainDecouple<Train> d = decouple(m, true, 4);
		m.send(m.source(m.A, 90, 3), d.in);
		// The message gives both the number asked for and the number of cars the train holds.
		assertError("Cannot decouple 4 cars: the train contains only 3 cars", () -> m.run(1));
	}

	@Test
	void aMovingTrainCannotBeCoupledDecoupledOrDisposed() {
		assertMovingError("cannot be coupled", m -> m.start(new TrainCouple<Train>(m.engine, m.root, null)).in1);
		assertMovingError("cannot be decoupled", m -> decouple(m, true, 1).in);
		assertMovingError("cannot be removed", m -> m.start(new TrainDispose<Train>(m.engine, m.root, null)).in);
	}

	/**
	 * Drives the port returned by block with a 2-car train whose first car starts moving in
	 * onExit, and expects an error containing text.
	 */
	private static void assertMovingError(String text, Function<Model, Port<?, ?>> block) {
		Model m = new Model();
		TrainSource<Train, RailCar> source = m.start(new TrainSource<Train, RailCar>(m.engine, m.root, null) {
			{ setParametersToDefaultValues(); railYard = m.yard; arrivalType = 4; }
			public ShapePolyLine track() { return m.A; }
			public int numberOfCars() { return 2; }
			public void onExit(Train t) { t.getFirst().startMoving(true); }
		});
		source.out.connect(block.apply(m));
		source.inject();
		assertError(text, () -> m.run(1));
	}
}
