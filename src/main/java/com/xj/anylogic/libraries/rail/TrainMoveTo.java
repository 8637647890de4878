/*
 * Takes each train that becomes ready on the in port and attaches itself as the train's
 * controller. It then works out a target point and a route from overridable per-train callbacks,
 * starts the train and keeps it in trains until it leaves. The entry work runs in executeActionOf
 * when inMonitor fires. Afterwards the three nested DynamicEvent types drive the motion:
 * TrainChangesSpeed steps the velocity and chains itself, TrainFinalDeceleration slows the train
 * toward zero, and TrainAtTarget stops the train and hands it to removeTrain. removeTrain drops
 * the train from trains, pushes it to outHit or out, and detaches it. The rest draws the block
 * icon from fixed shape ids, port positions and live counters, and restores port owners after
 * deserialization.
 */
package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.DynamicEvent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventCondition;
import com.xj.anylogic.engine.Port;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.libraries.enterprise.InPort;
import com.xj.anylogic.libraries.enterprise.OutPortPush;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/***********************************************************************************************************************
 * TrainMoveTo active object class
 **********************************************************************************************************************/

public  class TrainMoveTo<T extends Train> extends ActiveObject
{
    /*******************************************************************************************************************
     * Parameters
     ******************************************************************************************************************/
    public boolean forward;

    /**
     * Each parameter has a _DefaultValue_xjal method that supplies its default and a setter;
     * forward defaults to true and is passed as is to setTarget and to both TrainRoute
     * constructors in executeActionOf.
     */
    public boolean _forward_DefaultValue_xjal() { return true; }

    /**
     * Returns at once when the value is unchanged, so onChange, and through it
     * inMonitor.onChange(), runs only on a real change; the other parameter setters follow the
     * same pattern.
     */
    public void set_forward(boolean v) { if( v == forward ) return; forward = v; onChange(); }

    private static void markForwardChanged() { }

    public int routeType;

    /**
     * The default 0 equals ROUTE_NOT_SPECIFIED, so by default no route is built and the train's
     * route fields are not touched on entry.
     */
    public int _routeType_DefaultValue_xjal() { return 0; }

    public void set_routeType(int v) { if( v == routeType ) return; routeType = v; onChange(); }

    private static void markRouteTypeChanged() { }

    /**
     * Per-train callback read only when routeType is ROUTE_LIST_OF_TRACKS; a null or empty result
     * is reported as an error.
     */
    public ShapePolyLine[] route(T t) { return null; }

    public int targetType;

    /**
     * The default 0 equals TARGET_NOT_SPECIFIED: no target is set, and ROUTE_AUTO then reports an
     * error because it needs a target.
     */
    public int _targetType_DefaultValue_xjal() { return 0; }

    public void set_targetType(int v) { if( v == targetType ) return; targetType = v; onChange(); }

    private static void markTargetTypeChanged() { }

    /**
     * Track on which the train must stop; it is asked for once per entering train whenever
     * targetType is specified, and a null result is reported as an error.
     */
    public ShapePolyLine targetTrack(T t) { return null; }

    /**
     * Passed to the automatic TrainRoute constructor; called only when routeType is neither
     * ROUTE_NOT_SPECIFIED nor ROUTE_LIST_OF_TRACKS.
     */
    public ShapePolyLine[] tracksToAvoid(T t) { return null; }

    /**
     * Used only for TARGET_AT_TRACK_OFFSET and given the target track length, so the default puts
     * the target at that length, e.g. 350 on a 350-long track; a negative result is reported as an
     * error.
     */
    public double targetOffset(T t, double targetTrackLength) { return targetTrackLength; }

    /**
     * Used only for TARGET_AT_TRACK_AND_LINE; the target offset becomes the point where this line
     * crosses the target track.
     */
    public ShapeLine targetLine(T t) { return null; }

    /**
     * When true, and both a target and a route are set, the target offset is shifted clear of
     * trains already on the target track; see the correction in executeActionOf.
     */
    public boolean checkFreeSpaceOnTargetTrack;

    public boolean _checkFreeSpaceOnTargetTrack_DefaultValue_xjal() { return false; }

    public void set_checkFreeSpaceOnTargetTrack(boolean v) { if( v == checkFreeSpaceOnTargetTrack ) return; checkFreeSpaceOnTargetTrack = v; onChange(); }

    private static void markCheckFreeSpaceChanged() { }

    /**
     * A result of 0, which the default gives, keeps the train's current cruise speed; any other
     * value is passed to setCruiseSpeed.
     */
    public double cruiseSpeed(T t) { return 0; }

    /**
     * Holds an ACCELERATE_ constant: YES always accelerates at start, CONDITION asks
     * accelerateCondition, and NO (the default 0) requires the train to be moving already.
     */
    public int startOptions;

    public int _startOptions_DefaultValue_xjal() { return 0; }

    public void set_startOptions(int v) { if( v == startOptions ) return; startOptions = v; onChange(); }

    private static void markStartOptionsChanged() { }

    public boolean accelerateCondition(T t) { return false; }

    /**
     * Uses the same constants as startOptions, but for the final deceleration, which is only
     * requested when both a target and a route are specified.
     */
    public int finishOptions;

    public int _finishOptions_DefaultValue_xjal() { return 0; }

    public void set_finishOptions(int v) { if( v == finishOptions ) return; finishOptions = v; onChange(); }

    private static void markFinishOptionsChanged() { }

    public boolean decelerateCondition(T t) { return false; }

    /**
     * Called right after the train is bound to this block and before its target and route are
     * worked out.
     */
    public void onEnter(T t) { }

    public void onAtSwitch(T t, ShapePolyLine atTrack, ShapeOval switchOval) { }

    public void onEnterTrack(T t, ShapePolyLine newTrack, ShapeOval switchOval) { }

    public void onExitTrack(T t, ShapePolyLine fromTrack, ShapeOval switchOval) { }

    public void onExitYard(T t, ShapePolyLine exitTrack) { }

    /**
     * onExit runs for trains leaving through out and onExitHit for those leaving through outHit;
     * removeTrain calls each one before the port takes the train.
     */
    public void onExit(T t) { }

    public void onExitHit(T t) { }

    /**
     * Calls super first, then assigns each field straight from its default method without going
     * through the setters, so onChange is not triggered here.
     */
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        forward = _forward_DefaultValue_xjal();
        routeType = _routeType_DefaultValue_xjal();
        targetType = _targetType_DefaultValue_xjal();
        checkFreeSpaceOnTargetTrack = _checkFreeSpaceOnTargetTrack_DefaultValue_xjal();
        startOptions = _startOptions_DefaultValue_xjal();
        finishOptions = _finishOptions_DefaultValue_xjal();
    }

    /**
     * Trains currently under control, in order of entry: added at the end of executeActionOf and
     * removed in removeTrain. size, get, toString and both icon rectangles read it.
     */
    ArrayList<T> trains = new ArrayList<T>();

    /*******************************************************************************************************************
     * Event Conditions
     ******************************************************************************************************************/
    public EventCondition inMonitor = new EventCondition(this);

    /**
     * Names inMonitor and defers any other condition to the superclass.
     */
    public String getNameOf( EventCondition  _eg) {
        if( _eg == inMonitor ) {
            return "inMonitor";
        }
        return super.getNameOf(_eg);
    }

    /**
     * inMonitor's condition holds while the in port has a train ready to take.
     */
    public boolean testConditionOf( EventCondition  _eg) {
        if( _eg == inMonitor ) {
            return in.isEntityReady();
        }
        return super.testConditionOf(_eg);
    }

    /**
     * Takes the train from in, binds it to this block, sets its target and route, sets its speeds
     * and starts it. The target offset must exist before the route, because both TrainRoute
     * constructors take it, and the free-space correction needs the route's switches.
     */
    public void executeActionOf( EventCondition  _eg) {
        if( _eg == inMonitor ) {
            Train t;
            // When getEntity yields null nothing is started, but the monitor is still restarted
            // below.
            if( (t = (Train) in.getEntity()) != null ) {
                if( t.isEmpty() )
                    error("The train is empty! Probably it has exited the yard but was not disposed");
                // The yard maps the target ShapePolyLine to its Track object.
                RailYard yard = t.getRailYard();
                //take the train under control of this block
                if( t.trainMoveTo != null )
                    t.reportError("INTERNAL ERROR: TrainMoveTo object for a train is already set");
                // Bound before onEnter, so the callbacks and the checks further down see this
                // block as the train's controller.
                t.trainMoveTo = this;
                onEnter((T) t);

                ShapePolyLine targetTrack = null;
                Track target = null;
                // Stays -1 and is passed that way to TrainRoute when no target is specified.
                double targetOffset = -1;
                if( targetType != TARGET_NOT_SPECIFIED ) {
                    //get the target track offset
                    if( (targetTrack = targetTrack((T) t)) == null )
                        error("Target track is not specified");
                    target = yard.getTrack(targetTrack);
                    // TARGET_AT_TRACK_OFFSET takes the offset from the callback; any other
                    // specified target type derives it from a crossing line.
                    if( targetType == TARGET_AT_TRACK_OFFSET ) {
                        if( (targetOffset = targetOffset((T) t, target.getLength())) < 0 )
                            error("The offset on the target track cannot be negative");
                    } else {
                        ShapeLine targetLine;
                        if( (targetLine = targetLine((T) t)) == null )
                            error("Target line is not specified");
                        // A negative intersection offset means the line does not cross the track;
                        // the track is highlighted before the error so it can be found on screen.
                        if( (targetOffset = target.getIntersectionOffset(targetLine)) < 0 ) {
                            target.highlight();
                            error("Cannot set the target point: the track '" + targetTrack.getName() +
                                    "'\n has no intersection with (or is parallel to) the line '" +
                                    targetLine.getName() + "'");
                        }
                    }
                    // This target may be replaced later by the free-space correction.
                    t.setTarget(forward, target, targetOffset);
                }
                TrainRoute tr = null;
                // ROUTE_LIST_OF_TRACKS uses the list from route; any other specified route type
                // builds the route automatically and so needs a target.
                if( routeType != ROUTE_NOT_SPECIFIED ) {
                    //get the route with switches
                    if( routeType == ROUTE_LIST_OF_TRACKS ) {
                        ShapePolyLine[] route;
                        if( (route = route((T) t)) == null || route.length == 0 )
                            error("The train route is not specified or is empty");
                        tr = new TrainRoute(t, forward, route, targetTrack, targetOffset);
                    } else {
                        //automatic route calculation
                        if( targetType == TARGET_NOT_SPECIFIED )
                            error("The target track must be specified to calculate route automatically");
                        ShapePolyLine[] tracksToAvoid = tracksToAvoid((T) t);
                        tr = new TrainRoute(t, forward, targetTrack, targetOffset, tracksToAvoid);
                    }
                    //assign the route to the train
                    t.route = tr;
                    // A new route starts at index 0; removeTrain clears route again when the train
                    // leaves.
                    t.routeIndex = 0;
                }
                //check the target position for occupation (on a route with a last switch to compare)
                if( targetType != TARGET_NOT_SPECIFIED && routeType != ROUTE_NOT_SPECIFIED &&
                        checkFreeSpaceOnTargetTrack && !target.isEmpty() && tr.switches.length > 0 ) {
                    // Runs only when the target track is occupied and the route passes at least
                    // one switch. If the switch returned by target.getSwitch(false) is the route's
                    // last switch, the offset is capped at the free space from one end plus 0.001,
                    // e.g. target 500 with 120 free gives 120.001. Otherwise it is raised to the
                    // length minus the free space at the other end minus 0.001, e.g. length 800,
                    // free 300 and target 200 give 499.999.
                    double correctedOffset;
                    //compare the switch at the target track end with the last switch of the route
                    if( target.getSwitch(false) == tr.switches[tr.switches.length-1] )
                        //begin from left, ensure that the gap between the trains is 0.001
                        correctedOffset = Math.min(targetOffset, Math.max(0, target.getFreeSpace(true) + 0.001));
                    else
                        //begin from right, ensure that the gap between the trains is 0.001
                        correctedOffset = Math.max(targetOffset, target.getLength() - target.getFreeSpace(false) - 0.001);
                    // Overwrites the target set earlier with the corrected offset.
                    t.setTarget(forward, target, correctedOffset);
                }
                //get the cruise speed and set it
                double cruiseSpeed;
                // Zero is the value that keeps the train's current cruise speed.
                if( (cruiseSpeed = cruiseSpeed((T) t)) != 0 )
                    t.setCruiseSpeed(cruiseSpeed);
                //check if we need to accelerate from start
                boolean accelerate = startOptions == ACCELERATE_YES ||
                        (startOptions == ACCELERATE_CONDITION && accelerateCondition((T) t));
                //check if we need to decelerate to final
                boolean decelerate = targetType != TARGET_NOT_SPECIFIED && routeType != ROUTE_NOT_SPECIFIED ?
                        finishOptions == ACCELERATE_YES || (finishOptions == ACCELERATE_CONDITION &&
                                decelerateCondition((T) t)) : false;
                //move the train
                if( t.isMoving() )
                    t.reportError("INTERNAL ERROR: go() called while the train is moving");
                // State checks reported through the train: it must not be moving yet and must be
                // bound to a TrainMoveTo.
                if( t.trainMoveTo == null )
                    t.reportError("INTERNAL ERROR: the train is asked to move while TrainMoveTo is not set");
                // accelerate is true for ACCELERATE_YES, or for ACCELERATE_CONDITION when
                // accelerateCondition returns true; without acceleration the train can only start
                // if its velocity is already nonzero.
                if( !accelerate && t.getVelocity() == 0 )
                    t.reportError("Cannot start moving without acceleration: current speed is 0");
                // decelerate is true only when both target and route are specified and
                // finishOptions is ACCELERATE_YES, or ACCELERATE_CONDITION with
                // decelerateCondition true; on_TrainChangesSpeed reads the stored flag.
                t.decelerate = decelerate;
                // Changes speed toward the train's own cruiseSpeed field.
                if( accelerate )
                    t.changeSpeedTo(t.cruiseSpeed);
                RailCar first = t.getFirst();
                // If the first car's front is the train's front, it is started with forward.
                // Otherwise it is started with the opposite flag.
                first.startMoving(t.outerEnd(true) == 0 ? forward : !forward);
                // The final deceleration is scheduled only after motion has started; after that
                // the train is appended to trains.
                if( t.decelerate )
                    t.scheduleFinalDeceleration();
                //register the train in the list of moving trains
                trains.add((T) t);
            }
            // Restarted after every action, even when no train was taken, so the monitor keeps
            // watching in for the next ready train.
            inMonitor.restart();
        } else {
            super.executeActionOf(_eg);
        }
    }

    /*******************************************************************************************************************
     * Dynamic Events
     ******************************************************************************************************************/
    public static  class TrainChangesSpeed extends DynamicEvent {
        /**
         * The train whose velocity this event steps.
         */
        public Train train;

        /**
         * Counts the steps taken in the current speed change; the event with step 20 ends the
         * chain.
         */
        public int step;

        /**
         * dv is the velocity added per step, dtsec the gap in seconds between steps, and vfinal
         * the velocity applied at the end, where 0 means none.
         */
        public double dv;

        public double dtsec;

        public double vfinal;

        /**
         * Passes owner and t to DynamicEvent and keeps the other values for the handler.
         */
        public TrainChangesSpeed(TrainMoveTo owner, double t, Train train, int step, double dv, double dtsec, double vfinal) {
            super(owner, t);
            this.train = train;
            this.step = step;
            this.dv = dv;
            this.dtsec = dtsec;
            this.vfinal = vfinal;
        }

        /**
         * Runs the superclass part first, then hands the stored values to the owning TrainMoveTo's
         * handler.
         */
        public void execute() {
            super.execute();
            ((  TrainMoveTo ) getActiveObject()).on_TrainChangesSpeed_xjal(train,step,dv,dtsec,vfinal);
        }

        private static final long serialVersionUID = 1284051246564L;

    }

    public TrainChangesSpeed create_TrainChangesSpeed(double t, Train train, int step, double dv, double dtsec, double vfinal) {
         return new TrainChangesSpeed (  this,t,train,step,dv,dtsec,vfinal);
    }

    /**
     * Each event with step below 20 adds dv to the velocity and creates the next event, dtsec
     * converted to model time, with step+1. A chain whose first event has step 0 adds dv twenty
     * times, e.g. dv 0.5 raises the velocity by 10. The step-20 event adds nothing, clears
     * speedChangeEvent and applies vfinal when it is nonzero. While a final deceleration is
     * pending, the last event, or any step with no more than dtsec left to the target, takes dv
     * back off if no time remains and calls scheduleFinalDeceleration again.
     */
    public  void on_TrainChangesSpeed_xjal(Train train, int step, double dv, double dtsec, double vfinal  ) {
        //in case of speed-up
        if( step < 20 )
        {
            //apply the velocity
            train.getFirst().applyVelocity(train.getVelocity() + dv);
            //create new event
            double time = train.getRailYard().toModelTime(dtsec);
            // The next step is created through the train's current TrainMoveTo, which removeTrain
            // sets to null when the train leaves.
            train.speedChangeEvent = train.trainMoveTo.create_TrainChangesSpeed(
                    time, train, step + 1, dv, dtsec, vfinal);
        } else {
            //speed-up is over
            train.speedChangeEvent = null;
            //if it was the final acceleration, set the final velocity
            if( vfinal != 0 )
                train.getFirst().applyVelocity(vfinal);
        }
        //if final velocity is not zero and final deceleration is in process, correct the time
        if( vfinal != 0 && train.decelerate ) {
            //get remaining time
            double t = train.timeToTarget();
            //if this is the final acceleration, check the correctness of the final deceleration
            if( (step < 20 && t <= dtsec) ||
                    step == 20 ) {
                //if we're out of time, undo the last velocity step
                if( train.timeToTarget() <= 0 )
                    train.getFirst().applyVelocity(train.getVelocity() - dv);
                train.scheduleFinalDeceleration();
            }
        }
    }

    /**
     * Event tied to one rail car; its handler clears the car's target fields and ends the train's
     * run through this block.
     */
    @SuppressWarnings("unused") public static  class TrainAtTarget extends DynamicEvent {
        public RailCar car;

        public TrainAtTarget(TrainMoveTo owner, double t, RailCar car) {
            super(owner, t);
            this.car = car;
        }

        public void execute() {
            super.execute();
            ((  TrainMoveTo ) getActiveObject()).on_TrainAtTarget_xjal(car);
        }

        private static final long serialVersionUID = 1284064922846L;

    }

    /**
     * Creates a TrainAtTarget owned by this block for the given car.
     */
    public TrainAtTarget create_TrainAtTarget(double t, RailCar car) {
         return new TrainAtTarget (  this,t,car);
    }

    /**
     * Clears the car's pending event and target track, then checks that the train is bound and
     * moving. It stops the train at the target and passes it on with CONSUMED through the
     * TrainMoveTo the train is bound to, so the train leaves through out.
     */
    public  void on_TrainAtTarget_xjal(RailCar car  ) {
        car.trainAtTarget = null;
        car.targetTrack = null;
        Train train = car.train;
        if( train.trainMoveTo == null )
            train.reportError("INTERNAL ERROR: Arrived at target while not controlled by TrainMoveTo Object");
        if( !train.isMoving() )
            train.reportError("INTERNAL ERROR: Arrived at target while not moving");
        train.stopAtTarget();
        //remove from TrainMoveTo, taking to out
        train.trainMoveTo.removeTrain(train, CONSUMED);
    }

    /**
     * Event that carries only a train; when it fires, the train's speed is changed toward zero.
     */
    @SuppressWarnings("unused") public static  class TrainFinalDeceleration extends DynamicEvent {
        public Train train;

        public TrainFinalDeceleration(TrainMoveTo owner, double t, Train train) {
            super(owner, t);
            this.train = train;
        }

        public void execute() {
            super.execute();
            ((  TrainMoveTo ) getActiveObject()).on_TrainFinalDeceleration_xjal(train);
        }

        private static final long serialVersionUID = 1284392595668L;

    }

    public TrainFinalDeceleration create_TrainFinalDeceleration(double t, Train train) {
         return new TrainFinalDeceleration (  this,t,train);
    }

    /**
     * Takes the same changeSpeedTo path used for the start acceleration, with target speed 0.
     */
    public  void on_TrainFinalDeceleration_xjal(Train train  ) {
        train.changeSpeedTo(0);
    }
    
    /**
     * Removes the train from trains first. For HIT it runs onExitHit and pushes the train to
     * outHit; for any other result it runs onExit and pushes it to out. trainMoveTo and route are
     * cleared only after take returns, so the callback and the port's take both run while the
     * train is still bound here.
     */
    final void removeTrain(Train t, int monitorResult) {
        //take the train from list
        trains.remove(t);
        //pass the train on
        if( monitorResult == HIT ) {
            onExitHit((T) t);
            outHit.take(t);
        } else {
            onExit((T) t);
            out.take(t);
        }
        //detach from Train
        if( t.trainMoveTo == null )
            t.reportError("INTERNAL ERROR: TrainMoveTo object is not set and cannot be reset");
        t.trainMoveTo = null;
        t.route = null;
    }

    /**
     * Values for removeTrain's monitorResult: only HIT selects outHit, while CONSUMED and SKIPPED
     * both select out.
     */
    static final int CONSUMED = 0;
    static final int HIT = 1;
    static final int SKIPPED = 2;

    /*******************************************************************************************************************
     * Output ports
     ******************************************************************************************************************/
    public OutPortPush  out = new OutPortPush(this);
    /**
     * in feeds arriving trains to inMonitor; out and outHit receive trains from removeTrain.
     */
    public InPort in = new InPort(this);
    public OutPortPush  outHit = new OutPortPush(this);

    /**
     * Names the three ports and returns null for any other port, without asking the superclass.
     */
    public String getNameOf( Port<?,?>  _port) {
        if( _port == out ) {
            return "out";
        } else if( _port == in ) {
            return "in";
        } else if( _port == outHit ) {
            return "outHit";
        }
        return null;
    }

    /*******************************************************************************************************************
     * Public functions
     ******************************************************************************************************************/
    public  TrainMoveTo(Engine e, ActiveObject owner, ActiveObjectCollection<? extends TrainMoveTo>coll) {
        // Only passes the engine, owner and collection up; field initializers create the ports,
        // the monitor and the shapes.
        super(e,owner,coll);
    }

    /**
     * Sets up variables, then initial conditions, then calls onCreate, in that order.
     */
    public  void create() {
        setupPlainVariables_xjal();
        assignInitialConditions_xjal();
        onCreate();
    }

    /**
     * The monitor is started before onStartup registers the three ports.
     */
    public  void start() {
        inMonitor.start();
        onStartup();
    }

    public void onStartup() {
        super.onStartup();
        in.register();
        out.register();
        outHit.register();
    }
    public void setupPlainVariables_xjal() {
    }

    /**
     * Every parameter setter ends here, so each parameter change is passed on to inMonitor.
     */
    public void onChange() {
        inMonitor.onChange();
    }

    /**
     * Undoes start after the superclass: destroys the monitor and unregisters the three ports.
     */
    public void onDestroy() {
        super.onDestroy();
        inMonitor.onDestroy();
        in.unregister();
        out.unregister();
        outHit.unregister();
    }

    /**
     * Number of trains under control; get(i) indexes the same list in entry order.
     */
    public int size() { return trains.size(); }
    /**
     * Builds a multi-line text with the full name, the string forms of the in and out ports, the
     * moving count, and one indented line per controlled train.
     */
    public String toString() {
        String s = getFullName() + ": TrainMoveTo\n";
        s += "Trains entered: " + in + "\n";
        s += "Trains exited: " + out + "\n";
        s += "Trains moving: " + size() + "\n";
        for( Train t : trains )
            s += "  " + t + "\n";
        return s;
    }
    public T get(int i) { return trains.get(i); }
    /**
     * Values for routeType: no route, the explicit list from route, or automatic calculation
     * toward the target.
     */
    public static final int ROUTE_NOT_SPECIFIED = 0;
    public static final int ROUTE_LIST_OF_TRACKS = 1;
    public static final int ROUTE_AUTO = 2;

    /**
     * Values for targetType: no target, an offset from targetOffset, or the crossing point of
     * targetTrack and targetLine.
     */
    public static final int TARGET_NOT_SPECIFIED = 0;
    public static final int TARGET_AT_TRACK_OFFSET = 1;
    public static final int TARGET_AT_TRACK_AND_LINE = 2;

    /**
     * Used for startOptions and also for finishOptions, where YES and CONDITION request the final
     * deceleration.
     */
    public static final int ACCELERATE_NO = 0;
    public static final int ACCELERATE_YES = 1;
    public static final int ACCELERATE_CONDITION = 2;

    /*******************************************************************************************************************
     * Presentation
     ******************************************************************************************************************/
    private static Font inCountFont;
    /**
     * The chained assignment gives inCountFont and sizeFont the same 8-point font. outCountFont
     * and outHitCountFont are declared after it, so static initialization order makes them take
     * that font rather than null.
     */
    private static Font sizeFont = inCountFont = new Font("SansSerif", Font.PLAIN, 8);
    private static Font outCountFont = inCountFont;
    /**
     * Point offsets for the triangles: each A pair gives the points (0,0), (0,8), (5,4), and the B
     * pair gives (0,0), (0,4), (5,4).
     */
    private static Font outHitCountFont = inCountFont;    private static double[] createArrowDxA() { return new double[] {  0,  0, 5};
    }
    private static double[] createArrowDyA() { return new double[] {  0,  8, 4};
    }
    private static double[] createHitDxA() { return new double[] {  0,  0, 5};
    }
    private static double[] createHitDyA() { return new double[] {  0,  8, 4};
    }
    private static double[] createHitDxB() { return new double[] {  0,  0, 5};
    }
    private static double[] createHitDyB() { return new double[] {  0,  4, 4};
    }
    /**
     * Static arrays shared by every instance; getShapePointsDx and getShapePointsDy return them
     * for poly1 and poly2.
     */
    private static final double[]   arrowPointsDx = createArrowDxA();
    private static final double[]   arrowPointsDy = createArrowDyA();
    private static final double[]   hitPointsDx = createHitDxA();
    private static final double[]   hitPointsDy = createHitDyA();
    /**
     * Both icon rectangles set their own fill on each draw from whether trains is empty.
     */
    private ShapeRectangle frontRectangle = new TrainMoveToFrontRectangle(
              this, true, 88, 48, 0, null, UtilitiesColor.gold, 6, 4, 1, 0);
    private ShapeRectangle backRectangle = new TrainMoveToBackRectangle(
              this, true, 56, 48, 0, null, UtilitiesColor.gold, 15, 4, 1, 0);
    /**
     * directionArrow builds fresh arrays from the B pair instead of using the shared static
     * arrays.
     */
    private ShapePolyLine directionArrow = new ShapePolyLine(
              true, 70, 56, UtilitiesColor.maroon, null, 3, createHitDxB(), createHitDyB(), false, 1, 0);
    private ShapeRectangle exitHitMarker = new ShapeRectangle(
              true, 80, 57, 0, null, UtilitiesColor.orangeRed, 5, 6, 1, 0);
    /**
     * Looks shapes up by the same numbers as the shape id constants: 1 and 2 for the rectangles,
     * 21 for directionArrow and 27 for exitHitMarker; any other id yields null.
     */
    public Object getPersistentShape(int id) {
        switch( id ) {
        case 1: return frontRectangle;
        case 2: return backRectangle;
        case 21: return directionArrow;
        case 27: return exitHitMarker;
        default: return null;
        }
    }

    /**
     * Every shape id is rootShapeId plus a fixed number, and allShapesGroupId -1 names the group
     * that holds them all.
     */
    private static final int rootShapeId = 0;
    private static final int allShapesGroupId = -1;

    private static final int frontRectId = rootShapeId + 1;
    private static final int backRectId = rootShapeId + 2;
    private static final int inCountTextId = rootShapeId + 3;
    private static final int clickAreaId = rootShapeId + 4;
    private static final int cannotExitIndicatorId = rootShapeId + 5;
    private static final int line3Id = rootShapeId + 6;
    private static final int poly1Id = rootShapeId + 7;
    private static final int textSizeId = rootShapeId + 8;
    private static final int outCountTextId = rootShapeId + 9;
    private static final int line4Id = rootShapeId + 10;
    private static final int line5Id = rootShapeId + 11;
    private static final int line7Id = rootShapeId + 12;
    private static final int line8Id = rootShapeId + 13;
    private static final int line10Id = rootShapeId + 14;
    private static final int line6Id = rootShapeId + 15;
    private static final int line9Id = rootShapeId + 16;
    private static final int line11Id = rootShapeId + 17;
    private static final int line12Id = rootShapeId + 18;
    private static final int line13Id = rootShapeId + 19;
    private static final int poly2Id = rootShapeId + 20;
    private static final int arrowId = rootShapeId + 21;
    private static final int outHitCountTextId = rootShapeId + 22;
    private static final int cannotExitHitIndicatorId = rootShapeId + 23;
    private static final int line14Id = rootShapeId + 24;
    private static final int line15Id = rootShapeId + 25;
    private static final int line16Id = rootShapeId + 26;
    private static final int hitIndicatorId = rootShapeId + 27;
    /**
     * Members of the all-shapes group, which getShapeGroupContent returns for id -1.
     */
    private static final int[] shapeIds = new int[] { frontRectId, backRectId, inCountTextId, clickAreaId, cannotExitIndicatorId, line3Id, poly1Id, textSizeId, outCountTextId, line4Id, line5Id, line7Id, line8Id, line10Id, line6Id, line9Id, line11Id, line12Id, line13Id, poly2Id, arrowId, outHitCountTextId, cannotExitHitIndicatorId, line14Id, line15Id, line16Id, hitIndicatorId
    };
    @Override
    public int[] getShapeGroupContent(int id) {
        switch( id ) {
        case allShapesGroupId: return shapeIds;
        default: return super.getShapeGroupContent(id);
        }
    }

    /**
     * Ids without a case here, such as the rectangles and arrow, fall through to the superclass.
     */
    @Override
    public String getNameOfShape(int id) {
        switch( id ) {
        case textSizeId: return "textSize";
        case outCountTextId: return "textOutCount";
        case outHitCountTextId: return "textOutHitCount";
        case clickAreaId: return "clickSensitiveArea";
        case inCountTextId: return "textInCount";
        case cannotExitIndicatorId: return "cannotExitIndicator";
        case cannotExitHitIndicatorId: return "cannotExitHitIndicator";
        case line3Id: return "line3";
        case line5Id: return "line5";
        case line4Id: return "line4";
        case poly1Id: return "poly1";
        case line7Id: return "line7";
        case line8Id: return "line8";
        case line10Id: return "line10";
        case line12Id: return "line12";
        case line13Id: return "line13";
        case line14Id: return "line14";
        case line15Id: return "line15";
        case line16Id: return "line16";
        case line11Id: return "line11";
        case line6Id: return "line6";
        case line9Id: return "line9";
        case poly2Id: return "poly2";
        default: return super.getNameOfShape(id);
        }
    }

    /**
     * Every lineN shape returns 2, each text 9, each polyline 3, and the group and root ids 0.
     */
    @Override
    public int getShapeType(int id) {
        switch( id ) {
        case allShapesGroupId: return 0;
        case rootShapeId: return 0;
        case textSizeId: return 9;
        case line4Id: return 2;
        case line5Id: return 2;
        case line7Id: return 2;
        case line8Id: return 2;
        case line10Id: return 2;
        case line12Id: return 2;
        case line13Id: return 2;
        case line14Id: return 2;
        case line15Id: return 2;
        case line16Id: return 2;
        case outCountTextId: return 9;
        case outHitCountTextId: return 9;
        case clickAreaId: return 7;
        case inCountTextId: return 9;
        case cannotExitIndicatorId: return 8;
        case cannotExitHitIndicatorId: return 8;
        case line3Id: return 2;
        case poly1Id: return 3;
        case line11Id: return 2;
        case line6Id: return 2;
        case line9Id: return 2;
        case poly2Id: return 3;
        default: return super.getShapeType(id);
        }
    }

    /**
     * Each cannot-exit indicator is visible only while its output port reports a time violation.
     */
    @Override
    public boolean isShapeVisible(int id) {
        switch( id ) {
        case cannotExitIndicatorId: return out.timeViolation();
        case cannotExitHitIndicatorId: return outHit.timeViolation();
        default: return super.isShapeVisible(id);
        }
    }

    /**
     * Fixed icon coordinates: the out indicator at (100, 50) and the outHit indicator at (90, 60)
     * sit on the out and outHit ports drawn in drawPorts.
     */
    @Override
    public double getShapeX(int id, int index) {
        switch( id ) {
        case line4Id: return  87;
        case line5Id: return  87;
        case line7Id: return  88;
        case line8Id: return  91;
        case line10Id: return  94;
        case outHitCountTextId: return  88;
        case outCountTextId: return  98;
        case cannotExitHitIndicatorId: return  90;
        case cannotExitIndicatorId: return  100;
        case textSizeId: return  76;
        case inCountTextId: return  60;
        case line3Id: return  73;
        case line15Id: return  68;
        case line16Id: return  71;
        case line11Id: return  56;
        case line12Id: return  59;
        case line13Id: return  62;
        case line14Id: return  65;
        case line6Id: return  55;
        case line9Id: return  55;
        case clickAreaId: return  55;
        case poly1Id: return  81;
        case poly2Id: return  74;
        default: return super.getShapeX(id, index);
        }
    }

    @Override
    public double getShapeY(int id, int index) {
        switch( id ) {
        case line4Id: return  48;
        case outHitCountTextId: return  66;
        case line5Id: return  52;
        case line7Id: return  47;
        case line8Id: return  47;
        case line10Id: return  47;
        case textSizeId: return  35;
        case cannotExitHitIndicatorId: return  60;
        case line15Id: return  47;
        case line16Id: return  47;
        case line6Id: return  48;
        case line9Id: return  52;
        case outCountTextId: return  56;
        case line12Id: return  47;
        case line13Id: return  47;
        case line14Id: return  47;
        case cannotExitIndicatorId: return  50;
        case inCountTextId: return  56;
        case line3Id: return  50;
        case clickAreaId: return  40;
        case line11Id: return  47;
        case poly1Id: return  46;
        case poly2Id: return  56;
        default: return super.getShapeY(id, index);
        }
    }

    @Override
    public Color getShapeLineColor(int id, int index) {
        switch( id ) {
        case line4Id: return  UtilitiesColor.maroon;
        case line5Id: return  UtilitiesColor.maroon;
        case line7Id: return  UtilitiesColor.maroon;
        case line8Id: return  UtilitiesColor.maroon;
        case line10Id: return  UtilitiesColor.maroon;
        case cannotExitHitIndicatorId: return  UtilitiesColor.red;
        case cannotExitIndicatorId: return  UtilitiesColor.red;
        case line3Id: return  UtilitiesColor.maroon;
        case clickAreaId: return  null;
        case line12Id: return  UtilitiesColor.maroon;
        case line6Id: return  UtilitiesColor.maroon;
        case line15Id: return  UtilitiesColor.maroon;
        case line16Id: return  UtilitiesColor.maroon;
        case line9Id: return  UtilitiesColor.maroon;
        case line11Id: return  UtilitiesColor.maroon;
        case line13Id: return  UtilitiesColor.maroon;
        case line14Id: return  UtilitiesColor.maroon;
        case poly1Id: return  null;
        case poly2Id: return  null;
        default: return super.getShapeLineColor(id, index);
        }
    }

    @Override
    public Color getShapeFillColor(int id, int index) {
        switch( id ) {
        case inCountTextId: return  UtilitiesColor.royalBlue;
        case textSizeId: return  UtilitiesColor.green;
        case clickAreaId: return  null;
        case cannotExitHitIndicatorId: return  null;
        case outHitCountTextId: return  UtilitiesColor.royalBlue;
        case poly1Id: return  UtilitiesColor.maroon;
        case outCountTextId: return  UtilitiesColor.royalBlue;
        case cannotExitIndicatorId: return  null;
        case poly2Id: return  UtilitiesColor.maroon;
        default: return super.getShapeFillColor(id, index);
        }
    }

    @Override
    public int getShapeLineStyle(int id, int index) {
        switch( id ) {
        case clickAreaId: return  0;
        case line3Id: return  0;
        case line4Id: return  0;
        case line5Id: return  0;
        case line6Id: return  0;
        case line7Id: return  0;
        case line8Id: return  0;
        case line9Id: return  0;
        case line10Id: return  0;
        case line11Id: return  0;
        case line12Id: return  0;
        case line13Id: return  0;
        case line14Id: return  0;
        case line15Id: return  0;
        case line16Id: return  0;
        case cannotExitHitIndicatorId: return  0;
        case cannotExitIndicatorId: return  0;
        case poly1Id: return  0;
        case poly2Id: return  0;
        default: return super.getShapeLineStyle(id, index);
        }
    }

    @Override
    public double getShapeLineWidth(int id, int index) {
        switch( id ) {
        case cannotExitHitIndicatorId: return  3;
        case cannotExitIndicatorId: return  3;
        default: return super.getShapeLineWidth(id, index);
        }
    }

    /**
     * Each line has either dy 0, giving a horizontal stroke, or dx 0 with dy 6, giving a vertical
     * one.
     */
    @Override
    public double getShapeLineDx(int id, int index) {
        switch( id ) {
        case line4Id: return  8;
        case line5Id: return  8;
        case line7Id: return  0;
        case line8Id: return  0;
        case line10Id: return  0;
        case line14Id: return  0;
        case line15Id: return  0;
        case line16Id: return  0;
        case line3Id: return  9;
        case line12Id: return  0;
        case line13Id: return  0;
        case line6Id: return  17;
        case line9Id: return  17;
        case line11Id: return  0;
        default: return super.getShapeLineDx(id, index);
        }
    }

    @Override
    public double getShapeLineDy(int id, int index) {
        switch( id ) {
        case line5Id: return  0;
        case line3Id: return  0;
        case line9Id: return  0;
        case line4Id: return  0;
        case line7Id: return  6;
        case line8Id: return  6;
        case line10Id: return  6;
        case line14Id: return  6;
        case line15Id: return  6;
        case line16Id: return  6;
        case line6Id: return  0;
        case line11Id: return  6;
        case line12Id: return  6;
        case line13Id: return  6;
        default: return super.getShapeLineDy(id, index);
        }
    }

    /**
     * Both indicators are 20 by 20 with radius 10 on each axis, while the click area is 40 by 24
     * with radius 5.
     */
    @Override
    public double getShapeWidth(int id, int index) {
        switch( id ) {
        case cannotExitHitIndicatorId: return  20;
        case cannotExitIndicatorId: return  20;
        case clickAreaId: return  40;
        default: return super.getShapeWidth(id, index);
        }
    }

    @Override
    public double getShapeHeight(int id, int index) {
        switch( id ) {
        case cannotExitHitIndicatorId: return  20;
        case cannotExitIndicatorId: return  20;
        case clickAreaId: return  24;
        default: return super.getShapeHeight(id, index);
        }
    }

    @Override
    public double getShapeRadiusX(int id, int index) {
        switch( id ) {
        case cannotExitHitIndicatorId: return  10;
        case cannotExitIndicatorId: return  10;
        case clickAreaId: return  5;
        default: return super.getShapeRadiusX(id, index);
        }
    }

    @Override
    public double getShapeRadiusY(int id, int index) {
        switch( id ) {
        case cannotExitHitIndicatorId: return  10;
        case cannotExitIndicatorId: return  10;
        case clickAreaId: return  5;
        default: return super.getShapeRadiusY(id, index);
        }
    }

    /**
     * poly1 and poly2 each have 3 points, the length of their point arrays.
     */
    @Override
    public int getShapeNPoints(int id, int index) {
        switch( id ) {
        case poly1Id: return  3;
        case poly2Id: return  3;
        default: return super.getShapeNPoints(id, index);
        }
    }

    @Override
    public double[] getShapePointsDx(int id, int index) {
        switch( id ) {
        case poly1Id: return  arrowPointsDx;
        case poly2Id: return  hitPointsDx;
        default: return super.getShapePointsDx(id, index);
        }
    }

    @Override
    public double[] getShapePointsDy(int id, int index) {
        switch( id ) {
        case poly1Id: return  arrowPointsDy;
        case poly2Id: return  hitPointsDy;
        default: return super.getShapePointsDy(id, index);
        }
    }

    /**
     * Texts show live counters, each passed through format: the trains under control, the out and
     * outHit counts, and the in count.
     */
    @Override
    public Object getShapeText(int id, int index) {
        switch( id ) {
        case textSizeId: return  format(trains.size());
        case outCountTextId: return  format(out.count());
        case outHitCountTextId: return  format(outHit.count());
        case inCountTextId: return  format(in.count());
        default: return super.getShapeText(id, index);
        }
    }

    @Override
    public Font getShapeFont(int id, int index) {
        switch( id ) {
        case textSizeId: return  sizeFont;
        case outCountTextId: return  outCountFont;
        case outHitCountTextId: return  outHitCountFont;
        case inCountTextId: return  inCountFont;
        default: return super.getShapeFont(id, index);
        }
    }

    @Override
    public int getShapeTextAlignment(int id, int index) {
        switch( id ) {
        case textSizeId: return  1;
        case outCountTextId: return  0;
        case outHitCountTextId: return  2;
        case inCountTextId: return  2;
        default: return super.getShapeTextAlignment(id, index);
        }
    }

    /**
     * Clicks on the click area are reported as handled; other ids go to the superclass.
     */
    @Override
    public boolean onShapeClick(int id, int index, double x, double y) {
        switch( id ) {
        case clickAreaId: return  true;
        default: return super.onShapeClick(id, index, x, y);
        }
    }

    private void refreshTrainsFill( ShapeRectangle refresher ) {
        refresher.setFillColor(trains.isEmpty() ? UtilitiesColor.white : UtilitiesColor.gold);
    }

    private void refreshExitFill( ShapeRectangle refresher ) {
        refresher.setFillColor(trains.isEmpty() ? UtilitiesColor.white : UtilitiesColor.gold);
    }

    /*******************************************************************************************************************
     * Ports
     ******************************************************************************************************************/
    private void drawPorts(Panel panel, Graphics2D g) {
        // Ports are drawn at (100, 50) for out, (50, 50) for in and (90, 60) for outHit; inspectAt
        // and onClickModelAt test the same points.
        drawPort(panel, g, 100, 50, 0, -10, null, out);
        drawPort(panel, g, 50, 50, -20, -10, null, in);
        drawPort(panel, g, 90, 60, 0, 10, null, outHit);
    }
    public void drawModelElements( Panel panel, Graphics2D g, boolean forPicture ) {
        drawPorts(panel,g);
    }

    /**
     * Tests out, then in, then outHit, and adds an inspect for the first port whose element
     * contains the point.
     */
    private boolean inspectAt( Panel panel, double x, double y ) {
        if( modelElementContains(x, y, 100, 50) ) {
            panel.addInspect(100, 50, this, "out");
            return true;
        }
        if( modelElementContains(x, y, 50, 50) ) {
            panel.addInspect(50, 50, this, "in");
            return true;
        }
        if( modelElementContains(x, y, 90, 60) ) {
            panel.addInspect(90, 60, this, "outHit");
            return true;
        }
        return false;
    }

    /**
     * Uses the same tests in the same order as inspectAt and returns whether any port matched the
     * click.
     */
    public boolean onClickModelAt( Panel panel, double x, double y, int button, boolean isDoubleClick ) {
        boolean processed = false;
        if( modelElementContains(x, y, 100, 50) ) {
            panel.addInspect(100, 50, this, "out");
            processed = true;
        } else if( modelElementContains(x, y, 50, 50) ) {
            panel.addInspect(50, 50, this, "in");
            processed = true;
        } else if( modelElementContains(x, y, 90, 60) ) {
            panel.addInspect(90, 60, this, "outHit");
            processed = true;
        }
        return processed;
    }

    /*******************************************************************************************************************
     * Custom Persistence
     ******************************************************************************************************************/
    private void writeObject( ObjectOutputStream out ) {
        // Any failure, checked or not, is rethrown unchanged through rethrowUnchecked.
        try {
            out.defaultWriteObject();
            writeCustomData(out);
        } catch( Throwable e ) {
            throw rethrowUnchecked(e);
        }
    }

    private void readObject( ObjectInputStream in ) {
        try {
            in.defaultReadObject();
            // After default deserialization the ports and the monitor are given this object as
            // their owner again.
            out.restoreOwner(this);
            // this.in is needed here because the stream parameter named in hides the port field.
            this.in.restoreOwner(this);
            outHit.restoreOwner(this);
            inMonitor.restoreOwner(this);
            finishReadObject_xjal(in, TrainMoveTo.class);
        } catch( Throwable e ) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * The cast to E is erased at run time, so the original Throwable is thrown as is without a
     * throws clause; the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws E {
        throw (E) thrown;
    }

    private static final long serialVersionUID = 1283064792371L;

}
