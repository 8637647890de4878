package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.presentation.Shape3DPolyLine;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.LinkedList;

/**
 * A track of the rail yard: a drawn polyline, from its first point (offset 0, the start) to its last
 * (the end). Offsets are in meters; the yard's scale turns them into pixels.
 * <p>
 * Each end of the track either lies at a switch or is open, i.e. is the yard boundary.
 */
public class Track implements java.io.Serializable {

	/** The rail yard the track belongs to */
	final RailYard yard;
	
	/** The polyline the track was built from */
	final ShapePolyLine polyline;
	
	/**
	 * The cars on the track, ordered by the offset of their end nearer the track start. A car that
	 * stands across a switch is listed on both of its tracks.
	 */
	final LinkedList<RailCar> cars = new LinkedList<RailCar>();
	
	/** The switches at the start and at the end (null where the track is open) */
	Switch startSwitch, endSwitch;
	
	/** The segment lengths of the polyline in pixels */
	private final double[] segments;
	private final double lengthPx;
	
	/** The polyline colour as drawn by the model author */
	private final Color color;

	Track(RailYard yard, ShapePolyLine polyline) {
		this.yard = yard;
		this.polyline = polyline;
		this.color = polyline.getLineColor();
		segments = new double[polyline.getNPoints() - 1];
		double length = 0;
		for (int i = 0; i < segments.length; i++) {
			segments[i] = Math.hypot(polyline.getPointDx(i + 1) - polyline.getPointDx(i), polyline.getPointDy(i + 1) - polyline.getPointDy(i));
			length += segments[i];
		}
		lengthPx = length;
	}
	
	private static final long serialVersionUID = 1L;

	/** The polyline of the track */
	public ShapePolyLine getPolyline() { return polyline; }

	/** The track length in meters */
	public double getLength() { return lengthPx / yard.scale; }

	/** The switch at the end (atEnd true) or at the start (false) of the track, null where it is open */
	public Switch getSwitch(boolean atEnd) { return atEnd ? endSwitch : startSwitch; }

	/** True if there are no cars on the track */
	public boolean isEmpty() { return cars.isEmpty(); }

	/** Sets p to the on-screen point (in pixels) at the given offset, kept within the track */
	public void getPoint(double offset, RailYard.PathPoint p) {
		double rest = Math.max(0, Math.min(lengthPx, yard.metersToPx(offset)));
		int i = 0;
		while (i < segments.length - 1 && rest > segments[i]) rest -= segments[i++];
		double k = segments[i] > 0 ? rest / segments[i] : 0;
		p.x = polyline.getX() + polyline.getPointDx(i) + k * (polyline.getPointDx(i + 1) - polyline.getPointDx(i));
		p.y = polyline.getY() + polyline.getPointDy(i) + k * (polyline.getPointDy(i + 1) - polyline.getPointDy(i));
	}

	/** The height of the track top (0 for a track drawn in 2D) */
	public double getTopZ() {
		return polyline instanceof Shape3DPolyLine ? ((Shape3DPolyLine) polyline).getZ() : 0;
	}

	/**
	 * The offset where the line crosses the track (the first crossing from the start), or -1 when
	 * the line does not cross the track or runs parallel to it.
	 */
	public double getIntersectionOffset(ShapeLine line) {
		double ax = line.getX(), ay = line.getY(), adx = line.getDx(), ady = line.getDy();
		double passed = 0;
		for (int i = 0; i < segments.length; i++) {
			double bx = polyline.getX() + polyline.getPointDx(i), by = polyline.getY() + polyline.getPointDy(i);
			double bdx = polyline.getPointDx(i + 1) - polyline.getPointDx(i), bdy = polyline.getPointDy(i + 1) - polyline.getPointDy(i);
			double d = adx * bdy - ady * bdx;
			if (d != 0) {
				// parameters of the crossing point along the line (s) and along the segment (u)
				double s = ((bx - ax) * bdy - (by - ay) * bdx) / d;
				double u = ((bx - ax) * ady - (by - ay) * adx) / d;
				if (s >= 0 && s <= 1 && u >= 0 && u <= 1)
					return (passed + u * segments[i]) / yard.scale;
			}
			passed += segments[i];
		}
		return -1;
	}

	/**
	 * The offset on this track of the car end nearer the track start (nearStart true) or nearer the
	 * track end. An end that is already on a neighbouring track counts past this track's end, or
	 * before its start, by its distance from the switch.
	 */
	public double getCarOffset(RailCar car, boolean nearStart) {
		double a = endOffset(car, 0), b = endOffset(car, 1);
		return nearStart ? Math.min(a, b) : Math.max(a, b);
	}

	/** The offset on this track of the car end with the given index (0 front, 1 back) */
	private double endOffset(RailCar car, int end) {
		Track t = car.carEnds[end].track;
		double offset = car.computeOffset(end);
		if (t == this) return offset;
		// the end is on a track next to this one: find the switch joining them
		boolean viaEnd = endSwitch != null && endSwitch.joins(t);
		Switch s = viaEnd ? endSwitch : startSwitch;
		double distance = (s != null && s.trackStarts(t)) ? offset : t.getLength() - offset;
		return viaEnd ? getLength() + distance : -distance;
	}

	/**
	 * Finds the nearest car other than self ahead of the offset: towards the track end when forward,
	 * towards its start otherwise. Fills result with the car, the distance to its nearer end and
	 * that end's index (0 front, 1 back). Returns the car, or null if there is none on this track.
	 */
	public RailCar findNearbyCar(double offset, boolean forward, RailCar.NearbyCar result, RailCar self) {
		RailCar nearest = null;
		for (RailCar car : cars) {
			if (car == self) continue;
			for (int end = 0; end < 2; end++) {
				double distance = forward ? endOffset(car, end) - offset : offset - endOffset(car, end);
				// ends that touch (within rounding) count as ahead at distance 0
				if (distance > -0.001 && (nearest == null || distance < result.distance)) {
					nearest = car;
					result.car = car;
					result.distance = Math.max(0, distance);
					result.side = end;
				}
			}
		}
		return nearest;
	}

	/**
	 * The free length from the track start (fromStart true) or from its end to the nearest car; the
	 * whole length on an empty track. Example: on a 300 m track with cars from 120 to 200, it is 120
	 * from the start and 100 from the end.
	 */
	public double getFreeSpace(boolean fromStart) {
		if (cars.isEmpty()) return getLength();
		return fromStart ? getCarOffset(cars.getFirst(), true) : getLength() - getCarOffset(cars.getLast(), false);
	}

	/** Takes the car off the track */
	void removeCar(RailCar car) {
		cars.remove(car);
		updateCars();
	}

	/** Shows on the polyline whether the track is occupied */
	void updateCars() {
		polyline.setLineColor(cars.isEmpty() ? color : UtilitiesColor.maroon);
	}

	/** Marks the track on screen */
	public void highlight() {
		polyline.setLineColor(UtilitiesColor.red);
		polyline.setLineWidth(3);
	}
}
