/*
 * Builds and runs a small rail-yard simulation. The fields draw three track polylines and a switch
 * oval into one shape group. create() turns that group into a RailYard and chains train blocks
 * through their ports, and main() drives the engine. At most two four-car trains flow from the
 * source to a move onto the siding, then to coupling, then to a decoupling that sends two cars to
 * one sink and the rest on a backward move to a second sink. Every block reports through say(),
 * which prefixes the model time, and after 300 s main writes two PNG pictures of the yard.
 */
package example;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.libraries.rail.RailCar;
import com.xj.anylogic.libraries.rail.RailYard;
import com.xj.anylogic.libraries.rail.Track;
import com.xj.anylogic.libraries.rail.Train;
import com.xj.anylogic.libraries.rail.TrainCouple;
import com.xj.anylogic.libraries.rail.TrainDecouple;
import com.xj.anylogic.libraries.rail.TrainDispose;
import com.xj.anylogic.libraries.rail.TrainMoveTo;
import com.xj.anylogic.libraries.rail.TrainSource;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * An example model, playing the host's part: it draws a small yard (an entry track with an open
 * start, a switch, a main line and a siding), builds the blocks, wires their ports and runs the
 * engine for two simulated hours, printing what happens. Model time is in seconds; the yard is
 * drawn at 2 pixels per meter.
 */
public class RailYardExample extends ActiveObject {

	/**
	 * Declared before the track fields because field initializers run in order and track() adds
	 * each polyline to this group; declared later, it would still be null there.
	 */
	final ShapeGroup shapes = new ShapeGroup(this);
	final ShapePolyLine entry = track("entry", 20, 200, new double[] { 0, 280 }, new double[] { 0, 0 });
	final ShapePolyLine main = track("main", 300, 200, new double[] { 0, 460 }, new double[] { 0, 0 });
	/**
	 * Starts where main starts and bends down 60 px. Its length is 60√2 + 400 ≈ 484.9 px, about
	 * 242.4 m at scale 2, so the target offset of 200 m used below lies on it.
	 */
	final ShapePolyLine siding = track("siding", 300, 200, new double[] { 0, 60, 460 }, new double[] { 0, 60, 60 });
	/**
	 * Centred where entry ends and main and siding start, so the yard joins those three ends at
	 * this switch. Traced through buildSwitch, entry opposes the other two most and becomes track
	 * 0. Main, running straight on from it, becomes branch 1, the branch selected at first.
	 */
	final ShapeOval switch1 = new ShapeOval(true, 300, 200, 0, UtilitiesColor.black, null, 8, 8, 1, 0);

	RailYard yard;
	TrainSource<Train, RailCar> source;
	TrainMoveTo<Train> moveToSiding, moveOut;
	TrainCouple<Train> couple;
	TrainDecouple<Train> decouple;
	TrainDispose<Train> disposeCut, disposeOut;

	RailYardExample(Engine engine) { super(engine, null, null); }

	private ShapePolyLine track(String name, double x, double y, double[] dx, double[] dy) {
		ShapePolyLine line = new ShapePolyLine(true, x, y, Color.gray, null, dx.length, dx, dy, false, 2, 0);
		line.setName(name);
		shapes.add(line);
		return line;
	}

	void say(String what) { System.out.printf("%7.1f s  %s%n", time(), what); }

	@Override
	public void create() {
		// The oval must be in the group before yard.create() reads it; otherwise no switch is
		// built and the three meeting ends count as open.
		switch1.setName("switch1");
		shapes.add(switch1);

		yard = new RailYard(getEngine(), this, null) {
			@Override
			public void onHit(RailCar car, boolean direction, RailCar other, Track track, ShapePolyLine line) {
				say("cars hit on " + line.getName());
			}
		};
		// Defaults come first because setParametersToDefaultValues resets railYardShapes to null
		// and scale to 1, which would undo the assignments below.
		yard.setParametersToDefaultValues();
		yard.railYardShapes = shapes;
		yard.scale = 2;
		yard.create();

		source = new TrainSource<Train, RailCar>(getEngine(), this, null) {
			@Override public int numberOfCars() { return 4; }
			@Override public ShapePolyLine track() { return entry; }
			@Override public double cruiseSpeed(Train t) { return 10; }
			@Override public void onExit(Train t) { say("train made: " + t.size() + " cars on " + t.getTrack(true).getName()); }
		};
		source.setParametersToDefaultValues();
		source.railYard = yard;
		source.limitArrivals = true;
		// With limitArrivals set, the source makes only two trains.
		source.maxArrivals = 2;
		source.create();

		moveToSiding = new TrainMoveTo<Train>(getEngine(), this, null) {
			@Override public ShapePolyLine targetTrack(Train t) { return siding; }
			@Override public double targetOffset(Train t, double length) { return 200; }
			@Override public void onExit(Train t) { say("arrived at the target: " + t.getTrack(true).getName() + " at " + format(t.getOffset(true)) + " m"); }
			@Override public void onExitHit(Train t) { say("ran into the train ahead, front at " + format(t.getOffset(true)) + " m"); }
		};
		moveToSiding.setParametersToDefaultValues();
		moveToSiding.routeType = TrainMoveTo.ROUTE_AUTO;
		moveToSiding.targetType = TrainMoveTo.TARGET_AT_TRACK_OFFSET;
		moveToSiding.startOptions = TrainMoveTo.ACCELERATE_YES;
		moveToSiding.finishOptions = TrainMoveTo.ACCELERATE_YES;
		moveToSiding.checkFreeSpaceOnTargetTrack = true;
		moveToSiding.create();

		couple = new TrainCouple<Train>(getEngine(), this, null) {
			@Override public void onExit(Train t) { say("coupled: " + t.size() + " cars"); }
		};
		couple.setParametersToDefaultValues();
		couple.create();

		decouple = new TrainDecouple<Train>(getEngine(), this, null) {
			@Override public int nCars(Train t) { return 2; }
			@Override public void onExitDecoupled(Train t) { say("decoupled: " + t.size() + " cars stay on the siding"); }
			@Override public void onExit(Train t) { say("decoupled: " + t.size() + " cars go on"); }
		};
		decouple.setParametersToDefaultValues();
		decouple.create();

		moveOut = new TrainMoveTo<Train>(getEngine(), this, null) {
			@Override public double cruiseSpeed(Train t) { return 15; }
			@Override public void onExitTrack(Train t, ShapePolyLine from, ShapeOval sw) { say("tail left " + from.getName()); }
			@Override public void onExitYard(Train t, ShapePolyLine exit) { say("left the yard through " + exit.getName()); }
		};
		moveOut.setParametersToDefaultValues();
		moveOut.forward = false;
		moveOut.startOptions = TrainMoveTo.ACCELERATE_YES;
		moveOut.create();

		disposeCut = new TrainDispose<Train>(getEngine(), this, null) {
			@Override public void onEnter(Train t) { say("disposed: " + t.size() + " cars taken from the siding"); }
		};
		disposeCut.setParametersToDefaultValues();
		disposeCut.create();

		disposeOut = new TrainDispose<Train>(getEngine(), this, null) {
			@Override public void onEnter(Train t) { say("disposed: the train that left, now " + t.size() + " cars"); }
		};
		disposeOut.setParametersToDefaultValues();
		disposeOut.create();

		source.out.connect(moveToSiding.in);
		// A train that reached its target enters the coupling through in1, and one that ran into
		// the train ahead enters through in2. Both outcomes of moveToSiding therefore meet in the
		// same coupling.
		moveToSiding.out.connect(couple.in1);
		moveToSiding.outHit.connect(couple.in2);
		couple.out.connect(decouple.in);
		// The two cars cut off by decouple go to disposeCut, and the rest of the train goes on to
		// moveOut.
		decouple.outDecoupled.connect(disposeCut.in);
		decouple.out.connect(moveOut.in);
		moveOut.out.connect(disposeOut.in);
		// Called only after every child block exists and all ports are connected.
		super.create();
	}

	@Override
	public void start() {
		// Each child block is started here explicitly, before the model's own start.
		for (ActiveObject block : new ActiveObject[] { yard, source, moveToSiding, couple, decouple, moveOut, disposeCut, disposeOut })
			block.start();
		super.start();
	}

	@Override
	public String getNameOf(ActiveObject child) {
		if (child == yard) return "yard";
		if (child == source) return "source";
		if (child == moveToSiding) return "moveToSiding";
		if (child == couple) return "couple";
		if (child == decouple) return "decouple";
		if (child == moveOut) return "moveOut";
		if (child == disposeCut) return "disposeCut";
		if (child == disposeOut) return "disposeOut";
		return null;
	}

	/** Paints either the yard's 2D view or its cars' 3D shapes into a PNG file */
	void picture(String file, boolean view3D) throws IOException {
		// 800 by 320 px covers the whole drawing, whose farthest point is the siding end at (760,
		// 260).
		BufferedImage image = new BufferedImage(800, 320, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.white);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		(view3D ? yard.carShapes3D : shapes).draw(new Panel(), g, g.getTransform(), true);
		g.dispose();
		File out = new File(file);
		ImageIO.write(image, "png", out);
		say("picture written: " + out.getAbsolutePath());
	}

	public static void main(String[] args) throws IOException {
		Engine engine = new Engine();
		RailYardExample model = new RailYardExample(engine);
		model.create();
		model.start();
		// Runs to model time 300 s, takes the pictures at that moment, and then continues to 7200
		// s, two hours in all.
		engine.runUntil(300);
		// Creates the output folder before ImageIO writes into it; if the folder already exists,
		// this does nothing.
		new File("target").mkdirs();
		model.picture("target/yard-2d.png", false);
		model.picture("target/yard-3d.png", true);
		engine.runUntil(2 * 3600);
		System.out.println();
		// Prints every block except the yard, each followed by a blank line.
		for (ActiveObject block : new ActiveObject[] { model.source, model.moveToSiding, model.couple, model.decouple, model.moveOut, model.disposeCut, model.disposeOut })
			System.out.println(block + "\n");
	}

	private static final long serialVersionUID = 1L;
}
