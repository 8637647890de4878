package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.libraries.enterprise.InPort;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * A small model for the tests, time in seconds: track A (0,0)-(100,0) ends at switch S, from which
 * run branch B (100,0)-(200,0) and branch C (100,0)-(150,50)-(200,50), both open at their far end.
 * The yard logs what its cars do.
 */
class Model {
	final Engine engine;
	final ActiveObject root;
	final ShapeGroup shapes;
	final List<String> log = new ArrayList<String>();
	ShapePolyLine A, B, C;
	ShapeOval S;
	RailYard yard;
	/** The last train a source of {@link #source} has made */
	Train made;

	Model() { this(1, new Engine()); }

	Model(double pxPerMeter, Engine engine) {
		this.engine = engine;
		root = new ActiveObject(engine, null, null);
		shapes = new ShapeGroup(root);
		draw();
		yard = new RailYard(engine, root, null) {
			{ setParametersToDefaultValues(); railYardShapes = shapes; scale = pxPerMeter; }
			public void onHit(RailCar car, boolean direction, RailCar other, Track track, ShapePolyLine line) { say("hit " + line.getName()); }
			public void onAtCallback(RailCar car, Track track, ShapePolyLine line, double offset, Object data) { say("callback " + line.getName() + " " + format(offset) + " " + data); }
			public void onAtSwitch(RailCar car, Track track, ShapePolyLine line, Switch sw, ShapeOval oval) { say("atSwitch " + line.getName() + " " + oval.getName()); }
			public void onEnterTrack(RailCar car, Track track, ShapePolyLine line, Switch sw, ShapeOval oval) { say("enter " + line.getName()); }
			public void onExitTrack(RailCar car, Track track, ShapePolyLine line, Switch sw, ShapeOval oval) { say("exit " + line.getName() + (oval == null ? "" : " " + oval.getName())); }
			public void onExitYard(RailCar car, Track track, ShapePolyLine line) { say("exitYard " + line.getName()); }
		};
		yard.create();
		yard.start();
	}

	void draw() {
		A = line("A", 0, 0, 100, 0);
		B = line("B", 100, 0, 200, 0);
		C = line("C", 100, 0, 150, 50, 200, 50);
		S = oval("S", 100, 0);
	}

	/** A polyline through the given absolute points */
	ShapePolyLine line(String name, double... xy) {
		double[] dx = new double[xy.length / 2], dy = new double[xy.length / 2];
		for (int i = 0; i < dx.length; i++) {
			dx[i] = xy[2 * i] - xy[0];
			dy[i] = xy[2 * i + 1] - xy[1];
		}
		ShapePolyLine line = new ShapePolyLine(true, xy[0], xy[1], Color.gray, null, dx.length, dx, dy, false, 1, 0);
		line.setName(name);
		shapes.add(line);
		return line;
	}

	ShapeOval oval(String name, double x, double y) {
		ShapeOval oval = new ShapeOval(true, x, y, 0, Color.black, null, 5, 5, 1, 0);
		oval.setName(name);
		shapes.add(oval);
		return oval;
	}

	void say(String what) { log.add(Utilities.format(engine.time()) + " " + what); }

	Track track(ShapePolyLine line) { return yard.getTrack(line); }

	/** A car of the default length (14) placed with its front at the offset */
	RailCar car(ShapePolyLine line, double offset, boolean orientation) {
		RailCar car = new RailCar();
		yard.addCar(car, track(line), offset, orientation);
		return car;
	}

	void run(double until) { engine.runUntil(until); }

	<T extends ActiveObject> T start(T block) {
		block.create();
		block.start();
		return block;
	}

	/** A started port that keeps what arrives */
	InPort sink() {
		InPort in = new InPort(root);
		in.register();
		return in;
	}

	/** A started source of manually injected trains of n cars of length 14 on the line at the offset, speed 10 */
	TrainSource<Train, RailCar> source(ShapePolyLine line, double offset, int n) {
		return start(new TrainSource<Train, RailCar>(engine, root, null) {
			{ setParametersToDefaultValues(); railYard = yard; arrivalType = 4; }
			public ShapePolyLine track() { return line; }
			public double offset(double length) { return offset; }
			public int numberOfCars() { return n; }
			public double cruiseSpeed(Train t) { return 10; }
			public void onExit(Train t) { made = t; }
		});
	}

	/** Injects one train from the source into the port, returns the train */
	Train send(TrainSource<Train, RailCar> source, com.xj.anylogic.engine.Port<?, ?> to) {
		source.out.connect(to);
		source.inject();
		return made;
	}

}
