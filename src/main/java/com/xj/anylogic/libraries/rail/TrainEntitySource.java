/*
 * Builds trains for its owning TrainSource by overriding the Source's interarrival time and
 * new-entity methods, delegating every setting to the owner's overridable methods. newEntity
 * checks the yard, car count and track, then places cars one after another along the track before
 * setting the train's speed limits; exits go to the owner's onExit.
 */
package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.libraries.enterprise.Entity;
import com.xj.anylogic.libraries.enterprise.Source;

/**
 * Embedded source that creates trains on behalf of its owning {@link TrainSource}.
 */
@SuppressWarnings("serial")
final class TrainEntitySource extends com.xj.anylogic.libraries.enterprise.Source {

private static final long serialVersionUID = 1285366756678L;

private  TrainSource owner;

TrainEntitySource(
        TrainSource owner,
Engine engine, com.xj.anylogic.engine.ActiveObject _parent_, com.xj.anylogic.engine.ActiveObjectCollection<?> _collection_ )
{
    super( engine, _parent_, null  );
    this.owner = owner;
}

public final  double interarrivalTime() {
  // Converts the owner's minutes to model time, e.g. the default 10 minutes times minute().
  return  owner.interarrivalTimeMinutes()*owner.minute();
}

public final  Entity newEntity() {

  if ( owner.railYard == null )
      owner.error( "The rail yard is not specified" );
  
  final int numberOfCars = owner.numberOfCars();
  
  if ( numberOfCars <= 0 )
      owner.error( "There must be at least one car in the train" );
  
  final ShapePolyLine line = owner.track();
  
  if ( line == null )
      owner.error( "You must specify the track where the new train should be palced" );
  
  final Track track = owner.railYard.getTrack( line );
  
  if ( track == null )
      owner.error( "There is no such track in the rail yard: " + line.getName() );
  
  // With the default offset, a track of length 500 puts the first car at 490.
  double offset = owner.offset( track.getLength() );
  
  Train train = owner.newTrain();
  
  Shape[] carShapes = owner.carAnimations();
  
  double[] carLengths = owner.carLengths();
  
  double velocity = owner.cruiseSpeed( train );
  for ( int i = 0; i < numberOfCars; ++i ) {
      RailCar railCar = owner.newRailCar( i );
      // A lengths array shorter than the train reuses its last value: {15, 20} for 11 cars gives
      // car 0 length 15 and cars 1 to 10 length 20.
      if ( carLengths != null && carLengths.length > 0 )
          railCar.setLength( i < carLengths.length ? 
                  carLengths[i] :
                      carLengths[carLengths.length - 1] );
      owner.carSetup( railCar, i, train );

      owner.railYard.addCar( railCar, track, offset, owner.orientation );
      
      // The next car starts one car length further on; with orientation true and 20-length cars,
      // offsets go 490, 470, 450.
      offset += owner.orientation ? -railCar.getLength() : railCar.getLength();
      
      // Only cars after the first call coupleAt(true); the lead car has no car placed before it.
      if ( i > 0 ) railCar.coupleAt( true );

      railCar.setVelocity( velocity );
      if ( carShapes != null && carShapes.length > 0 )
          railCar.setShape( i < carShapes.length ? 
                  carShapes[i] :
                      carShapes[carShapes.length - 1]);
      train.addLastCar( railCar );
  }
  
  train.setCruiseSpeed( velocity );
  train.setAcceleration( owner.acceleration( train ) );
  train.setDeceleration( owner.deceleration( train ) );

  return  train;
}

private void exitTrain( Train  train )
{
    owner.onExit(train);
}

public final  void onExit( Entity entity ) {
    // The cast holds for entities built by newEntity, which always returns a Train.
    Train train = (Train) entity;

    owner.onExit(train);
}

}
