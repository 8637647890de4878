package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.engine.presentation.UtilitiesDrawing;
import com.xj.anylogic.libraries.rail.ShapeGroupUtils.HiddenShape3DGroup;
import com.xj.anylogic.libraries.rail.ShapeGroupUtils.HiddenShapeGroup;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ListIterator;

/**
 * A class that represents a car or a locomotive in the rail yard
 * <p>
 * Once the car is added to the rail yard, its length cannot be changed.
 */
public class RailCar implements java.io.Serializable{

	double length = 14.;
	
	/** The car length */
	public void setLength (double newLength) {
		if (yard != null) yard.error("You can only setup the car length before it is added to the rail yard");
		length = newLength;
	}
	
	/** The car length */
	public double getLength() { return length; }
	
	double width = 4;

	/** The car width */
	public void setWidth (double newWidth) { this.width = newWidth; }
	
	/** The car width */
	public double getWidth() { return width; }
	
	/** The car speed */
	private double velocity = 10.;
	
	
	/**
	 * The default colour comes from the hash code, so cars usually differ.
	 */
	Color color = UtilitiesColor.spectrumColor(this.hashCode(),10);
	/** Change the car color (works only if the car is drawn without the custom shape) */
	public void setColor (Color newColor) { this.color = newColor; }
	/** Get the car color (works only if the car is drawn without the custom shape) */
	public Color getColor () { return color; }
	
	Shape shape;
	/** Set the car custom shape (by default the car is painted as a rectangle typical for a rail car) */
	public void setShape (Shape newShape) { 
		this.shape = newShape;
		if ( newShape == null ) return;
		ShapeGroup group = newShape.getGroup();
		// A shape in an ordinary group is moved into a hidden group so only drawCar paints it. A
		// shape already in a hidden group stays there.
		if ( group != null && !(group instanceof HiddenShapeGroup) && !(group instanceof HiddenShape3DGroup)) {
			group.remove(newShape);
			
			if ( ShapeFactory.isHiddenGroup( newShape ) ){ 
				HiddenShape3DGroup hiddenGroup = null;
				// A hidden group already last in the parent is reused. A new one is made only when
				// the parent has a presentable, otherwise the shape stays removed.
				if (group.size() > 0 && group.get(group.size()-1) instanceof HiddenShape3DGroup)
					hiddenGroup = (HiddenShape3DGroup) group.get(group.size()-1);
				else if ( group.getPresentable() != null ) {
					hiddenGroup = new HiddenShape3DGroup( group.getPresentable() ); 
					group.add( hiddenGroup );
				}		
				if ( hiddenGroup != null ) hiddenGroup.add( newShape );
			}
			else {
				HiddenShapeGroup hiddenGroup = null;
				if (group.size() > 0 && group.get(group.size()-1) instanceof HiddenShapeGroup)
					hiddenGroup = (HiddenShapeGroup) group.get(group.size()-1);
				else if ( group.getPresentable() != null ) {
					hiddenGroup = new HiddenShapeGroup( group.getPresentable() ); 
					group.add( hiddenGroup );
				}		
				if ( hiddenGroup != null ) hiddenGroup.add( newShape );
			}
		}
		
		// drawCar already places the origin at the car midpoint, so the custom shape's own
		// position is reset.
		newShape.setPos(0.,0.);
	}
	/** Get the car custom shape (or null if it is not set) */
	public Shape getShape () { return shape; }

	boolean highlighted = false;
	/** Set the car highlighted */
	public void highlight(boolean highlighted) { this.highlighted = highlighted; }
	/** Check if the car is highlighted */
	public boolean isHighlighed () { return highlighted; }
	
	/** The car at one of its ends keeps information about the other neighboring car (if any) */
	static final class NearbyCar implements java.io.Serializable {
		/** The neighboring car */
		RailCar car;
		/** The distance to this neighboring car */
		double distance;
		/** The side of the neighboring car that is the closest to us. Index: 0 - front, 1 - back */
		int side;
		
		private static final long serialVersionUID = 1L;
	}
	
	/** The car ends where the car keeps track of what is happening within proximity of this end */
	static final class CarEnd implements java.io.Serializable {
		
		/** The track where this end is at the moment */
		Track track;
		
		/** The end offset from the start of the track */
		double offset;

		/** If the car is moving along this end - its event is scheduled, otherwise null */
		RailYard.CarLeavesTrack leaveEvent;

		/** The car orientation on the track of this end */
		boolean forward;

		/** The neighboring car nearby (if coupled), otherwise null  */
		RailCar coupledCar = null;
		
		/** The coupled car side (0 - front, 1 - back) */
		int coupledSide;
		
		private static final long serialVersionUID = 1L;
	}
	
	CarEnd[] carEnds;
	NearbyCar couplingSearch;
	
	/** True if the car is moving */ 
	boolean moving;
	
	/** The current direction (move from the back to the front runs forward) */
	boolean direction;
	
	/** The train belonging to */
	Train train;
	
	/** The scheduled call */
	RailYard.CarHitsCar carHitsCarCallback;

	Track callbackTrack;
	double callbackOffset;
	Object callbackData;
	RailYard.CarAtCallback carAtCallback;
	
	Track targetTrack;
	double targetOffset;
	TrainMoveTo.TrainAtTarget trainAtTarget;
	
	/** The rail yard the car belongs to */
	RailYard yard;
	RailCarShape owner;
	
	/** Create the car of the given length */
	public RailCar(double length) { this.length = length; }
	/** Create the car of the given length and width */
	public RailCar(double length, double width) { this.length = length; this.width = width; }
	/** Create the car of the default size */
	public RailCar() { }
	
	private static final long serialVersionUID = 1L;
	
	// Public PART:
	
	/** Get the first car this car is coupled with at the side specified */
	public RailCar getCoupledCar( boolean front ) {
		return carEnds[front ? 0 : 1].coupledCar;
	}
	
	/**
	 * Get the current car direction
	 * @see RailCar#isForwardOnTrack
	 */
	public boolean getDirection() { return direction; }

	/**
	 * Get the train the car belongs to (or null)
	 * @see #isFirst()
	 * @see #isLast() 
	 */
	public Train getTrain() { return train; }
	
	/** Check if the car is the first one in its movement direction */
	public boolean isFirst() {
		// The car is first when nothing is coupled on the side it moves toward.
		if (getCoupledCar( getDirection() ) == null)
			return true;
		else 
			return false;
	}
	
	/** Check if the car is the last one in its movement direction */
	public boolean isLast() {
		if (getCoupledCar( !getDirection() ) == null)
			return true;
		else 
			return false;
	}

	/** Get the current car speed */
	public double getVelocity() { return velocity; }
	
	/** Get the car current front or back track */
	public Track getTrack (boolean front) {
		return ( carEnds[ front ? 0 : 1] ).track;
	}
	
	/** Get the car current front or back offset at the track (0 - track start) */
	public double getOffset (boolean front) {
		return computeOffset(front ? 0 : 1);
	}
	
	/** Get the orientation of either the front or the back of the car on the current track */
	public boolean getOrientation (boolean front) { return carEnds[front ? 0 : 1].forward; }
	
	/**
	 * Check if the car is oriented forward on its front or back track (see getTrack) in its movement direction
	 */
	public boolean isForwardOnTrack(boolean front) { return isForward(front ? 0 : 1); }

	/** Check if the car is in motion */
	public boolean isMoving() { return moving; }

	/** Get the car front or back on-screen */
	public double getX(boolean front) { 
		RailYard.PathPoint pos = new RailYard.PathPoint();
		Track t = carEnds[front ? 0 : 1].track;
		t.getPoint( computeOffset(front ? 0 : 1), pos);
		return pos.x;
	}
	
	/** Get the car front or back on-screen */
	public double getY(boolean front) { 
		RailYard.PathPoint pos = new RailYard.PathPoint();
		Track t = carEnds[front ? 0 : 1].track;
		t.getPoint( computeOffset(front ? 0 : 1), pos);
		return pos.y;
	}
	
	/** The rail yard where the car is or null */
	public RailYard getRailYard() { return yard; }

	

	/** Get a string description of the car and its current position */
	@Override
	public String toString() {
		String description = "RailCar "+this.hashCode();
		
		description += " Front: "+ (carEnds[0].track).getPolyline().getName() + ":" + Utilities.format( computeOffset(0));
		description += " Back: "+ (carEnds[1].track).getPolyline().getName() + ":" + Utilities.format( computeOffset(1));
		if (train != null) description += " Train: "+train.hashCode();
		return description;
	}
		
	// The callbacks
	
	/** Schedule the call back */
	public void callbackAt(Track track, double offset, Object data) {
		if (this.yard == null) { reportError("Cannot set callback for a car that is not in a rail yard"); }
		// A pending callback is replaced, never stacked.
		if (this.carAtCallback != null) {
			this.carAtCallback.reset();
			this.carAtCallback = null;
		}

		this.callbackTrack = track;
		this.callbackOffset = offset;
		this.callbackData = data;
		scheduleCallback();
	}
	
	/** Schedule the call back */
	public void callbackAt(Track track, double offset) { callbackAt(track,offset,null); }

	
	/** Schedule the call back marked by the intersection line */
	public void callbackAt(Track track, ShapeLine line, Object data) {
		double intersection;
		// A negative offset means there is no usable intersection.
		if ( (intersection = track.getIntersectionOffset(line)) < 0 ) { 
			track.highlight();
			reportError("Cannot set callback: the track '" + track.getPolyline().getName() + "' has no intersection with (or is parallel to) the line '"+line.getName()+"'" ); 
		}
		
		callbackAt(track, intersection, data);
	}
	
	/** Schedule the call back marked by the intersection line */
	public void callbackAt(Track track, ShapeLine line) { this.callbackAt(track, line, null); }

	
	/**
	 * Remove the car from the rail yard.
	 * <p>
	 * The car cannot be a part of the train, moving or coupled.
	 */
	public void dispose() {
		if (yard == null) reportError("Cannot dispose a car that is not in a rail yard");
		if (moving) reportError("Cannot dispose a moving car");
		if (train != null) reportError("Cannot dispose a car that belongs to a train");
		if (getCoupledCar(true) != null || getCoupledCar(false) != null) reportError("Cannot dispose a coupled car");
		
		// remove from track(s)
		Track trackFront = carEnds[0].track;
		Track trackBack = carEnds[1].track;
		trackFront.removeCar( this );
		// A car spanning two tracks is listed on both.
		if ( trackBack != trackFront ) {
		    trackBack.removeCar( this );
		    trackFront.getSwitch(!carEnds[0].forward).releaseCar( this ); // the switch between my ends
		}
		
		// let the neighbouring cars reschedule their hit events
		for ( int i = 0; i < 2; i++) 
			if ( carEnds[i].coupledCar == null ) {
				Track t = carEnds[i].track;
				boolean f = (i == 0) ? carEnds[i].forward : !carEnds[i].forward;
				RailCar c;
				if ( (c = t.findNearbyCar (carEnds[i].offset, f, this.couplingSearch, this)) != null )
					c.scheduleHit();
			}
		
		yard.removeCar( this );
	}
	
	//---------- CAR control
	
	/** Stop the car (coupled cars will be stopped too) */
	public void stop() {
		if (train != null) reportError("Cannot stop a car that belongs to a train");
		haltCar(true);
	}
	
	/** Start moving (and schedule all events) */
	public void go(boolean direction) {
		if (train != null) reportError("Cannot move a car that belongs to a train");
		startMoving( direction );
	}
	
	/** 
	 * Couple two cars at the specified side (front or back).
	 * <p>
	 * You should ensure that the cars are:
	 * no further than 0.1 from each other,
	 * not moving,
	 * not coupled already at this side
	 */
	public void couple(boolean front) {
		if (train != null) reportError("Cannot couple a car that belongs to a train");
		coupleAt(front);
	}
	
	/** 
	 * Decouple the cars at the specified side (front or back).
	 */
	public void decouple(boolean front) {
		if (train != null) reportError("Cannot decouple a car that belongs to a train");
		decoupleAt( front );
	}
	
	/** Set a new velocity for the car */
	public void setVelocity(double speed) {
		if (train != null) reportError("Cannot set velocity to a car that belongs to a train");
		applyVelocity( speed );
	}
	
	// Private PART:
	
	/** Place the car on a track */
	final void placeOnTrack(RailYard yard, Track track, double offset, boolean orientation) {
		this.yard = yard;
		
		// first off set the ends, then check offsets
		carEnds = new CarEnd[2];
		carEnds[0] = new CarEnd();
		carEnds[0].track  = track;
		carEnds[0].offset = offset;
		carEnds[0].forward = orientation;
		
		carEnds[1] = new CarEnd();
		carEnds[1].track = track;
		// The back end trails the front by the car length, against the orientation. Example:
		// offset 50 and length 14 put the back at 36 when oriented forward, or at 64 when oriented
		// backward.
		carEnds[1].offset = offset + ( orientation ? -length : length );
		carEnds[1].forward = orientation;

		// check both offsets belong to the track length
		if (carEnds[0].offset < 0 || track.getLength() < carEnds[0].offset ||
			carEnds[1].offset < 0 || track.getLength() < carEnds[1].offset )
			yard.error("The car being created must fully be on one track");
		
		// check the car does not intersect with other cars on this track
		moving = false;
		double frontOffset = orientation ? offset - length : offset;
		double endOffset = orientation ? offset : offset + length;
		ListIterator<RailCar> i = track.cars.listIterator();
		RailCar nextCar;
		for (; i.hasNext(); ) {
			nextCar = i.next();
			double f = track.getCarOffset(nextCar, true), b = track.getCarOffset(nextCar, false);
			// track.cars is kept ordered by offset, and the first car starting at or past our end
			// marks the insertion point. The 0.001 tolerance lets cars touch end to end despite
			// rounding.
			if ( endOffset < f + 0.001 ) { // + 1mm as the double arithmetic
				i.previous(); // move one back so add() inserts BEFORE nextCar
				break; // we are ok then
			} 
			// Any earlier car whose back reaches past our front overlaps this car.
			if ( !( b - 0.001 < frontOffset ) ) {
				track.highlight();
				track.yard.error("The car being added on the track '" + track.polyline.getName() + "' intersects with another car");
			}
		}
		// If the loop ran to the end, the car is appended after all others.
		i.add(this); // the 'i' iterator now points just after new car
		track.updateCars();
		couplingSearch = new NearbyCar();

	}
	
	/** Calculate the car offset either front or back per car state */
	final double computeOffset(int eindex) {
		// While moving, the stored offset is stale, so the position is derived from the time left
		// on the leave event. Example: track length 100, 3 time units left and velocity 10 give a
		// distance of 30. An end moving toward the track end is then at 70, and one moving toward
		// the start is at 30.
		if ( moving && carEnds[eindex].leaveEvent != null ) {
			double rest = carEnds[eindex].leaveEvent.getRest();
			double distance = yard.fromModelTime( rest ) * velocity;
			if (isForward(eindex))
				return carEnds[eindex].track.getLength() - distance;
			else
				return distance;
		}
		else
			return carEnds[eindex].offset;
	}
	
	/** Tells if the car end moves toward the end of its track */
	private boolean isForward(int eindex) { 
		// True when the end's orientation and the movement direction agree: a forward-oriented end
		// moving forward, or a backward-oriented end moving backward.
		if (carEnds[eindex].forward) 
			return direction; 
		else 
			if (direction) return false; else return true;
	}

	// ------------------- the event actions -------------------------
	
	/**
	 * Handles the car end reaching the end of its current track: moves it over the switch or out of the yard.
	 * @param eindex
	 */
	final void advanceEnd(int eindex) {
		// the event has been fired - no need to cancel
		carEnds[eindex].leaveEvent = null; 

		// The head is the end leading in the current direction: the front when direction is true,
		// otherwise the back. Only the head throws and seizes switches and fires the switch and
		// enter notifications. The tail releases the switch and takes the car off the old track.
		boolean isHead = (getDirection() && eindex == 0) || (!getDirection() && eindex == 1);
		
		// reaching the track end
		Track t;
		Switch s;
		// The switch is looked up at the track end this car end moves toward. Null means the track
		// ends at the yard boundary.
		if ((s = ( t = carEnds[eindex].track ).getSwitch( isForward(eindex) )) != null) { // we have a switch

			// Only the head may turn a trailing-point switch to the track it comes from. The tail
			// passes whatever position the head left.
			if ( isHead && s.isTrailingPoint(t) ) // do not alter switch position for the tail!
				s.setSelectedTrack(t); 
			if (isHead) { // do not report for the end of the train!
					
				// as Train does not know about the switches: modify routes
				if (train != null && this == train.getHead() ) {
					Train train = this.train;
					Switch actualSwitch = s ;
					Track actualPreviousTrack = t;
					if (train.route != null && train.routeIndex < train.route.switches.length && actualSwitch == train.route.switches[train.routeIndex]) {
						if (actualPreviousTrack != train.route.tracks[train.routeIndex]) train.reportError("Error in route: the actual track before switch " + actualSwitch.getOval().getName() + "is " + actualPreviousTrack.getPolyline().getName() + " and not " +  train.route.tracks[train.routeIndex].getPolyline().getName() );
						// At a facing-point switch the route picks the branch from the entry after
						// the current index. routeIndex then advances, so the next switch is
						// matched against the next route entry.
						if (!actualSwitch.isTrailingPoint( actualPreviousTrack ))
							actualSwitch.setSelectedTrack( train.route.tracks[train.routeIndex+1] );
						train.routeIndex++;
					}
					train.trainMoveTo.onAtSwitch(train, t.getPolyline(), s.getOval() );
				}

				if (!yard.callAtSwitchForFirstCarOnly || isFirst() )
					yard.onAtSwitch(this, t, t.getPolyline(), s, s.getOval());

			}
	
			Track nt = s.nextTrack(t);
			carEnds[eindex].track = nt;
			boolean forwardInsert;
			// Entering at a track's start means moving toward its end. If that disagrees with the
			// current isForward, the orientation flips so isForward stays true to the motion.
			if ((forwardInsert = s.trackStarts( nt )) != isForward(eindex)) 
				carEnds[eindex].forward = !carEnds[eindex].forward;
			// The end starts at 0 when entering at the track start, or at the full length when
			// entering at its end.
			carEnds[eindex].offset = (forwardInsert) ? 0. : nt.getLength();

			// reschedule the leave event
			double leaveTime = yard.toModelTime( nt.getLength() / velocity );
			carEnds[eindex].leaveEvent = yard.create_CarLeavesTrack(leaveTime, this, eindex);
			
			// Update the switch and the track(s) and yard
			if (isHead) {
				// seize the switch
				if ( s.seizedCar != null ) {
					s.highlight();
					s.yard.error("INTERNAL ERROR: The switch '" + s.oval.getName() + "' cannot be seized: another car is over it");
				}
				s.seizedCar = this;
				s.updateState();
				
				// Entering at the start puts the car first in track.cars and entering at the end
				// puts it last, keeping the list ordered by offset.
				if ( forwardInsert )
					nt.cars.addFirst( this );
				else
					nt.cars.addLast( this );
				nt.updateCars();

				// if we don't have a coupled car - schedule the hit
				if (carEnds[eindex].coupledCar == null)
					scheduleHit(); 
	
				if (this.train != null && this == train.getHead() ) {
					Train train = this.train;
					train.trainMoveTo.onEnterTrack(train, nt.getPolyline(), s.getOval() );
				}

				yard.onEnterTrack(this, nt, nt.getPolyline(), s, s.getOval());

				
				// A callback on a track the head was not on when movement started can only be
				// scheduled here. The distance is measured from the entry point: callbackOffset
				// when entering at the start, otherwise the length minus callbackOffset.
				if ( carAtCallback == null ) {
					// no previous - set a new one if new track is the target
					if (nt == callbackTrack) {
						double distance = forwardInsert ? callbackOffset : nt.getLength() - callbackOffset;
						double when = yard.toModelTime( distance / velocity );
						carAtCallback = yard.create_CarAtCallback(when, this);
					}
				}
				
				if (this.trainAtTarget == null ) {
					// no previous - set a new one if new track is the target
					if (nt == targetTrack) {
						double distance = forwardInsert ? targetOffset : nt.getLength() - targetOffset;
						double when = yard.toModelTime( distance / velocity );
						trainAtTarget = train.trainMoveTo.create_TrainAtTarget(when, this);	
					}
				}
				

			}
			else {
				// Update the switch and the track(s) and yard
				s.releaseCar( this );
				// The switch is released before the coupled neighbour advances below, so its head
				// can seize the same switch without the seize error.
				t.removeCar( this );
				
				if (this.train != null && this == train.getTail() ) {
					train.tailExitsTrack( t, s );
				}

				yard.onExitTrack(this, t, t.getPolyline(), s, s.getOval()  );
	
				// the coupled neighbour at this end advances its end too
				if  (carEnds[eindex].coupledCar != null) {
					// The neighbour's leading end touches our tail at the same point, so it
					// crosses the switch at the same moment.
					int c = (carEnds[eindex].coupledCar.direction) ? 0 : 1;
					carEnds[eindex].coupledCar.advanceEnd(c);
				}
			}
		} 
		else { // before the yard exit
			
			// exit from one end 
			carEnds[eindex].offset = isForward(eindex) ? carEnds[eindex].track.getLength() : 0.;
			
			if (this.train != null) {
				if (this == train.getTail() ) train.tailExitsTrack( t, s );
				if (this == train.getHead() ) {
					Train train = this.train;
					Track trackExit = t;
					if (!train.isMoving()) train.reportError("INTERNAL ERROR: The head cannot exit the yard while the train is not moving");
					train.headExitsYard();
					RailCar car = train.getHead();
					car.leaveTrain();
					if (car == train.getFirst()) {
						// With two cars left, the orientation is taken from their coupling while
						// both are still in the list.
						if (train.size() == 2)	train.orientation = train.getLast().getCoupledCar(true) == train.getFirst();
						train.cars.removeFirst();
					}
					else {
						if (train.size() == 2)	train.orientation = train.getFirst().getCoupledCar(false) == train.getLast();
						train.cars.removeLast();
					}
					// The train finishes once its last car has exited.
					if (train.cars.isEmpty() ) {
						train.trainMoveTo.onExitYard(train, trackExit.getPolyline() );
						train.trainMoveTo.removeTrain(train, TrainMoveTo.SKIPPED);
					}
				}
			}
			
			// if we still have a coupled neighbour - turn it off:
			int ni =(eindex + 1) % 2;
			if  (carEnds[ni].coupledCar != null) {
				decoupleAt( ni == 0 );
			}
				
			// The car leaves the yard only once both ends have run out. The first end to reach the
			// boundary just stays at the track end.
			if (carEnds[ni].leaveEvent == null) {
				// only when the last end event is fired the car leaves the yard
				t.removeCar( this );
				
				if ( carHitsCarCallback != null ) { carHitsCarCallback.reset(); carHitsCarCallback = null; }
				if ( carAtCallback != null ) { carAtCallback.reset(); carAtCallback = null; }
				if ( trainAtTarget != null ) { trainAtTarget.reset(); trainAtTarget = null; }

				yard.removeCar( this );
				yard.onExitTrack(this, t, t.getPolyline(), null, null);
				yard.onExitYard( this, t, t.getPolyline() );
			}
		}
	}
	
	/** Car hits another car handler */
	final void hitCar (int tindex, RailCar car, int cindex) {
		// This is the event firing now, so it is only dropped, not reset.
		carHitsCarCallback = null; // do not reset - we are at the moment
		haltCar( true );
		car.haltCar( true );
		
		// Both touching ends snap to their mean offset, so the cars neither overlap nor leave a
		// gap. Example: 40.02 and 39.98 both become 40.
		double average = ( carEnds[tindex].offset + car.carEnds[cindex].offset )/ 2.;
		carEnds[tindex].offset = average;
		car.carEnds[cindex].offset = average;
		
		Track track = carEnds[tindex].track;
		
		if (train != null ) train.onCarsHit();
		if ( car.train != null ) car.train.onCarsHit();
		
		yard.onHit(this, direction, car, track, track.getPolyline() );
	}

	/** Callback point reached handler */
	final void fireCallback() {
		// This is cleared before notifying, so a handler calling callbackAt does not reset the
		// event that is firing.
		carAtCallback = null; // do not reset - we are at the moment

		Track track = callbackTrack;
		callbackTrack = null;
		Object data = callbackData;
		callbackData = null;

		yard.onAtCallback(this, track, track.getPolyline(), callbackOffset, data);
	}

	/** Add the car to a train */
	final void joinTrain(Train train) {
		if (this.train != null ) yard.error("The car already belongs to a train and cannot be added to a train");
		this.train = train;
	}
	
	/** Remove the car from its train */
	final void leaveTrain() {
		if (this.train == null ) yard.error("The car is not a part of a train and cannot be removed");
		this.train = null;
	}

	final void setTarget(Track track, double offset) {

		if (trainAtTarget != null ) {
			trainAtTarget.reset();
			trainAtTarget = null;
		}

		targetTrack = track;
		targetOffset = offset;
		this.scheduleTargetArrival(); 
	}
	
	/** Target reached handler */
	final void arriveAtTarget() {
		// This is cleared for the same reason as in fireCallback.
		trainAtTarget = null; // do not reset - we are at the moment
		targetTrack = null;
		
		Train train = this.train;
		if (train.trainMoveTo == null) train.reportError("INTERNAL ERROR: Arrived at target while not controlled by TrainMoveTo Object");
		if (!train.isMoving()) train.reportError("INTERNAL ERROR: Arrived at target while not moving");
		train.stopAtTarget();
		train.trainMoveTo.removeTrain(train, TrainMoveTo.CONSUMED);
	}

	final Track getTargetTrack() { return targetTrack; }
	final double getTargetOffset() { return targetOffset; }

	
	/** Stop the car and schedule further events */
	final void haltCar(boolean all) {
		if (yard == null) reportError("Cannot stop a car that is not in a rail yard");
		if (!moving) return;
		
		for ( int i = 0; i < 2; i++) {
			// An end without a leave event has already passed the yard boundary.
			if (carEnds[i].leaveEvent == null) reportError("You cannot stop the car while it is exiting the yard");
			// The derived position is frozen before the leave event is reset, because
			// computeOffset reads that event.
			carEnds[i].offset = computeOffset(i);
			carEnds[i].leaveEvent.reset();
			carEnds[i].leaveEvent = null;
		}
		
		moving = false;
		
		if ( carHitsCarCallback != null ) {
			carHitsCarCallback.reset();
			carHitsCarCallback = null;
		}
		
		if ( carAtCallback != null ) {
			carAtCallback.reset();
			carAtCallback = null;
		}
		if (trainAtTarget != null ) {
			trainAtTarget.reset();
			trainAtTarget = null;
		}
		// A plain stop also forgets the target. Internal halts before a restart pass false and
		// keep it, so scheduleTargetArrival can reschedule.
		if (all) targetTrack = null;
		
		// Nearby uncoupled cars may hold hit events computed against our old motion, so they
		// recompute against the stopped car.
		for ( int i = 0; i < 2; i++) 
			if ( carEnds[i].coupledCar == null ) {
				// let the neighbouring car reschedule its hit event
				Track t = carEnds[i].track;
				boolean f = (i == 0) ? carEnds[i].forward : !carEnds[i].forward;
				RailCar c;
				if ( (c = t.findNearbyCar (carEnds[i].offset, f, this.couplingSearch, this)) != null) {
					c.scheduleHit();
				}
			}
		
		// The recursion ends because each car clears moving before recursing and returns at once
		// when not moving.
		for ( int i = 0; i < 2; i++) 
			if  (carEnds[i].coupledCar != null) 
				carEnds[i].coupledCar.haltCar(all);
		
	}
	
	/** Start the car moving (and schedule all events of both ends) */
	final void startMoving(boolean direction) {
		if (yard == null) reportError("Cannot move a car that is not in a rail yard");
		// This early return also ends the recursion back from the coupled cars started at the end
		// of this method.
		if (moving && getDirection() == direction) return;
		
		if (velocity <= 0) reportError("A car can only go when its velocity is > 0");
		
		// All pending events of this car and its coupled chain are cleared before rescheduling.
		haltCar(false);
		
		this.direction = direction;

		// leave events
		for ( int i = 0; i < 2; i++) {
			// limitMin keeps a tiny negative rest from rounding from producing a negative delay.
			double rest = Utilities.limitMin(0, ( isForward(i) ? carEnds[i].track.getLength() - carEnds[i].offset : carEnds[i].offset) );
			double leaveTime = yard.toModelTime( rest / velocity );
			carEnds[i].leaveEvent = yard.create_CarLeavesTrack( leaveTime, this, i );
		}
		
		moving = true;
		
		// The leading end looks for cars ahead. The trailing end lets a car behind recompute,
		// because our movement changes its closing speed.
		int i = direction ? 0 : 1;
		if  (carEnds[i].coupledCar == null) 
			scheduleHit();
		
		int ii =(i + 1) % 2; // other end
		if  (carEnds[ii].coupledCar == null) {
			Track t = carEnds[ii].track;
			RailCar c;
			if ( (c = t.findNearbyCar (carEnds[ii].offset, !isForward(ii), this.couplingSearch, this)) != null )
				c.scheduleHit();
		}
		
		scheduleCallback();
		scheduleTargetArrival();

		for ( int i1 = 0; i1 < 2; i1++) 
			if  (carEnds[i1].coupledCar != null)
				carEnds[i1].coupledCar.startMoving((carEnds[i1].coupledSide == i1) ? !direction : direction);
	}
	
	final void applyVelocity( double newVelocity ) {
		if (newVelocity == this.velocity) return; // do nothing when car speed has not been changed at all
		if (newVelocity < 0) reportError("Car velocity cannot be negative");
		if ( yard == null ) { this.velocity = newVelocity; return; }
		boolean wasMoving = moving; 
		// Every scheduled time depends on velocity, so the chain is stopped, updated and restarted
		// rather than adjusted.
		haltCar(false);
		this.velocity = newVelocity;
		propagateVelocity();
		// A velocity of 0 leaves the car stopped.
		if ((newVelocity > 0) && wasMoving) startMoving( this.direction );
	}
	
	/** Couple with the given car if it is next to this one and close enough */
	final boolean coupleIfNear(RailCar car) {
		for ( int i = 0; i < 2; i++) 
			if ( carEnds[i].coupledCar == null ) {
				Track t = carEnds[i].track;
				// The search points away from the car: along the orientation at the front, against
				// it at the back.
				boolean f = (i == 0) ? carEnds[i].forward : !carEnds[i].forward;
				RailCar c;
				if ( (c = t.findNearbyCar (carEnds[i].offset, f, this.couplingSearch, this)) == car ) {
					// A car that is too far away is reported as false, not as an error.
					if (couplingSearch.distance > 0.1) return false;
					coupleAt( i == 0 );
					return true;
				}
			}	
		return false;
	}

	/** Exchange the coupling information  */
	final void coupleAt(boolean front) {
		if ( yard == null ) reportError("Cannot couple a car that is not in a rail yard");
		if ( moving ) reportError("Coupling cannot be perfromed for a moving car");
		
		int i = front ? 0 : 1;
		if ( (carEnds[i].coupledCar ) != null ) reportError("Cannot couple: already coupled at this side");
		
		// find the other car
		Track t = carEnds[i].track;
		boolean f = (i == 0) ? carEnds[0].forward : !carEnds[1].forward;
		RailCar c;
		if ( (c = t.findNearbyCar (carEnds[i].offset, f, this.couplingSearch, this)) == null ) reportError("Cannot couple: there is no car at this side");
		
		if (c.moving) reportError("Coupling cannot be perfromed with a moving car");
		
		if (couplingSearch.distance > 0.1) reportError("Cars cannot be coupled, the distance is too large: " + couplingSearch.distance);
			
		// the cars are ready for coupling - calculate the average offset 
		double average = ( carEnds[i].offset + c.carEnds[couplingSearch.side].offset ) / 2.;
		carEnds[i].offset = average;
		c.carEnds[couplingSearch.side].offset = average;
		
		carEnds[i].coupledCar = c;
		carEnds[i].coupledSide = couplingSearch.side;
		
		// The link is stored on both cars, so decoupleAt clears it on both.
		c.carEnds[couplingSearch.side].coupledCar = this;
		c.carEnds[couplingSearch.side].coupledSide = i;
		
		propagateVelocity();
	}
	
	final void decoupleAt(boolean front) {
		if ( yard == null ) reportError("Cannot couple a car that is not in a rail yard");
		
		int i = front ? 0 : 1;
		RailCar c;
		if ( (c = carEnds[i].coupledCar) == null ) reportError("Cannot decouple: there is no car coupled at this side");
		
		carEnds[i].coupledCar = null;
		c.carEnds[carEnds[i].coupledSide].coupledCar = null;
	
	}
	
	final void drawCar ( final Panel panel, final Graphics2D g, final AffineTransform wt, final boolean drawLabels, final RailYard.PathPoint p1, final RailYard.PathPoint p2) {
		
		g.setTransform(wt);

		Track t1 = this.getTrack(true);
		double o1 = computeOffset(0);
		Track t2 = this.getTrack(false);
		double o2 = computeOffset(1);
		
		t1.getPoint(o1, p1);
		t2.getPoint(o2, p2);
		
		// draw the car 
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		
		// The origin moves to the car midpoint and the x axis turns from back to front, so the car
		// is drawn centred with its front at positive x.
		g.translate(p2.x + dx/2, p2.y + dy/2);
		g.rotate(Math.atan2(dy,dx));

		double len = Math.sqrt( dx*dx + dy*dy );
		int l = (int) Math.round( len );
		int l2 = (int) Math.round( len / 2. );

		if (highlighted) {
			g.setColor( UtilitiesColor.red );
			g.setStroke( UtilitiesDrawing.getDefaultStroke() );
			g.drawOval(-l2, -l2, l, l); 
		}

		if (shape == null) {
			
			int w = (int) Math.round( width / 2. );
			g.setColor(this.color);
			g.fillRoundRect(-l2+1, -w, l-2, w*2, 5, 5);
			
			g.setColor( UtilitiesColor.black );
			// The small dot near positive x marks the front.
			g.fillOval( l2 - 6, -1, 2, 2);
			 
			// draw the couplers
			g.setColor( UtilitiesColor.black );
			if ( carEnds[0].coupledCar != null ) { g.setColor( UtilitiesColor.black ); g.fillRect( l2-2, -1, 3, 2); }
			if ( carEnds[1].coupledCar != null ) { g.setColor( UtilitiesColor.black ); g.fillRect( -l2 -1, -1, 3, 2); }
			
		}
		else
			shape.draw(panel, g,null, drawLabels);
		
	}
	
	private void scheduleHit() {
		
		if ( carHitsCarCallback != null ) { 
			carHitsCarCallback.reset(); 
			carHitsCarCallback = null; 
		}

		if ( !this.moving ) return;
		
		int turn = direction ? 0 : 1;
		
		Track track = carEnds[turn].track;
		double offset = computeOffset(turn);
		boolean forward = isForward(turn);

		// no leave event dispatched means we are in the process of exiting ourselves
		if ( carEnds[turn].leaveEvent == null ) return; 
		
		RailCar c = track.findNearbyCar (offset, forward, this.couplingSearch, this);
		if ( c == null ) return;
		
		// This is the closing speed along our leading direction. A car moving the same way
		// subtracts its velocity and one moving toward us adds it. Example: at 10 against 6 the
		// same way the closing speed is 4, so a gap of 8 closes after 2 time units. Head-on it
		// would be 16.
		double relspeed = ( this.moving ? this.velocity : 0. ) - ( c.moving ? ( (c.isForward( this.couplingSearch.side ) == forward) ? 1 : -1 ) * c.velocity : 0. );
		if ( relspeed > 0 ) { // schedule the car hits event
			double rest = carEnds[turn].leaveEvent.getRest();
			// A hit later than our own leave event is not scheduled here, because advanceEnd calls
			// scheduleHit again once the head reaches the next track.
			double hitTime = yard.toModelTime( this.couplingSearch.distance / relspeed );
			// must be not later than the leave events
			if (hitTime < rest) 
				carHitsCarCallback = yard.create_CarHitsCar(hitTime, this, turn, c, this.couplingSearch.side);
		}
	}

	private void scheduleCallback() {
		if ( !this.moving ) return;

		int i = direction ? 0 : 1;
		if ( carEnds[i].track == callbackTrack ) {
			double distance = callbackOffset - computeOffset(i);
			
			if ( isForward(i) && distance > 0 || !isForward(i) && distance < 0 ) {
				double time = yard.toModelTime( Math.abs(distance) / velocity );
				carAtCallback = yard.create_CarAtCallback(time, this);
			}
		}
	}
	
	private void propagateVelocity() {
		// i - one end, j - the other
		int i,j;
		int is;

		for (int k = 0; k < 2; k++) {
			i = k;
			is = carEnds[i].coupledSide;
			// This walks outward along the coupled chain from each end. j is the end of car c
			// opposite the side we came in on, so the walk never turns back.
			for ( RailCar c = carEnds[i].coupledCar; c != null; ) {
				c.velocity = velocity; // all coupled cars follow the same speed
				j = ((is + 1) % 2);
				is = c.carEnds[j].coupledSide;
				c = c.carEnds[j].coupledCar;
			}
		}

	}

	private void scheduleTargetArrival() {
		if ( !this.moving ) return;

		int i = direction ? 0 : 1;
		if ( carEnds[i].track == targetTrack ) {
			double distance = targetOffset - computeOffset(i);
			
			if ( isForward(i) ? distance > 0 : distance < 0 ) {
				double time = yard.toModelTime( Math.abs(distance) / velocity );
				trainAtTarget = train.trainMoveTo.create_TrainAtTarget(time, this);
			}
		}
	}
	
	private void reportError( String text ) {
		this.highlight(true);
		if (yard == null) throw new RuntimeException( text ); // no yard to stop the model through
		yard.error( text );
	}

}
