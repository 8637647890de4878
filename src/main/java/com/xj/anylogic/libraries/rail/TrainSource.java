package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Port;
import com.xj.anylogic.engine.Schedule;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.libraries.enterprise.Entity;
import com.xj.anylogic.libraries.enterprise.Source;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Creates trains at the specified part of a rail yard.
 * 
 * <p>Use this object as an entry point to inject a train of rail cars into a rail yard model.</p>
 * <p>In order to populate a rail yard with cars, you must specify a track that should contain the
 * generated cars and the location on it where the cars should be placed. Use {@link #onExit(Train)}
 * function to assign a destination to the train.</p>
 * <p>Follow these steps to set up a source of new trains:
 * <ol>
 * <li>Specify the {@link RailYard} that contains the track.</li>
 * <li>Return the PolyLine of the track from {@link #track()}; it must be a track of the rail yard.</li>
 * <li>Add code to {@link #cruiseSpeed(Train)} and, optionally, to {@link #acceleration(Train)} and 
 * {@link #deceleration(Train)} to set train velocity as required.</li>
 * </ol>
 * </p>
 */
@SuppressWarnings("serial")
public class TrainSource<T extends Train, RC extends RailCar> extends com.xj.anylogic.engine.ActiveObject {

/** A highlevel representation of the rail network where the cars should be injected. */
public com.xj.anylogic.libraries.rail.RailYard railYard;

/** Selects between periodic and scheduled train creation. */
public   int arrivalType;

/** A schedule of train arrivals. */
public   Schedule<Integer> arrivalSchedule;

/** Specifies whether only a limited number of trains should be created. */
public  boolean limitArrivals;

/**
 * Maximum number of trains to create.
 * When the specified number of trains is created,
 * the source will no longer generate new trains.
 */
public   int maxArrivals;

/**
 * Defines the orientation of the rail cars on the track.
 * 
 * <p><b>True</b> means that each next car of the train is placed at a smaller offset along the track,<br>
 * <b>false</b> means that each next car is placed at a larger offset.</p>
 */
public  boolean orientation;

/** Embedded source that generates the trains. */
public  Source<T> source;

private static Font textFont = new Font("SansSerif", Font.PLAIN, 8);

private static final int ovalShapeId = 1;
private static final int textCountShapeId = 2;
private static final int polyShapeId = 3;
private static final int clickAreaShapeId = 4;
private static final int cannotExitShapeId = 5;
private static final int line4ShapeId = 6;
private static final int line5ShapeId = 7;
private static final int line7ShapeId = 8;
private static final int line8ShapeId = 9;
private static final int line10ShapeId = 10;
private static final int defaultShapeId = 0;
/**
 * Every shape id from 1 to 10 must be listed here. getShapeGroupContent returns this array as the
 * content of the all-shapes group, so a new shape needs its id added.
 */
private static int[] shapeGroupIds = {ovalShapeId, textCountShapeId, polyShapeId, clickAreaShapeId, cannotExitShapeId,
        line4ShapeId, line5ShapeId, line7ShapeId, line8ShapeId, line10ShapeId};
private static final int allShapesGroupId = -1;

/**
 * Triangle points relative to the anchor: (0,0), (0,10), (6,5). The arrays are returned as is by
 * the shape getters, so any change to them shows in every instance.
 */
private static final double[] pointsDx = {0.0, 0.0, 6.0};
private static final double[] pointsDy = {0.0, 10.0, 5.0};

public Port<Object, Object> out = new Port(this);

private static final long serialVersionUID = 1284045337401L;

public com.xj.anylogic.libraries.rail.RailYard  _railYard_DefaultValue_xjal() { return  null; }

public void set_railYard(com.xj.anylogic.libraries.rail.RailYard param)
{
    // Setting the same value again does nothing, and onChange is not called.
    if( param == railYard )
        return;
    // Unlike the other parameters, railYard and orientation are not pushed. The embedded source
    // reads them from this object each time it builds a train.
    railYard = param;
    
    onChange();
}

/** Selects between periodic and scheduled train creation. */
public int  _arrivalType_DefaultValue_xjal() { return  1; }

public void set_arrivalType(int param)
{
    if( param == arrivalType )
        return;
    arrivalType = param;
    // Pushed to the embedded source before onChange. This needs source to be set, so the setter
    // works only after create().
    pushArrivalType();
    onChange();
}

private void pushArrivalType() {
    source.set_arrivalType( arrivalType );
}

/** Returns the interarrival time between trains, in minutes. */
public  double interarrivalTimeMinutes() { return  10; }

public Schedule<Integer> _arrivalSchedule_DefaultValue_xjal() { return  null; }

public void set_arrivalSchedule(Schedule<Integer> param)
{
    if( param == arrivalSchedule )
        return;
    arrivalSchedule = param;
    pushArrivalSchedule();
    onChange();
}

private void pushArrivalSchedule() {
    source.set_arrivalSchedule( arrivalSchedule );
}

public boolean _limitArrivals_DefaultValue_xjal() { return  false; }

public void set_limitArrivals(boolean param)
{
    if( param == limitArrivals )
        return;
    limitArrivals = param;
    pushLimitArrivals();
    onChange();
}

private void pushLimitArrivals() {
    source.set_limitArrivals( limitArrivals );
}

public int  _maxArrivals_DefaultValue_xjal() { return  Integer.MAX_VALUE; }

public void set_maxArrivals(int param)
{
    if( param == maxArrivals )
        return;
    maxArrivals = param;
    pushMaxArrivals();
    onChange();
}

private void pushMaxArrivals() {
    source.set_maxArrivals( maxArrivals );
}

public  Train newTrain() { return  new Train(); }

/** Returns the number of cars in a train. */
public  int numberOfCars() { return  11; }

/**
 * Creates a new rail car.
 * @param index  The car's index with the new train, starting from 0.
 */
public  RailCar newRailCar(int index) { return  new RailCar(); }

/**
 * Provides animation options (shapes) for the cars of every new train.
 * @return  An array of Shape objects to animate rail cars, or null if no animation is provided.
 */
public  Shape[] carAnimations() { return  null; }

/**
 * Provides explicit definition of each car's length.
 * <p>If no array is provided (the return value is null), the lengths of the cars are not changed.
 * If the array is shorter than the train, the remaining cars take its last value.</p>
 */
public  double[] carLengths() { return  null; }

public  void carSetup(RC car, int index, T train) { }

public  ShapePolyLine track() { return  null; }

/**
 * Returns the starting offset along the track where the new train should be placed.
 */
public  double offset(double trackLength) { return  trackLength - 10.0; }

public boolean _orientation_DefaultValue_xjal() { return  true; }

public void set_orientation(boolean param)
{
    if( param == orientation )
        return;
    orientation = param;
    
    onChange();
}

/**
 * Returns the cruise speed of the new train; it is also the initial velocity of its cars.
 */
public double cruiseSpeed(T train)
{
    return 20;
}

/** Sets acceleration of the train. */
public double acceleration(T train)
{
    return 1;
}

/** Sets deceleration of the train. */
public double deceleration(T train)
{
    return 2;
}

/**
 * Allows to assign a destination for every newly generated train.
 * @param train  An outbound train.
 */
public void onExit(T train) {
}

@Override
public  void setParametersToDefaultValues(){
    // Fields are assigned directly, not through the setters, so nothing reaches the embedded
    // source here. applySourceSettings copies them in during create().
    super.setParametersToDefaultValues();

    railYard = _railYard_DefaultValue_xjal();

    arrivalType = _arrivalType_DefaultValue_xjal();

    arrivalSchedule = _arrivalSchedule_DefaultValue_xjal();

    limitArrivals = _limitArrivals_DefaultValue_xjal();

    maxArrivals = _maxArrivals_DefaultValue_xjal();

    orientation = _orientation_DefaultValue_xjal();

}

public String getNameOf(com.xj.anylogic.engine.ActiveObject param){
    if( param == source  ) return "source";
    return null;
}

public String getNameOf(com.xj.anylogic.engine.ActiveObjectCollection<?> param){
    return null;
}

private Source<T> createSource(){
    return new TrainEntitySource(this, this.getEngine(), this, null  );
}

/**
 * Only arrivalType, arrivalSchedule, limitArrivals and maxArrivals come from this object. Every
 * other setting of the embedded source is reset to its own default.
 */
private void applySourceSettings(final Source<T> embeddedSource )
{
    embeddedSource.arrivalType = arrivalType;
    embeddedSource.rate = embeddedSource._rate_DefaultValue_xjal();
    embeddedSource.rateSchedule = embeddedSource._rateSchedule_DefaultValue_xjal();
    embeddedSource.rateTable = embeddedSource._rateTable_DefaultValue_xjal();
    embeddedSource.arrivalSchedule = arrivalSchedule;
    embeddedSource.arrivalTable = embeddedSource._arrivalTable_DefaultValue_xjal();
    embeddedSource.modifyRate = embeddedSource._modifyRate_DefaultValue_xjal();
    embeddedSource.limitArrivals = limitArrivals;
    embeddedSource.maxArrivals = maxArrivals;
    embeddedSource.uniqueShape = embeddedSource._uniqueShape_DefaultValue_xjal();
    embeddedSource.enableRotation = embeddedSource._enableRotation_DefaultValue_xjal();
    embeddedSource.enableVerticalRotation = embeddedSource._enableVerticalRotation_DefaultValue_xjal();
}

private static void createSourceObject(Source embeddedSource )
{
    embeddedSource.create();
}

/** Returns the interarrival time converted to model time units. */
private double computeInterarrivalTime( ) {
    // The interarrival time is given in minutes and scaled by minute(). Example: with model time
    // in seconds, 10 minutes becomes 600.
    return interarrivalTimeMinutes()*minute();
}

private Entity createTrainEntity(){

    // Checked in this order: rail yard, car count, track line, then whether the yard knows that
    // line. All checks happen before any car is created.
    if ( railYard == null )
        error( "The rail yard is not specified" );
    
    final int numberOfCars = numberOfCars();
    
    if ( numberOfCars <= 0 )
        error( "There must be at least one car in the train" );
    
    final ShapePolyLine line = track();
    
    if ( line == null )
        error( "You must specify the track where the new train should be palced" );
    
    final Track track = railYard.getTrack( line );
    
    if ( track == null )
        error( "There is no such track in the rail yard: " + line.getName() );
    
    // The offset is computed from the full track length. The default puts the first car 10 units
    // before the track end.
    double offset = offset( track.getLength() );
    
    T train = (T) newTrain();
    
    Shape[] carShapes = carAnimations();
    
    double[] carLengths = carLengths();
    
    double velocity = cruiseSpeed( train );
    // Cruise speed is taken once, before any car exists, so cruiseSpeed(train) sees an empty
    // train. The same value is the starting velocity of every car and the train's cruise speed.
    for ( int i = 0; i < numberOfCars; ++i ) {
        RC railCar = (RC) newRailCar( i );
        // An array shorter than the train repeats its last value. Example: {12, 15} with 11 cars
        // gives car 0 length 12 and cars 1 to 10 length 15. A null or empty array leaves lengths
        // as newRailCar made them.
        if ( carLengths != null && carLengths.length > 0 )
            railCar.setLength( i < carLengths.length ? 
                    carLengths[i] :
                        carLengths[carLengths.length - 1] );
        // carSetup runs after the length override and before addCar. A length it sets therefore
        // decides both where this car sits and where the next one starts.
        carSetup( railCar, i, train );

        railYard.addCar( railCar, track, offset, orientation );
        
        // Cars are placed back to back. Example: track length 500 gives a default offset of 490.
        // With 15-unit cars and orientation true, cars go at 490, 475 and 460. With orientation
        // false they go at 490, 505 and 520.
        offset += orientation ? -railCar.getLength() : railCar.getLength();
        
        // The first car is never coupled here. Each later car calls coupleAt(true) only after it
        // has been placed right behind the car before it.
        if ( i > 0 ) railCar.coupleAt( true );

        railCar.setVelocity( velocity );
        // Shapes follow the same rule as lengths: the last shape is reused for the remaining cars,
        // and a null or empty array leaves car shapes unchanged.
        if ( carShapes != null && carShapes.length > 0 )
            railCar.setShape( i < carShapes.length ? 
                    carShapes[i] :
                        carShapes[carShapes.length - 1]);
        train.addLastCar( railCar );
    }
    
    train.setCruiseSpeed( velocity );
    // Acceleration and deceleration are asked for after every car has been appended, so these
    // callbacks can look at the complete train.
    train.setAcceleration( acceleration( train ) );
    train.setDeceleration( deceleration( train ) );

    return  train;
}

private void exitTrain( T  train )
{
    onExit( train );
}


    
	@Override
	public String toString()   {
		String description = getFullName() + ": TrainSource";
		description += "\n";
		description += "Arrival type: ";
		// The numeric arrival types map to the labels below. Any other value adds no label line.
		switch( this.arrivalType )  {
			case 1:
			description += "Interarrival time\n";
			break;
			case 4:
			description += "Manual\n";
			break;
			case 5:
			description += "Rate schedule\n";
			break;
			case 6:
			description += "Arrival schedule\n";
			break;
			default:
		}		
		if(  this.limitArrivals  )   {
			description += "Maximum number of arrivals: " + format(this.maxArrivals) + "\n";
		}
		// The port's own string form is appended here, not count().
		description += "Trains arrived: " + this.out;
		return description;
	}





	/**
	 * Creates an entity, places it into outbound port.
	 */
	public  void inject() { this.source.inject( 1 ); }






	/**
	 * Returns the number of entities that passed the output port of the embedded source.
	 */
	public  int count() { return  this.source.out.count(); }





        
    /**
     * Builds a train the same way as createTrainEntity, but returns it typed as T.
     */
    private T buildTrain(){
    
        if ( railYard == null )
            error( "The rail yard is not specified" );
        
        final int numberOfCars = numberOfCars();
        
        if ( numberOfCars <= 0 )
            error( "There must be at least one car in the train" );
        
        final ShapePolyLine line = track();
        
        if ( line == null )
            error( "You must specify the track where the new train should be palced" );
        
        final Track track = railYard.getTrack( line );
        
        if ( track == null )
            error( "There is no such track in the rail yard: " + line.getName() );
        
        double offset = offset( track.getLength() );
        
        T train = (T) newTrain();
        
        Shape[] carShapes = carAnimations();
        
        double[] carLengths = carLengths();
        
        double velocity = cruiseSpeed( train );
        for ( int i = 0; i < numberOfCars; ++i ) {
            RC railCar = (RC) newRailCar( i );
            if ( carLengths != null && carLengths.length > 0 )
                railCar.setLength( i < carLengths.length ? 
                        carLengths[i] :
                            carLengths[carLengths.length - 1] );
            carSetup( railCar, i, train );
    
            railYard.addCar( railCar, track, offset, orientation );
            
            offset += orientation ? -railCar.getLength() : railCar.getLength();
            
            if ( i > 0 ) railCar.coupleAt( true );
    
            railCar.setVelocity( velocity );
            if ( carShapes != null && carShapes.length > 0 )
                railCar.setShape( i < carShapes.length ? 
                        carShapes[i] :
                            carShapes[carShapes.length - 1]);
            train.addLastCar( railCar );
        }
        
        train.setCruiseSpeed( velocity );
        train.setAcceleration( acceleration( train ) );
        train.setDeceleration( deceleration( train ) );

        return train;
       
    }


    
    

/**
 * Positions of polygon points relative to the anchor point. 
 */
private static double[] defaultPointsDx() { return new double[] {
0,
0,
6
} ; }

/**
 * Positions of polygon points relative to the anchor point. 
 */
private static double[] defaultPointsDy() { return new double[] {
0,
10,
5
} ; }



/**
 * Handler for the click event. 
 * @param shapeId   shape index
 * @param instanceIndex  instance index in case of multi-animation
 * @param xOnShape, yOnShape the coordinates of the clicked point relatively to the top left corner of the shape.
 * @return true if event is handled. If false, the call is forwarded to the anchor object until an object handles the click.
 * @exclude
 */
@Override
public boolean onShapeClick(int  shapeId, int  instanceIndex, double  xOnShape, double  yOnShape )
{
	 // Clicks on the click area are consumed here. All other shapes, including the indicator, are
	 // forwarded to the parent class.
	 switch(shapeId){
	 	case clickAreaShapeId:
	 		return true;
	 	case cannotExitShapeId:
	default:
			return super.onShapeClick(shapeId,instanceIndex,xOnShape,yOnShape);
	}

}

/**
 * If the shape groups were placed into the shape, returns the list of shapes in the group. 
 * @param shapeId   group index
 * @exclude
 */
@Override
public int[] getShapeGroupContent(int  shapeId )
{
	 switch(shapeId){
	 	case allShapesGroupId:
			return shapeGroupIds;
	default:
			return super.getShapeGroupContent(shapeId);
	}

}

/**
 * Returns the name of the shape.
 * @exclude
 */
@Override
public String getNameOfShape(int  shapeId )
{
	 switch(shapeId){
	 	case ovalShapeId: return "oval";
	 	case textCountShapeId: return "textOutCount";
	 	case polyShapeId: return "poly";
	 	case clickAreaShapeId: return "clickSensitiveArea";
	 	case cannotExitShapeId: return "cannotExitIndicator";
	 	case line4ShapeId: return "line4";
	 	case line5ShapeId: return "line5";
	 	case line7ShapeId: return "line7";
	 	case line8ShapeId: return "line8";
	 	case line10ShapeId: return "line10";
default: return super.getNameOfShape(shapeId);
	}

}

/**
 * Returns the type of the shape for the property dialog. 
 * @param shapeId   shape index
 * @return one of the 
 * SHAPE_RECT, SHAPE_OVAL, SHAPE_ARC, SHAPE_POLY, SHAPE_POLY_LINE, SHAPE_POLY_BEZIER, SHAPE_ROUNDED_RECT,
 * SHAPE_ICON, SHAPE_INHERITED, SHAPE_TEXT, SHAPE_GROUP 
 * @exclude
 */
@Override
public int getShapeType(int  shapeId )
{
	 switch(shapeId){
	 	case allShapesGroupId: return 0;
	 	case defaultShapeId: return 0;
	 	case ovalShapeId: return 8;
	 	case textCountShapeId: return 9;
	 	case polyShapeId: return 3;
	 	case clickAreaShapeId: return 7;
	 	case cannotExitShapeId: return 8;
	 	case line4ShapeId: return 2;
	 	case line5ShapeId: return 2;
	 	case line7ShapeId: return 2;
	 	case line8ShapeId: return 2;
	 	case line10ShapeId: return 2;
default: return super.getShapeType(shapeId);
	}

}

/**
 * Whether the shape is visible or not.
 * @exclude
 */
@Override
public boolean isShapeVisible(int  shapeId )
{
	 switch(shapeId){
	 	// The indicator is shown only while the embedded source's output reports a time violation.
	 	case cannotExitShapeId: return source.out.timeViolation();
default: return super.isShapeVisible(shapeId);
	}

}

/**
 * Returns X location of the shape as a continuous value. 
 * @exclude
 */
@Override
public double getShapeX(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case ovalShapeId: return 75;
	 	case textCountShapeId: return 63;
	 	case polyShapeId: return 73;
	 	case clickAreaShapeId: return 65;
	 	case cannotExitShapeId: return 100;
	 	case line4ShapeId: return 8 + 78;
	 	case line5ShapeId: return 8 + 78;
	 	case line7ShapeId: return 9 + 78;
	 	case line8ShapeId: return 12 + 78;
	 	case line10ShapeId: return 15 + 78;
default: return super.getShapeX(shapeId, agentIndex);
	}

}

/**
 * Returns Y location of the shape as a continuous value. 
 * @exclude
 */
@Override
public double getShapeY(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case ovalShapeId: return 50;
	 	case textCountShapeId: return 46;
	 	case polyShapeId: return 45;
	 	case clickAreaShapeId: return 40;
	 	case cannotExitShapeId: return 50;
	 	case line4ShapeId: return 0 + 48;
	 	case line5ShapeId: return 4 + 48;
	 	case line7ShapeId: return -1 + 48;
	 	case line8ShapeId: return -1 + 48;
	 	case line10ShapeId: return -1 + 48;
default: return super.getShapeY(shapeId, agentIndex);
	}

}

/**
 * Line color of the specified shape.
 * @exclude
 */
@Override
public Color getShapeLineColor(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case ovalShapeId: return UtilitiesColor.maroon;
	 	case polyShapeId: return null;
	 	case clickAreaShapeId: return null;
	 	case cannotExitShapeId: return UtilitiesColor.red;
	 	case line4ShapeId: return UtilitiesColor.maroon;
	 	case line5ShapeId: return UtilitiesColor.maroon;
	 	case line7ShapeId: return UtilitiesColor.maroon;
	 	case line8ShapeId: return UtilitiesColor.maroon;
	 	case line10ShapeId: return UtilitiesColor.maroon;
default: return super.getShapeLineColor(shapeId, agentIndex);
	}

}

/**
 * Fill color of the specified shape
 * @exclude
 */
@Override
public Color getShapeFillColor(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	// The oval is gold while the embedded source's arrival is active, and white otherwise.
	 	case ovalShapeId: if ( source.arrival.isActive() ) return UtilitiesColor.gold; else return UtilitiesColor.white;
	 	case textCountShapeId: return UtilitiesColor.royalBlue;
	 	case polyShapeId: return UtilitiesColor.maroon;
	 	case clickAreaShapeId: return null;
	 	case cannotExitShapeId: return null;
default: return super.getShapeFillColor(shapeId, agentIndex);
	}

}

/**
 * Line style of the specified shape
 * @exclude
 */
@Override
public int getShapeLineStyle(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case ovalShapeId: return 0;
	 	case polyShapeId: return 0;
	 	case clickAreaShapeId: return 0;
	 	case cannotExitShapeId: return 0;
	 	case line4ShapeId: return 0;
	 	case line5ShapeId: return 0;
	 	case line7ShapeId: return 0;
	 	case line8ShapeId: return 0;
	 	case line10ShapeId: return 0;
default: return super.getShapeLineStyle(shapeId, agentIndex);
	}

}

/**
 * Returns line width of the specified shape
 * @exclude
 */
@Override
public double getShapeLineWidth(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case cannotExitShapeId: return 3;
default: return super.getShapeLineWidth(shapeId, agentIndex);
	}

}

/**
 * Displacement of the shape from anchor point in the X direction as a continuous value.
 * @exclude
 */
@Override
public double getShapeLineDx(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case line4ShapeId: return 8;
	 	case line5ShapeId: return 8;
	 	case line7ShapeId: return 0;
	 	case line8ShapeId: return 0;
	 	case line10ShapeId: return 0;
default: return super.getShapeLineDx(shapeId, agentIndex);
	}

}

/**
 * Displacement of the shape from anchor point in the Y direction as a continuous value.
 * @exclude
 */
@Override
public double getShapeLineDy(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case line4ShapeId: return 0;
	 	case line5ShapeId: return 0;
	 	case line7ShapeId: return 6;
	 	case line8ShapeId: return 6;
	 	case line10ShapeId: return 6;
default: return super.getShapeLineDy(shapeId, agentIndex);
	}

}

/**
 * Returns width of the shape as a continuous value. 
 * @exclude
 */
@Override
public double getShapeWidth(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case ovalShapeId: return 20;
	 	case clickAreaShapeId: return 30;
	 	case cannotExitShapeId: return 20;
default: return super.getShapeWidth(shapeId, agentIndex);
	}

}

/**
 * Returns height of the shape as a continuous value. 
 * @exclude
 */
@Override
public double getShapeHeight(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case ovalShapeId: return 20;
	 	case clickAreaShapeId: return 20;
	 	case cannotExitShapeId: return 20;
default: return super.getShapeHeight(shapeId, agentIndex);
	}

}

/**
 * Returns X-radius of segments of the corners of the rectangle. 
 * @exclude
 */
@Override
public double getShapeRadiusX(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case ovalShapeId: return 10;
	 	case clickAreaShapeId: return 5;
	 	case cannotExitShapeId: return 10;
default: return super.getShapeRadiusX(shapeId, agentIndex);
	}

}

/**
 * Returns Y-radius of the corners of the rectangle. 
 * @exclude
 */
@Override
public double getShapeRadiusY(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case ovalShapeId: return 10;
	 	case clickAreaShapeId: return 5;
	 	case cannotExitShapeId: return 10;
default: return super.getShapeRadiusY(shapeId, agentIndex);
	}

}

/**
 * Number of points of the polygon. 
 * @exclude
 */
@Override
public int getShapeNPoints(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case polyShapeId: return 3;
default: return super.getShapeNPoints(shapeId, agentIndex);
	}

}

/**
 * Points of the polygon. 
 * @exclude
 */
@Override
public double[] getShapePointsDx(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case polyShapeId: return pointsDx;
default: return super.getShapePointsDx(shapeId, agentIndex);
	}

}

/**
 * Points of the polygon. 
 * @exclude
 */
@Override
public double[] getShapePointsDy(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case polyShapeId: return pointsDy;
default: return super.getShapePointsDy(shapeId, agentIndex);
	}

}

/**
 * If the shape type is text, returns dynamic text for the shape
 * @exclude
 */
@Override
public Object getShapeText(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	// Shows the number of trains that passed the embedded source's output.
	 	case textCountShapeId: return format(source.out.count());
default: return super.getShapeText(shapeId, agentIndex);
	}

}

/**
 * Text font of the specified shape
 * @exclude
 */
@Override
public Font getShapeFont(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case textCountShapeId: return textFont;
default: return super.getShapeFont(shapeId, agentIndex);
	}

}

/**
 * If the shape type is text, returns alignment of the text in the shape
 * @exclude
 */
@Override
public int getShapeTextAlignment(int  shapeId, int  agentIndex )
{
	 switch(shapeId){
	 	case textCountShapeId: return 2;
default: return super.getShapeTextAlignment(shapeId, agentIndex);
	}

}

private void drawPorts( Panel _panel_, Graphics2D _g_  )
{
    drawPort( _panel_,_g_, 100, 50, -10, -20, null, out  );



    }

private void drawParameters( Panel _panel_, Graphics2D _g_, boolean _hideParameters_  )
{


    // Draw parameter: arrivalSchedule
	if( !_hideParameters_ )
		drawParameter( _panel_,_g_, 350, 200, 10, 0, "arrivalSchedule", arrivalSchedule, 0 );
    }

/**
 * The positions drawn here must match the hit tests: the port at (100, 50) and the arrivalSchedule
 * parameter at (350, 200).
 */
public void drawModelElements( Panel _panel_, Graphics2D _g_, boolean _hideParameters_  )
{
    drawPort( _panel_,_g_, 100, 50, -10, -20, null, out  );



    // Draw parameter: arrivalSchedule
	if( !_hideParameters_ )
		drawParameter( _panel_,_g_, 350, 200, 10, 0, "arrivalSchedule", arrivalSchedule, 0 );
    }

private boolean hitTestArrivalSchedule(Panel _panel_, double _x_, double _y_, boolean _hideParameters_ ){
	if(  !_hideParameters_   &&   modelElementContains( _x_, _y_, 350, 200  )   )   {
		_panel_.addInspect( ( 350 ), ( 200 ), this, "arrivalSchedule" );
		return true;
	}
	return false;
}

private boolean hitTestOut(Panel _panel_, double _x_, double _y_ ){
	if(  modelElementContains( _x_, _y_, 100, 50  )   )   {
		_panel_.addInspect( ( 100 ), ( 50 ), this, "out" );
		return true;
	}
	return false;
}

/**
 * The parameter is tested before the port, and the first hit wins. When parameters are hidden,
 * only the port can be hit.
 */
public boolean onClickModelAt( Panel _panel_, double _x_, double _y_, int mod, boolean _hideParameters_  )
{
    // Model Parameters, Ports, and collections have rectangular model hit presentation 
    boolean handled =  !_hideParameters_  
        && modelElementContains( _x_, _y_, 350, 200  );
    if ( handled ) {
        _panel_.addInspect( ( 350 ), ( 200 ), this, "arrivalSchedule" );
        }
    if( handled  ) return true;

    handled =  modelElementContains( _x_, _y_, 100, 50  );
    if ( handled ) {
        _panel_.addInspect( ( 100 ), ( 50 ), this, "out" );
        }
    if( handled  ) return true;

    return false;
    }
public String getNameOf(Port<?, ?> param){
    if( param == out  ) return "out";
    return null;
}



	/**
	 * See detailed description at the top of the class.
	 */
    public TrainSource( Engine engine, ActiveObject _parent_ , ActiveObjectCollection<? extends TrainSource> col ){
        super( engine, _parent_, col );
    }

    /**
     * Order matters. The settings must be on the embedded source before source.create(). The port
     * is mapped only after the source exists. onCreate runs last, when everything is wired.
     */
    public void create(){
        source = createSource();
        
        setupPlainVariables_xjal(  );
    
        // Set up parameters
        applySourceSettings( source );
        source.create();
    
        // Trains leaving the embedded source's output leave through this object's out port.
        out.map( source.out  );
    
        assignInitialConditions_xjal(  );


        
        onCreate(  );
    }





    /**
     * The embedded source starts before onStartup runs.
     */
    public void start(){

        source.start();

        onStartup(  );

    }

    public void setupPlainVariables_xjal() {
    }

    /**
     * Only the embedded source is reported as an embedded object.
     */
    public java.util.List<Object> getEmbeddedObjects(){
        java.util.LinkedList<Object> embeddedObjects =  new java.util.LinkedList<Object>();
        embeddedObjects.add(source);
        return embeddedObjects;
    }




    @Override
    public void onDestroy(){
        // The embedded source is destroyed after this object's own destruction.
        super.onDestroy();
        source.onDestroy();
    }



    private void writeObject(ObjectOutputStream out) throws java.io.IOException  
    {
        out.defaultWriteObject();
        writeCustomData(out);       
    }

    private void readObject(ObjectInputStream in) throws java.io.IOException, ClassNotFoundException  
    {
        in.defaultReadObject();
        // The embedded source and the port are restored from the stream by defaultReadObject.
        // Their owner link is then pointed back at this object.
        source.restoreOwner(this);
        out.restoreOwner(this);
        
        finishReadObject_xjal(in, TrainSource.class);       
    }




}
