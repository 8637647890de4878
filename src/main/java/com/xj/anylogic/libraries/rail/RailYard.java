package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.DynamicEvent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.Shape3DGroup;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The rail yard: the network of tracks and switches built from a group of drawn shapes, and the
 * cars in it.
 * <p>
 * Each polyline of {@link #railYardShapes} becomes a track and each oval a switch. A track end that
 * lies inside an oval is joined to that switch; a track end in no oval is open, i.e. it is the yard
 * boundary where cars leave the yard. Override the on* functions to be notified of what the cars do.
 */
public class RailYard extends ActiveObject {

	/** The group of shapes the yard is built from: its polylines are tracks, its ovals switches */
	public ShapeGroup railYardShapes;

	public ShapeGroup _railYardShapes_DefaultValue_xjal() { return null; }

	/** Pixels per meter of the drawn tracks; track lengths and car offsets are in meters */
	public double scale;

	public double _scale_DefaultValue_xjal() { return 1; }

	/** When true, onAtSwitch is called only for the first car of coupled cars, otherwise for every car */
	public boolean callAtSwitchForFirstCarOnly;

	public boolean _callAtSwitchForFirstCarOnly_DefaultValue_xjal() { return false; }

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		railYardShapes = _railYardShapes_DefaultValue_xjal();
		scale = _scale_DefaultValue_xjal();
		callAtSwitchForFirstCarOnly = _callAtSwitchForFirstCarOnly_DefaultValue_xjal();
	}

	final ArrayList<Track> tracks = new ArrayList<Track>();
	final ArrayList<Switch> switches = new ArrayList<Switch>();
	
	/** The cars in the yard, in the order they were added */
	final LinkedList<RailCar> cars = new LinkedList<RailCar>();

	/** The routes TrainRoute has found, reused for the same start, direction and target */
	LinkedList<CachedRoute> wayCache = new LinkedList<CachedRoute>();

	/** The 3D shapes of the cars (one RailCarShape per car) */
	public Shape3DGroup carShapes3D;

	public RailYard(Engine engine, ActiveObject owner, ActiveObjectCollection<? extends RailYard> collection) {
		super(engine, owner, collection);
	}

	/** Builds the network from railYardShapes, then runs onCreate */
	@Override
	public void create() {
		if (railYardShapes == null) error("The rail yard shapes are not specified");
		for (int i = 0; i < railYardShapes.size(); i++)
			if (railYardShapes.get(i) instanceof ShapePolyLine)
				tracks.add(new Track(this, (ShapePolyLine) railYardShapes.get(i)));
		for (int i = 0; i < railYardShapes.size(); i++)
			if (railYardShapes.get(i) instanceof ShapeOval)
				switches.add(buildSwitch((ShapeOval) railYardShapes.get(i)));
		// painted after the tracks and switches, so the cars show on top of them
		railYardShapes.add(new CarsView(this));
		carShapes3D = new Shape3DGroup(this);
		super.create();
	}

	/**
	 * Joins the three track ends inside the oval. Track 0 is the one whose direction away from the
	 * switch opposes the other two most; branch 1 is the one running most straight on from track 0.
	 */
	private Switch buildSwitch(ShapeOval oval) {
		Track[] ends = new Track[3];
		boolean[] atEnd = new boolean[3];
		double[][] away = new double[3][];
		int n = 0;
		for (Track t : tracks)
			for (int e = 0; e < 2; e++) {
				ShapePolyLine p = t.polyline;
				int i = e == 0 ? 0 : p.getNPoints() - 1, j = e == 0 ? 1 : p.getNPoints() - 2;
				double x = p.getX() + p.getPointDx(i), y = p.getY() + p.getPointDy(i);
				double rx = (x - oval.getX()) / oval.getRadiusX(), ry = (y - oval.getY()) / oval.getRadiusY();
				if (rx * rx + ry * ry > 1) continue;
				if (n == 3) error("The switch '" + oval.getName() + "' joins more than three track ends");
				double dx = p.getPointDx(j) - p.getPointDx(i), dy = p.getPointDy(j) - p.getPointDy(i), d = Math.hypot(dx, dy);
				ends[n] = t;
				atEnd[n] = e == 1;
				away[n++] = new double[] { dx / d, dy / d };
			}
		if (n < 3) error("The switch '" + oval.getName() + "' must join three track ends, it joins " + n);
		int t0 = 0;
		double least = Double.MAX_VALUE;
		for (int i = 0; i < 3; i++) {
			double sum = 0;
			for (int j = 0; j < 3; j++)
				if (j != i) sum += away[i][0] * away[j][0] + away[i][1] * away[j][1];
			if (sum < least) { least = sum; t0 = i; }
		}
		int b1 = (t0 + 1) % 3, b2 = (t0 + 2) % 3;
		if (dot(away[t0], away[b2]) < dot(away[t0], away[b1])) { int b = b1; b1 = b2; b2 = b; }
		Switch s = new Switch(this, oval, new Track[] { ends[t0], ends[b1], ends[b2] });
		for (int i = 0; i < 3; i++)
			if (atEnd[i]) ends[i].endSwitch = s; else ends[i].startSwitch = s;
		return s;
	}

	private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1]; }

	/** The track built from the polyline, or null if the polyline is not a track of this yard */
	public Track getTrack(ShapePolyLine polyline) {
		for (Track t : tracks)
			if (t.polyline == polyline) return t;
		return null;
	}

	/**
	 * Places the car on the track with its front at the offset; orientation true turns the car's
	 * front towards the track end.
	 */
	public void addCar(RailCar car, Track track, double offset, boolean orientation) {
		car.placeOnTrack(this, track, offset, orientation);
		cars.add(car);
		car.owner = new RailCarShape(car);
		carShapes3D.add(car.owner);
	}

	/** Forgets a car that has left the yard or was disposed */
	void removeCar(RailCar car) {
		cars.remove(car);
		carShapes3D.remove(car.owner);
	}

	/** Model time of the given number of seconds */
	public double toModelTime(double seconds) { return seconds * minute() / 60; }

	/** Seconds in the given model time */
	public double fromModelTime(double t) { return t * 60 / minute(); }

	/** Pixels of the given number of meters */
	public double metersToPx(double meters) { return meters * scale; }

	// ------------------- notifications for the model author -------------------

	/** A car has hit another car; both have stopped */
	public void onHit(RailCar car, boolean direction, RailCar otherCar, Track track, ShapePolyLine trackLine) { }

	/** A car has reached the point set by callbackAt */
	public void onAtCallback(RailCar car, Track track, ShapePolyLine trackLine, double offset, Object data) { }

	/** A car has reached a switch */
	public void onAtSwitch(RailCar car, Track track, ShapePolyLine trackLine, Switch sw, ShapeOval switchOval) { }

	/** A car has entered a track */
	public void onEnterTrack(RailCar car, Track track, ShapePolyLine trackLine, Switch sw, ShapeOval switchOval) { }

	/** A car has left a track (sw and switchOval are null when it leaves at the yard boundary) */
	public void onExitTrack(RailCar car, Track track, ShapePolyLine trackLine, Switch sw, ShapeOval switchOval) { }

	/** A car has left the yard */
	public void onExitYard(RailCar car, Track track, ShapePolyLine trackLine) { }

	// ------------------- dynamic events -------------------

	public static class CarLeavesTrack extends DynamicEvent {
		public RailCar car;
		public int end;

		public CarLeavesTrack(RailYard owner, double t, RailCar car, int end) {
			super(owner, t);
			this.car = car;
			this.end = end;
		}

		public void execute() {
			super.execute();
			((RailYard) getActiveObject()).on_CarLeavesTrack_xjal(this, car, end);
		}

		private static final long serialVersionUID = 1L;
	}

	public CarLeavesTrack create_CarLeavesTrack(double t, RailCar car, int end) {
		return new CarLeavesTrack(this, t, car, end);
	}

	/**
	 * A car end reaches the end of its track. In coupled cars the leading end of a car touches the
	 * trailing end of the car ahead, and both ends get leave events for the same instant; the
	 * trailing end's advanceEnd carries the coupled leading end over the switch. So the leading
	 * end's own event does nothing while the car ahead is still to carry it, and nothing once the
	 * end has been carried (it then has a new leave event).
	 */
	public void on_CarLeavesTrack_xjal(CarLeavesTrack event, RailCar car, int end) {
		RailCar.CarEnd e = car.carEnds[end];
		if (e.leaveEvent != event) return;
		boolean leading = (end == 0) == car.getDirection();
		if (leading && e.coupledCar != null && e.coupledCar.carEnds[e.coupledSide].track == e.track) return;
		car.advanceEnd(end);
	}

	public static class CarHitsCar extends DynamicEvent {
		public RailCar car;
		public int end;
		public RailCar otherCar;
		public int otherSide;

		public CarHitsCar(RailYard owner, double t, RailCar car, int end, RailCar otherCar, int otherSide) {
			super(owner, t);
			this.car = car;
			this.end = end;
			this.otherCar = otherCar;
			this.otherSide = otherSide;
		}

		public void execute() {
			super.execute();
			car.hitCar(end, otherCar, otherSide);
		}

		private static final long serialVersionUID = 1L;
	}

	public CarHitsCar create_CarHitsCar(double t, RailCar car, int end, RailCar otherCar, int otherSide) {
		return new CarHitsCar(this, t, car, end, otherCar, otherSide);
	}

	public static class CarAtCallback extends DynamicEvent {
		public RailCar car;

		public CarAtCallback(RailYard owner, double t, RailCar car) {
			super(owner, t);
			this.car = car;
		}

		public void execute() {
			super.execute();
			car.fireCallback();
		}

		private static final long serialVersionUID = 1L;
	}

	public CarAtCallback create_CarAtCallback(double t, RailCar car) {
		return new CarAtCallback(this, t, car);
	}

	// ------------------- nested types -------------------

	/** A point on screen, in pixels */
	public static final class PathPoint implements java.io.Serializable {
		public double x, y;

		private static final long serialVersionUID = 1L;
	}

	/** A route found once: from a track in a direction to a target track */
	static final class CachedRoute implements java.io.Serializable {
		final Track startTrack;
		final boolean towardsEnd;
		final Track targetTrack;
		final Track[] tracks;
		final Switch[] switches;

		CachedRoute(Track startTrack, boolean towardsEnd, Track targetTrack, Track[] tracks, Switch[] switches) {
			this.startTrack = startTrack;
			this.towardsEnd = towardsEnd;
			this.targetTrack = targetTrack;
			this.tracks = tracks;
			this.switches = switches;
		}

		private static final long serialVersionUID = 1L;
	}

	/** The shape in railYardShapes that paints every car of the yard */
	private static final class CarsView extends Shape {
		private final RailYard yard;
		private final PathPoint p1 = new PathPoint(), p2 = new PathPoint();

		CarsView(RailYard yard) { this.yard = yard; }

		@Override
		public void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean forPicture) {
			if (!isVisible()) return;
			AffineTransform saved = g.getTransform();
			for (RailCar car : yard.cars)
				car.drawCar(panel, g, transform != null ? transform : saved, forPicture, p1, p2);
			g.setTransform(saved);
		}

		private static final long serialVersionUID = 1L;
	}

	private static final long serialVersionUID = 1L;
}
