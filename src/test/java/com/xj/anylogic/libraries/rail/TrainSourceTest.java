/*
 * Tests TrainSource in a small Model with a rail yard and track A: each test subclasses the source
 * inline, setting parameters in an instance initializer and overriding hooks, connects its out
 * port to a dispose or a sink, runs the engine and checks arrival counts, car placement or error
 * messages.
 */
package com.xj.anylogic.libraries.rail;

import static com.xj.anylogic.libraries.rail.RailYardTest.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.Schedule;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.libraries.enterprise.InPort;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TrainSourceTest {

	/** A source of trains of 2 cars on A, disposed of at once */
	private static TrainSource<Train, RailCar> disposedSource(Model m, int type, Schedule<Integer> times) {
		// Set after setParametersToDefaultValues(), these values replace the defaults.
		TrainSource<Train, RailCar> source = new TrainSource<Train, RailCar>(m.engine, m.root, null) {
			{ setParametersToDefaultValues(); railYard = m.yard; arrivalType = type; arrivalSchedule = times; limitArrivals = true; maxArrivals = 2; }
			public ShapePolyLine track() { return m.A; }
			public int numberOfCars() { return 2; }
		};
		m.start(source);
		TrainDispose<Train> dispose = m.start(new TrainDispose<Train>(m.engine, m.root, null));
		source.out.connect(dispose.in);
		return source;
	}

	@Test
	void arrivalsByInterarrivalTimeUpToTheLimit() {
		Model m = new Model();
		TrainSource<Train, RailCar> source = disposedSource(m, 1, null);
		m.run(599);
		// One train by 599; by 3600 the count stops at maxArrivals = 2, and the dispose has left
		// the yard empty.
		assertEquals(1, source.count());
		m.run(3600);
		assertEquals(2, source.count());
		assertTrue(m.yard.cars.isEmpty());
	}

	@Test
	void arrivalsByHandAndBySchedule() {
		Model m = new Model();
		TrainSource<Train, RailCar> manual = disposedSource(m, 4, null);
		m.run(3600);
		// With arrival type 4 no train comes within an hour; only inject() makes one.
		assertEquals(0, manual.count());
		manual.inject();
		assertEquals(1, manual.count());
		TrainSource<Train, RailCar> scheduled = disposedSource(new Model(), 6, new Schedule<Integer>(new double[] { 100, 200 }, new Integer[] { 1, 3 }));
		// runUntil(150) passes only the schedule entry at 100; by 250 the entry at 200 has passed
		// too.
		scheduled.getEngine().runUntil(150);
		assertEquals(1, scheduled.count());
		scheduled.getEngine().runUntil(250);
		assertEquals(2, scheduled.count(), "limited to 2");
	}

	@Test
	void carsArePlacedCoupledSizedAndSped() {
		Model m = new Model();
		List<Train> made = new ArrayList<Train>();
		TrainSource<Train, RailCar> source = m.start(new TrainSource<Train, RailCar>(m.engine, m.root, null) {
			{ setParametersToDefaultValues(); railYard = m.yard; arrivalType = 4; orientation = false; }
			public ShapePolyLine track() { return m.A; }
			public double offset(double length) { return 10; }
			public int numberOfCars() { return 3; }
			public double[] carLengths() { return new double[] { 12, 15 }; }
			public double cruiseSpeed(Train t) { return 7; }
			public void onExit(Train t) { made.add(t); }
		});
		InPort in = m.sink();
		source.out.connect(in);
		source.inject();
		Train t = made.get(0);
		assertSame(t, in.getEntity());
		assertEquals(3, t.size());
		// carLengths() has two entries for three cars, so the last length repeats: 12, 15, 15;
		// each front follows the end of the car before it, 10, 10+12=22, 22+15=37.
		double[] fronts = { 10, 22, 37 }, lengths = { 12, 15, 15 };
		for (int i = 0; i < 3; i++) {
			RailCar car = t.cars.get(i);
			assertEquals(fronts[i], car.getOffset(true), 1e-9);
			assertEquals(lengths[i], car.getLength());
			assertEquals(7, car.getVelocity());
			assertSame(t, car.getTrain());
			if (i > 0) assertSame(t.cars.get(i - 1), car.getCoupledCar(true));
		}
		assertEquals(10, t.getOffset(true), 1e-9);
		// The train's far end is the last front plus its length: 37+15=52.
		assertEquals(52, t.getOffset(false), 1e-9);
		// No hook sets these, so the expected 1 and 2 are what setParametersToDefaultValues()
		// leaves.
		assertEquals(1, t.getAcceleration());
		assertEquals(2, t.getDeceleration());
	}

	@Test
	void wrongSetupIsAnError() {
		Model m = new Model();
		// One-element arrays let the anonymous hooks read values the test changes after the source
		// has started.
		ShapePolyLine[] line = { null };
		int[] cars = { 1 };
		TrainSource<Train, RailCar> source = m.start(new TrainSource<Train, RailCar>(m.engine, m.root, null) {
			{ setParametersToDefaultValues(); arrivalType = 4; }
			public ShapePolyLine track() { return line[0]; }
			public int numberOfCars() { return cars[0]; }
		});
		source.out.connect(m.sink());
		// The checks run in this order, so each step repairs the previous cause to reach the next
		// message.
		assertError("The rail yard is not specified", source::inject);
		source.railYard = m.yard;
		cars[0] = 0;
		assertError("at least one car", source::inject);
		cars[0] = 1;
		assertError("You must specify the track", source::inject);
		line[0] = m.line("elsewhere", 0, 200, 100, 200);
		assertError("There is no such track in the rail yard: elsewhere", source::inject);
	}
}
