package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.libraries.enterprise.Entity;

import java.util.LinkedList;

/**
 * A train: coupled rail cars that the blocks pass on and move as one.
 * <p>
 * The cars are kept in order from the train's front, the outer end of its first car, to its back.
 * Speeds are in meters per second, acceleration and deceleration in meters per second squared.
 */
public class Train extends Entity {

	/** The cars from the front to the back */
	final LinkedList<RailCar> cars = new LinkedList<RailCar>();

	/** With one car: true if the car's front is the train's front */
	boolean orientation = true;

	/** The route of the current movement, null without one */
	TrainRoute route;

	/** Index of the next route switch; route.tracks[routeIndex] is the track of the head */
	int routeIndex;

	/** The block that moves the train, null while no block does */
	TrainMoveTo trainMoveTo;

	/** True if the train decelerates to stop at its target */
	boolean decelerate;

	/** The next step of a speed ramp, null without one */
	TrainMoveTo.TrainChangesSpeed speedChangeEvent;

	/** The start of the final deceleration, null when none is planned */
	private TrainMoveTo.TrainFinalDeceleration finalDecelerationEvent;

	double cruiseSpeed;
	private double acceleration;
	private double deceleration;

	/** The yard of the cars, kept when the cars have left */
	private RailYard yard;

	/**
	 * The final deceleration ramp from speed v covers 9.475 step intervals at speed v until the
	 * middle of its last moving step (speed v/20), where the train reaches its target; the step
	 * interval is v / (20 * deceleration). The half step that is left keeps the train from stopping
	 * short of the target through rounding.
	 */
	private static final double FINAL_RAMP_INTERVALS = 9.475;

	private static final long serialVersionUID = 1L;

	// ------------------- the cars -------------------

	public RailCar getFirst() { return cars.getFirst(); }

	public RailCar getLast() { return cars.getLast(); }

	public int size() { return cars.size(); }

	public boolean isEmpty() { return cars.isEmpty(); }

	/** Adds the car at the front; a first car coupled to other cars faces them with the train's front */
	public void addFirstCar(RailCar car) {
		car.joinTrain(this);
		if (cars.isEmpty()) orientation = car.getCoupledCar(false) == null;
		cars.addFirst(car);
		yard = car.getRailYard();
	}

	/** Adds the car at the back; a first car coupled to other cars faces them with the train's back */
	public void addLastCar(RailCar car) {
		car.joinTrain(this);
		if (cars.isEmpty()) orientation = car.getCoupledCar(true) == null;
		cars.addLast(car);
		yard = car.getRailYard();
	}

	/** Takes the first car out of the train (the cars stay coupled) */
	public RailCar removeFirstCar() {
		if (cars.size() == 2) orientation = getLast().getCoupledCar(true) == getFirst();
		RailCar car = cars.removeFirst();
		car.leaveTrain();
		return car;
	}

	/** Takes the last car out of the train (the cars stay coupled) */
	public RailCar removeLastCar() {
		if (cars.size() == 2) orientation = getFirst().getCoupledCar(false) == getLast();
		RailCar car = cars.removeLast();
		car.leaveTrain();
		return car;
	}

	/** The index (0 front, 1 back) of the car end that is the train's front (front true) or back */
	int outerEnd(boolean front) {
		if (cars.size() == 1) return orientation == front ? 0 : 1;
		RailCar car = front ? getFirst() : getLast();
		RailCar inner = cars.get(front ? 1 : cars.size() - 2);
		return car.getCoupledCar(true) == inner ? 1 : 0;
	}

	/** The track of the train's front or back */
	public ShapePolyLine getTrack(boolean front) {
		return (front ? getFirst() : getLast()).getTrack(outerEnd(front) == 0).getPolyline();
	}

	/** The offset of the train's front or back on its track */
	public double getOffset(boolean front) {
		return (front ? getFirst() : getLast()).getOffset(outerEnd(front) == 0);
	}

	/** True if the train's forward direction (from its back to its front) points to the track end at its front or back */
	public boolean getOrientation(boolean front) {
		int end = outerEnd(front);
		boolean carOrientation = (front ? getFirst() : getLast()).getOrientation(end == 0);
		// the car faces the train's way when its front is the train's front, or its back the train's back
		return end == (front ? 0 : 1) ? carOrientation : !carOrientation;
	}

	/** The car that leads in the current (or last) movement */
	public RailCar getHead() {
		RailCar first = getFirst();
		return first.getDirection() == (outerEnd(true) == 0) ? first : getLast();
	}

	/** The car that trails in the current (or last) movement */
	public RailCar getTail() { return getHead() == getFirst() ? getLast() : getFirst(); }

	public boolean isMoving() { return !cars.isEmpty() && getFirst().isMoving(); }

	public double getVelocity() { return getFirst().getVelocity(); }

	public RailYard getRailYard() { return yard; }

	/** Highlights (or not) all cars */
	public void highlight(boolean highlighted) {
		for (RailCar car : cars) car.highlight(highlighted);
	}

	// ------------------- speeds -------------------

	public double getCruiseSpeed() { return cruiseSpeed; }

	public void setCruiseSpeed(double cruiseSpeed) { this.cruiseSpeed = cruiseSpeed; }

	public double getAcceleration() { return acceleration; }

	public void setAcceleration(double acceleration) { this.acceleration = acceleration; }

	public double getDeceleration() { return deceleration; }

	public void setDeceleration(double deceleration) { this.deceleration = deceleration; }

	/**
	 * Changes the speed in a ramp of 20 steps at the train's acceleration (or deceleration). A
	 * stopped train starts from 0 and takes its first step at once, so that it can be started right
	 * after. The final deceleration to a target fits its steps to the distance left, so that the
	 * train reaches its target.
	 */
	void changeSpeedTo(double v) {
		if (speedChangeEvent != null) speedChangeEvent.reset();
		boolean moving = isMoving();
		double v0 = moving ? getVelocity() : 0;
		double dv = (v - v0) / 20;
		double dtsec = Math.abs(v - v0) / (v > v0 ? acceleration : deceleration) / 20;
		if (v == 0 && decelerate && v0 > 0) dtsec = distanceToTarget() / (v0 * FINAL_RAMP_INTERVALS);
		if (moving) {
			speedChangeEvent = trainMoveTo.create_TrainChangesSpeed(0, this, 0, dv, dtsec, v);
		} else {
			getFirst().applyVelocity(dv);
			speedChangeEvent = trainMoveTo.create_TrainChangesSpeed(yard.toModelTime(dtsec), this, 1, dv, dtsec, v);
		}
	}

	/** Meters from the head to the target along the route */
	private double distanceToTarget() {
		RailCar head = getHead();
		boolean lead = head.getDirection();
		return route.distanceToTarget(routeIndex, head.getOffset(lead), head.isForwardOnTrack(lead), head.getTargetOffset());
	}

	/** Seconds until the final deceleration must start at the current speed (negative when late) */
	double timeToTarget() {
		double v = getVelocity();
		return (distanceToTarget() - FINAL_RAMP_INTERVALS * v * v / (20 * deceleration)) / v;
	}

	/** (Re)plans the start of the final deceleration */
	void scheduleFinalDeceleration() {
		if (finalDecelerationEvent != null) finalDecelerationEvent.reset();
		double t = Math.max(0, timeToTarget());
		finalDecelerationEvent = trainMoveTo.create_TrainFinalDeceleration(yard.toModelTime(t), this);
	}

	/** Cancels the pending speed events; the train no longer decelerates to a target */
	private void endSpeedChanges() {
		decelerate = false;
		if (speedChangeEvent != null) speedChangeEvent.reset();
		speedChangeEvent = null;
		if (finalDecelerationEvent != null) finalDecelerationEvent.reset();
		finalDecelerationEvent = null;
	}

	// ------------------- what happens to the train -------------------

	/** Sets the target of the car that leads when the train moves forward (or backward) */
	void setTarget(boolean forward, Track track, double offset) {
		(forward ? getFirst() : getLast()).setTarget(track, offset);
	}

	/** Stops the train at its target */
	void stopAtTarget() {
		endSpeedChanges();
		getFirst().haltCar(true);
	}

	/** The train's cars have hit other cars and stopped: a moving train leaves its block through outHit */
	void onCarsHit() {
		if (trainMoveTo == null) return;
		endSpeedChanges();
		trainMoveTo.removeTrain(this, TrainMoveTo.HIT);
	}

	/** The head car leaves the yard: the train runs out at the speed it has */
	void headExitsYard() {
		endSpeedChanges();
	}

	/** The tail has left the track over the switch (null at the yard boundary) */
	void tailExitsTrack(Track track, Switch sw) {
		if (trainMoveTo != null) trainMoveTo.onExitTrack(this, track.getPolyline(), sw == null ? null : sw.getOval());
	}

	/** The last step of the train in the sink, once its cars are gone */
	void checkDisposal(TrainDispose<?> sink) {
		if (!cars.isEmpty()) sink.error("INTERNAL ERROR: The disposed train still has cars");
		if (trainMoveTo != null) sink.error("The disposed train is still moved by " + trainMoveTo.getFullName());
	}

	/** Highlights the train and stops the model with the text */
	void reportError(String text) {
		highlight(true);
		yard.error(text);
	}
}
