/*
 * Joins two stationary trains that arrive on separate inputs into one train and pushes the
 * combined train out. A condition monitor on each input fires when that port has a train ready.
 * Its action appends the train to that side's waiting list and calls tryCouple, which scans the
 * other side's list, oldest first, for a train with an end car that couples to the newcomer.
 * coupleTrains moves every car of the side-2 train into the side-1 train, and only the side-1
 * train is sent through out. The remaining methods describe the block's icon through integer shape
 * ids, and the serialization hooks rebind ports and monitors to the restored instance.
 */
package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventCondition;
import com.xj.anylogic.engine.Port;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.libraries.enterprise.InPort;
import com.xj.anylogic.libraries.enterprise.OutPortPush;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Generic over the Train subtype, so the waiting lists, accessors and enter/exit hooks all use the
 * caller's own train class.
 */
public class TrainCouple<T extends Train> extends ActiveObject {
  /* List of trains to be joined */
  LinkedList<T> waiting1 = new LinkedList<T>();
  /**
   * Each list holds trains from its input that have not been coupled yet, in arrival order.
   * tryCouple treats the last element as the train that just arrived.
   */
  LinkedList<T> waiting2 = new LinkedList<T>();

  /* Auxiliary event monitors */
  public EventCondition in1Monitor = new EventCondition(this);
  /**
   * A monitor is true while its port has a train ready (see testConditionOf). executeActionOf
   * restarts it after each firing so the next arrival is caught.
   */
  public EventCondition in2Monitor = new EventCondition(this);

  /* Fonts */
  private static Font counterFont = new Font("SansSerif", Font.PLAIN, 8);
  /**
   * All counter texts share the same 8-point sans-serif font object.
   */
  private static Font inCount2Font = counterFont;
  private static Font inCount1Font = counterFont;
  private static Font sizeFont2 = counterFont;
  private static Font sizeFont3 = counterFont;

  /* Shapes */
  private static int rectangle1Id = 1;
  /**
   * These ids are the keys that every getShape* switch below matches as literal numbers. Id 0 is
   * the root and -1 is the group of all shapes.
   */
  private static int textOutCountId = 2;
  private static int textInCount2Id = 3;
  private static int line2Id = 4;
  private static int line3Id = 5;
  private static int line4Id = 6;
  private static int textInCount1Id = 7;
  private static int clickSensitiveAreaId = 8;
  private static int cannotExitIndicatorId = 9;
  private static int line5Id = 10;
  private static int line7Id = 11;
  private static int line8Id = 12;
  private static int line10Id = 13;
  private static int oval2Id = 14;
  private static int oval1Id = 15;
  private static int polyline1Id = 16;
  private static int line9Id = 17;
  private static int rectangle2Id = 18;
  private static int polyline2Id = 19;
  private static int line12Id = 20;
  private static int textSize2Id = 21;
  private static int textSize3Id = 22;
  private static int rootShapeId = 0;
  /**
   * Returned by getShapeGroupContent for group id -1. It lists every shape id except the root.
   */
  private static int[] shapeIds = new int[]{rectangle1Id, textOutCountId, 
        textInCount2Id, line2Id, line3Id, line4Id, textInCount1Id, clickSensitiveAreaId, 
        cannotExitIndicatorId, line5Id, line7Id, line8Id, line10Id, oval2Id, 
        oval1Id, polyline1Id, line9Id, rectangle2Id, polyline2Id, line12Id, 
        textSize2Id, textSize3Id};
  private static int allShapesGroupId = -1;
  /**
   * Indicator beside the in2 port (y 66, near the port at y 70). Its fill is recomputed on every
   * draw from waiting2.
   */
  private ShapeRectangle entryRectangle1 = new ShapeRectangle(true, 61.0, 66.0, 0, null, UtilitiesColor.gold, 5.0, 8.0, 1.0, 0) {
    private static final long serialVersionUID = 1282733420619L;
    
    @Override
    public final void draw(Panel panel, Graphics2D g, AffineTransform af, boolean highlightOnly) {
      // The fill is set before super.draw, so each frame shows the current state of waiting2
      // rather than the previous one.
      updateFill2(this);
      super.draw(panel, g, af, highlightOnly);
    }
    
  };
  
  /**
   * An 8-by-8 square outline placed 3 units left of the indicator rectangle.
   */
  private ShapePolyLine entryPolyline1 = new ShapePolyLine(true, 58.0, 66.0, UtilitiesColor.maroon, null, 4, 
        new double[]{0.0, 8.0, 8.0, 0.0}, new double[]{0.0, 0.0, 8.0, 8.0}, false, 1.0, 0);
  /**
   * Indicator beside the in1 port (y 46, near the port at y 50). Its fill follows waiting1.
   */
  private ShapeRectangle entryRectangle2 = new ShapeRectangle(true, 61.0, 46.0, 0, null, UtilitiesColor.gold, 5.0, 8.0, 1.0, 0) {
    private static final long serialVersionUID = 1282733440283L;
    
    @Override
    public final void draw(Panel panel, Graphics2D g, AffineTransform af, boolean highlightOnly) {
      updateFill1(this);
      super.draw(panel, g, af, highlightOnly);
    }
    
  };
  
  private ShapePolyLine entryPolyline2 = new ShapePolyLine(true, 58.0, 46.0, UtilitiesColor.maroon, null, 4, 
        new double[]{0.0, 8.0, 8.0, 0.0}, new double[]{0.0, 0.0, 8.0, 8.0}, false, 1.0, 0);

  /* Ports */
  public InPort in2 = new InPort(this);
  /**
   * in1 and in2 accept trains and out forwards the coupled train. All three are registered in
   * onStartup and unregistered in onDestroy.
   */
  public OutPortPush out = new OutPortPush(this);
  public InPort in1 = new InPort(this);

  public static final int NEW = 0;
  public static final int ENTITY1 = 1;
  public static final int ENTITY2 = 2;

  private static final long serialVersionUID = 1283095536380L;

  public TrainCouple(Engine engine, ActiveObject owner, ActiveObjectCollection<? extends TrainCouple> collection) {
    super(engine, owner, collection);
  }

  /**
   * Create function used by AnyLogic, unless the class constructor is redefined manually.
   */
  
  public void create() {
    // Plain variables and initial conditions are set before the onCreate hook runs, so the hook
    // sees an initialised object.
    setupPlainVariables_xjal();
    assignInitialConditions_xjal();
    this.onCreate();
  }

  /**
   * Starts this ActiveObject programmatically immediately upon its creation.
   */
  
  public void start() {
    // Both monitors start before onStartup registers the ports, so neither input can receive a
    // train that is not being watched.
    in1Monitor.start();
    in2Monitor.start();
    this.onStartup();
  }

  /**
   * Event handler: startup.
   */
  
  public void onStartup() {
    super.onStartup();

    /* Ports */
    in1.register();
    in2.register();
    out.register();
  }

  /**
   * Sets up plain (not customized) variables
   */
  
  public void setupPlainVariables_xjal() {
  }

  /**
   * Event handler: change all conditions and elements which depend on changeable objects.
   */
  
  public void onChange() {
    // Re-evaluates both monitors so a change in port state can trigger their actions.
    in1Monitor.onChange();
    in2Monitor.onChange();
  }

  /**
   * Sets default values to all parameters.
   */
  
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
  }

  /**
   * Returns name of the condition.
   */
  
  public String getNameOf(EventCondition condition) {
    // Matches by identity, so only these two monitor instances get names here.
    if(condition == in1Monitor) return "in1Monitor";
    if(condition == in2Monitor) return "in2Monitor";
    return super.getNameOf(condition);
  }

  /**
   * Returns true if condition is true.
   */
  
  public boolean testConditionOf(EventCondition condition) {
    // Each condition only asks whether its own port holds a train. The taking and checking happen
    // in executeActionOf.
    if(condition == in1Monitor) return in1.isEntityReady();
    if(condition == in2Monitor) return in2.isEntityReady();
    return super.testConditionOf(condition);
  }

  /**
   * Executes the action associated with condition.
   */
  
  public void executeActionOf(EventCondition condition) {
    if(condition == in1Monitor) {
      T t;
      // If the port yields no train, nothing is queued, but the monitor is still restarted below.
      if((t = (T) in1.getEntity()) != null) {
        // An empty train has no end cars for coupleTrains to test, so it is reported here through
        // error.
        if(t.isEmpty())
          error("The train at in1 is empty! Probably it has exited the yard but was not disposed");
        // The moving train is highlighted first, so it stands out on screen when the error is
        // raised.
        if(t.isMoving()) {
          t.highlight(true);
          error("A moving train cannot be coupled");
        }
        // The hook runs before the train joins waiting1, so a handler sees the list without it.
        onEnter1(t);
        waiting1.addLast(t);
        // Side 1 tells tryCouple to take the newcomer from the end of waiting1.
        tryCouple(1);
      }
      // Restarting re-arms the monitor for the next train on in1, whether or not a train was
      // taken.
      in1Monitor.restart();
      return;
    }
    if(condition == in2Monitor) {
      T t;
      if((t = (T) in2.getEntity()) != null) {
        if(t.isEmpty())
          error("The train at in2 is empty! Probably it has exited the yard but was not disposed");
        if(t.isMoving()) {
          t.highlight(true);
          error("A moving train cannot be coupled");
        }
        // Mirrors the in1 path for in2: hook, queue on waiting2, then try to couple from side 2.
        onEnter2(t);
        waiting2.addLast(t);
        tryCouple(2);
      }
      in2Monitor.restart();
      return;
    }
    // Conditions other than the two monitors belong to the superclass.
    super.executeActionOf(condition);
  }

  /* On destroy */
  @Override
  public void onDestroy() {
    super.onDestroy();

    /* Auxiliary monitors */
    in1Monitor.onDestroy();
    in2Monitor.onDestroy();

    /* Ports */
    in1.unregister();
    in2.unregister();
    out.unregister();
  }

  /* Looks for a waiting train on the other side that can be coupled with the one just arrived */
  private void tryCouple(int side) {
    // tryCouple stops at the first match in the other list. A train with no partner stays queued
    // until a later arrival on the opposite side matches it. For example, if waiting2 holds A then
    // B and X arrives on side 1, A is tried first; if only B fits, B's cars go into X, X exits and
    // A keeps waiting.
    T t1, t2;
    Iterator<T> i;
    if(side == 1) {
      t1 = waiting1.getLast();
      for(i = waiting2.iterator(); i.hasNext(); ) {
        t2 = i.next();
        if(coupleTrains(t1, t2)) {
          // Both trains leave their lists. Only t1, which now carries all the cars, goes through
          // onExit and out. Returning at once also means the iterator is never advanced over the
          // list that was just modified.
          waiting1.remove(t1);
          waiting2.remove(t2);
          onExit(t1);
          out.take(t1);
          return;
        }
      }
    }
    else {
      // When side 2 triggers the search, the matching older side-1 train receives the newcomer's
      // cars and is the one that exits.
      t2 = waiting2.getLast();
      for(i = waiting1.iterator(); i.hasNext(); ) {
        t1 = i.next();
        if(coupleTrains(t1, t2)) {
          waiting1.remove(t1);
          waiting2.remove(t2);
          onExit(t1);
          out.take(t1);
          return;
        }
      }
    }
  }

  /* toString */
  public String toString() {
    // Shows the port objects' own string forms, the sizes of the two queues and every waiting
    // train.
    String result = getFullName() + ": TrainCouple\n";
    result += "Trains entered at (1): " + in1 + "\n";
    result += "Trains entered at (2): " + in2 + "\n";
    result += "Trains exited: " + out + "\n";
    result += "Trains waiting at (1): " + waiting1.size() + "\n";
    for(Iterator<T> i = waiting1.iterator(); i.hasNext(); )
      result += "  " + i.next() + "\n";
    result += "Trains waiting at (2): " + waiting2.size() + "\n";
    for(Iterator<T> i = waiting2.iterator(); i.hasNext(); )
      result += "  " + i.next() + "\n";
    return result;
  }

  private void writeObject(ObjectOutputStream out) {
    try {
      // The default field data is written first, then the custom data. Any failure is passed on
      // unchecked through rethrow.
      out.defaultWriteObject();
      writeCustomData(out);
    }
    catch(Throwable ex) {
    throw rethrow(ex);
  }
  }
  
  private void readObject(ObjectInputStream in) {
    try {
      in.defaultReadObject();
      // Owners can only be restored after defaultReadObject has filled in the port and monitor
      // fields, and finishReadObject_xjal runs last.
      in2.restoreOwner(this);
      out.restoreOwner(this);
      in1.restoreOwner(this);
      in1Monitor.restoreOwner(this);
      in2Monitor.restoreOwner(this);
      finishReadObject_xjal(in, TrainCouple.class);
    }
    catch(Throwable ex) {
    throw rethrow(ex);
  }
  }
  
  /* Rethrows any throwable without declaring it */
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
    // The cast to E is erased, so a checked Throwable passes through without being declared. The
    // RuntimeException return type only lets callers write "throw rethrow(ex)".
    throw (E) thrown;
  }
  
  /**
   * Tries the four end pairings in a fixed order: t1 front to t2 front, t1 front to t2 back, t1
   * back to t2 front, t1 back to t2 back. The first coupleIfNear that returns true decides how
   * t2's cars move into t1, and t2 is emptied. Returns false when no pairing couples.
   */
  private boolean coupleTrains(T t1, T t2) {
    RailCar r1_first = t1.getFirst();    /* Train 1 first car */
    RailCar r1_last = t1.getLast();      /* Train 1 last car */
    RailCar r2_first = t2.getFirst();    /* Train 2 first car */
    RailCar r2_last = t2.getLast();      /* Train 2 last car */
    
    boolean makeFirstCar;
    
    // Example: t1 = [F,G] and t2 = [A,B,C], with A joined to F. Taking t2's cars from its first
    // car and prepending each gives [A,F,G], then [B,A,F,G], then [C,B,A,F,G]. A ends up next to F
    // and t2's order is reversed.
    if(r1_first.coupleIfNear(r2_first)) {
      makeFirstCar = true;
      // With a single car, the first and last cars are the same, so which list end counts as the
      // joined side depends on that car's orientation and coupler. isCoupledInFrontOfOnlyCar
      // decides this.
      if(r1_first == r1_last)
        makeFirstCar = isCoupledInFrontOfOnlyCar(t1);
      while(!t2.isEmpty()) {
        RailCar c = t2.removeFirstCar();
        if(makeFirstCar)
          t1.addFirstCar(c);
        else
          t1.addLastCar(c);
      }
      return true;
    }
    else if(r1_first.coupleIfNear(r2_last)) {
      // Example: t1 = [F,G], t2 = [A,B,C], with C joined to F. Taking from t2's last car and
      // prepending gives [C,F,G], then [B,C,F,G], then [A,B,C,F,G], so t2 keeps its order.
      makeFirstCar = true;
      if(r1_first == r1_last)
        makeFirstCar = isCoupledInFrontOfOnlyCar(t1);
      while(!t2.isEmpty()) {
        RailCar c = t2.removeLastCar();
        if(makeFirstCar)
          t1.addFirstCar(c);
        else
          t1.addLastCar(c);
      }
      return true;
    }
    else if(r1_last.coupleIfNear(r2_first)) {
      // Example: A joined to G. Appending from t2's first car gives [F,G,A,B,C].
      while(!t2.isEmpty()) {
        RailCar c = t2.removeFirstCar();
        t1.addLastCar(c);
      }
      return true;
    }
    else if(r1_last.coupleIfNear(r2_last)) {
      // Example: C joined to G. Appending from t2's last car gives [F,G,C,B,A], so the joined car
      // stays next to G.
      while(!t2.isEmpty()) {
        RailCar c = t2.removeLastCar();
        t1.addLastCar(c);
      }
      return true;
    }
    
    return false;
  }
  
  public T get1(int n) {
    // Index 0 is the oldest waiting train. An index outside 0..size1()-1 makes LinkedList.get
    // throw IndexOutOfBoundsException.
    return waiting1.get(n);
  }
  
  public T get2(int n) {
    return waiting2.get(n);
  }
  
  public int size1() {
    return waiting1.size();
  }
  
  public int size2() {
    return waiting2.size();
  }
  
  /**
   * Decides whether a newly coupled car sits at the train's front. isForward means the car faces
   * the same way as the train. Forward with something on the car's front coupler gives true.
   * Reversed with the car's front coupler free gives true, because the new coupling must then be
   * on its rear, which faces the train's front. The other two combinations give false, and cars
   * are then appended.
   */
  private boolean isCoupledInFrontOfOnlyCar(Train t) {
    if(t.size() > 1)
      error("INTERNAL ERROR: coupledInFrontOfOnlyCar() called for a train with more than 1 car");
    RailCar r = t.getFirst();
    boolean isForward = t.getOrientation(true) == r.getOrientation(true);
    boolean hasCoupledFront = r.getCoupledCar(true) != null;
    if((isForward && hasCoupledFront) || (!isForward && !hasCoupledFront))
      return true;
    else
      return false;
  }
  
  /**
   * Empty hooks for subclasses. onExit runs after coupling and just before the train is passed to
   * out.
   */
  public void onExit(T e) { }
  
  public void onEnter1(T e) { }
  
  public void onEnter2(T e) { }
  
  /* View Area Shapes */
  
  private static double[] xsOfPolyline1() {
    // These arrays match the corners of the 8-by-8 square given to the entry polylines.
    return new double[]{0.0, 8.0, 8.0, 0.0};
  }
  
  private static double[] ysOfPolyline1() {
    return new double[]{0.0, 0.0, 8.0, 8.0};
  }
  
  private static double[] xsOfPolyline2() {
    return new double[]{0.0, 8.0, 8.0, 0.0};
  }
  
  private static double[] ysOfPolyline2() {
    return new double[]{0.0, 0.0, 8.0, 8.0};
  }
  
  /**
   * A click on the click-sensitive area (id 8) is reported as handled. Every other id goes to the
   * superclass.
   */
  public boolean onShapeClick(int shapeId, int index, double x, double y) {
    switch(shapeId) {
    case 8:
      return true;
    default: return super.onShapeClick(shapeId, index, x, y);
    }
  }
  
  public int[] getShapeGroupContent(int id) {
    switch(id) {
    case -1:
      return shapeIds;
    default: return super.getShapeGroupContent(id);
    }
  }
  
  /**
   * Ids 1, 16, 18 and 19 have no name here because getPersistentShape serves them as shape
   * objects.
   */
  public String getNameOfShape(int id) {
    switch(id) {
    case 2:
      return "textOutCount";
    case 3:
      return "textInCount2";
    case 4:
      return "line2";
    case 5:
      return "line3";
    case 6:
      return "line4";
    case 7:
      return "textInCount1";
    case 8:
      return "clickSensitiveArea";
    case 9:
      return "cannotExitIndicator";
    case 10:
      return "line5";
    case 11:
      return "line7";
    case 12:
      return "line8";
    case 13:
      return "line10";
    case 14:
      return "oval2";
    case 15:
      return "oval1";
    case 17:
      return "line9";
    case 20:
      return "line12";
    case 21:
      return "textSize2";
    case 22:
      return "textSize3";
    default: return super.getNameOfShape(id);
    }
  }
  
  /**
   * Returns a kind code for each shape id, and ids drawn the same way share a code. Root 0 and
   * group -1 both return 0.
   */
  public int getShapeType(int id) {
    switch(id) {
    case 2:
      return 9;
    case 3:
      return 9;
    case 4:
      return 2;
    case 5:
      return 2;
    case 6:
      return 2;
    case 7:
      return 9;
    case 8:
      return 7;
    case 9:
      return 8;
    case 10:
      return 2;
    case 11:
      return 2;
    case 12:
      return 2;
    case 13:
      return 2;
    case 14:
      return 8;
    case 15:
      return 8;
    case 17:
      return 2;
    case 20:
      return 2;
    case 21:
      return 9;
    case 22:
      return 9;
    case 0:
      return 0;
    case -1:
      return 0;
    default: return super.getShapeType(id);
    }
  }
  
  public boolean isShapeVisible(final int id) {
    switch(id) {
    case 9:
      // The red indicator (id 9) is visible only while out reports a time violation.
      return out.timeViolation();
    default: return super.isShapeVisible(id);
    }
  }
  
  /**
   * Fixed icon coordinates. For example, the click area at (55,35), with width and height 30,
   * covers x from 55 to 85 and y from 35 to 65.
   */
  public double getShapeX(int id, int index) {
    switch(id) {
    case 2:
      return 86.0;
    case 3:
      return 53.0;
    case 4:
      return 70.0;
    case 5:
      return 66.0;
    case 6:
      return 77.0;
    case 7:
      return 53.0;
    case 8:
      return 55.0;
    case 9:
      return 90.0;
    case 10:
      return 77.0;
    case 11:
      return 78.0;
    case 12:
      return 81.0;
    case 13:
      return 84.0;
    case 14:
      return 70.0;
    case 15:
      return 70.0;
    case 17:
      return 61.0;
    case 20:
      return 61.0;
    case 21:
      return 59.0;
    case 22:
      return 59.0;
    default: return super.getShapeX(id, index);
    }
  }
  
  public double getShapeY(int id, int index) {
    switch(id) {
    case 2:
      return 56.0;
    case 3:
      return 76.0;
    case 4:
      return 56.0;
    case 5:
      return 60.0;
    case 6:
      return 48.0;
    case 7:
      return 36.0;
    case 8:
      return 35.0;
    case 9:
      return 50.0;
    case 10:
      return 52.0;
    case 11:
      return 47.0;
    case 12:
      return 47.0;
    case 13:
      return 47.0;
    case 14:
      return 70.0;
    case 15:
      return 50.0;
    case 17:
      return 66.0;
    case 20:
      return 46.0;
    case 21:
      return 76.0;
    case 22:
      return 36.0;
    default: return super.getShapeY(id, index);
    }
  }
  
  public Color getShapeLineColor(int id, int index) {
    switch(id) {
    case 4:
      return UtilitiesColor.maroon;
    case 5:
      return UtilitiesColor.maroon;
    case 6:
      return UtilitiesColor.maroon;
    // Id 8 has neither line nor fill colour, so it receives clicks without being drawn.
    case 8:
      return null;
    case 9:
      return UtilitiesColor.red;
    case 10:
      return UtilitiesColor.maroon;
    case 11:
      return UtilitiesColor.maroon;
    case 12:
      return UtilitiesColor.maroon;
    case 13:
      return UtilitiesColor.maroon;
    case 14:
      return UtilitiesColor.maroon;
    case 15:
      return UtilitiesColor.maroon;
    case 17:
      return UtilitiesColor.maroon;
    case 20:
      return UtilitiesColor.maroon;
    default: return super.getShapeLineColor(id, index);
    }
  }
  
  public Color getShapeFillColor(int id, int index) {
    switch(id) {
    case 2:
      return UtilitiesColor.royalBlue;
    case 3:
      return UtilitiesColor.royalBlue;
    case 7:
      return UtilitiesColor.royalBlue;
    case 8:
      return null;
    case 9:
      return null;
    case 14:
      return UtilitiesColor.white;
    case 15:
      return UtilitiesColor.white;
    case 21:
      return UtilitiesColor.green;
    case 22:
      return UtilitiesColor.green;
    default: return super.getShapeFillColor(id, index);
    }
  }
  
  public int getShapeLineStyle(int id, int index) {
    switch(id) {
    case 4:
      return 0;
    case 5:
      return 0;
    case 6:
      return 0;
    case 8:
      return 0;
    case 9:
      return 0;
    case 10:
      return 0;
    case 11:
      return 0;
    case 12:
      return 0;
    case 13:
      return 0;
    case 14:
      return 0;
    case 15:
      return 0;
    case 17:
      return 0;
    case 20:
      return 0;
    default: return super.getShapeLineStyle(id, index);
    }
  }
  
  public double getShapeLineWidth(int id, int index) {
    switch(id) {
    case 4:
      return 2.0;
    case 5:
      return 2.0;
    case 9:
      return 3.0;
    default: return super.getShapeLineWidth(id, index);
    }
  }
  
  /**
   * Together with getShapeLineDy, gives each line's extent. For example, id 4 at (70,56) with dx 0
   * and dy 8 is a vertical segment.
   */
  public double getShapeLineDx(int id, int index) {
    switch(id) {
    case 4:
      return 0.0;
    case 5:
      return 8.0;
    case 6:
      return 8.0;
    case 10:
      return 8.0;
    case 11:
      return 0.0;
    case 12:
      return 0.0;
    case 13:
      return 0.0;
    case 17:
      return 0.0;
    case 20:
      return 0.0;
    default: return super.getShapeLineDx(id, index);
    }
  }
  
  public double getShapeLineDy(int id, int index) {
    switch(id) {
    case 4:
      return 8.0;
    case 5:
      return 0.0;
    case 6:
      return 0.0;
    case 10:
      return 0.0;
    case 11:
      return 6.0;
    case 12:
      return 6.0;
    case 13:
      return 6.0;
    case 17:
      return 8.0;
    case 20:
      return 8.0;
    default: return super.getShapeLineDy(id, index);
    }
  }
  
  public double getShapeWidth(int id, int index) {
    switch(id) {
    case 8:
      return 30.0;
    case 9:
      return 20.0;
    // Ids 14 and 15 are 6 by 6 with both radii 3, so they are drawn as circles.
    case 14:
      return 6.0;
    case 15:
      return 6.0;
    default: return super.getShapeWidth(id, index);
    }
  }
  
  public double getShapeHeight(int id, int index) {
    switch(id) {
    case 8:
      return 30.0;
    case 9:
      return 20.0;
    case 14:
      return 6.0;
    case 15:
      return 6.0;
    default: return super.getShapeHeight(id, index);
    }
  }
  
  public double getShapeRadiusX(int id, int index) {
    switch(id) {
    case 8:
      return 5.0;
    case 9:
      return 10.0;
    case 14:
      return 3.0;
    case 15:
      return 3.0;
    default: return super.getShapeRadiusX(id, index);
    }
  }
  
  public double getShapeRadiusY(int id, int index) {
    switch(id) {
    case 8:
      return 5.0;
    case 9:
      return 10.0;
    case 14:
      return 3.0;
    case 15:
      return 3.0;
    default: return super.getShapeRadiusY(id, index);
    }
  }
  
  public Object getShapeText(int id, int index) {
    switch(id) {
    case 2:
      // Live counters: trains through out and each input, and the queue sizes. Id 21 sits near in2
      // and shows waiting2; id 22 sits near in1 and shows waiting1.
      return format(out.count());
    case 3:
      return format(in2.count());
    case 7:
      return format(in1.count());
    case 21:
      return format(waiting2.size());
    case 22:
      return format(waiting1.size());
    default: return super.getShapeText(id, index);
    }
  }
  
  public Font getShapeFont(int id, int index) {
    switch(id) {
    case 2:
      return counterFont;
    case 3:
      return inCount2Font;
    case 7:
      return inCount1Font;
    case 21:
      return sizeFont2;
    case 22:
      return sizeFont3;
    default: return super.getShapeFont(id, index);
    }
  }
  
  public int getShapeTextAlignment(int id, int index) {
    switch(id) {
    case 2:
      return 0;
    case 3:
      return 2;
    case 7:
      return 2;
    case 21:
      return 0;
    case 22:
      return 0;
    default: return super.getShapeTextAlignment(id, index);
    }
  }
  
  private void updateFill2(final ShapeRectangle controlledShape) {
    // White means no train is waiting at in2 and gold means at least one is.
    controlledShape.setFillColor(waiting2.isEmpty() ? UtilitiesColor.white : UtilitiesColor.gold);
  }
  
  private void updateFill1(final ShapeRectangle controlledShape) {
    controlledShape.setFillColor(waiting1.isEmpty() ? UtilitiesColor.white : UtilitiesColor.gold);
  }
  
  /**
   * Maps the four persistent ids to the shape fields. Any other id yields null.
   */
  public Object getPersistentShape(int id) {
    switch(id) {
    case 1:
      return entryRectangle1;
    case 16:
      return entryPolyline1;
    case 18:
      return entryRectangle2;
    case 19:
      return entryPolyline2;
    default: return null;
    }
  }
  
  
  private void drawPorts(Panel _panel, Graphics2D _g) {
    // Port positions: in2 at (50,70), out at (90,50), in1 at (50,50). The two following numbers
    // are label offsets.
    drawPort(_panel, _g, 50, 70, -30, 10, null, in2);
    drawPort(_panel, _g, 90, 50, 0, -10, null, out);
    drawPort(_panel, _g, 50, 50, -30, -10, null, in1);
    
  }
  /* Presentation */
  /**
   * Draws shapes and ports.
   * @param _panel Panel on which the model is drawn.
   * @param _g Model device.
   * @param _highlightOnly True if model should be drawn in the highlight color.
   */
  
  public void drawModelElements(Panel _panel, Graphics2D _g, boolean _highlightOnly) {
    // Only the ports are drawn here. Shapes come from the id-keyed callbacks and the persistent
    // shape fields.
    drawPort(_panel, _g, 50, 70, -30, 10, null, in2);
    drawPort(_panel, _g, 90, 50, 0, -10, null, out);
    drawPort(_panel, _g, 50, 50, -30, -10, null, in1);
  }
  
  /**
   * Adds inspect messages for ports.
   * @param _panel Panel on which the model is drawn.
   * @param _modelX X coordinate of inspect.
   * @param _modelY Y coordinate of inspect.
   * @return True if panel should add an inspect message for ports; false otherwise.
   */
  private boolean addPortInspect(Panel _panel, double _modelX, double _modelY) {
    // Tests in2, out and in1 in that order, so the first port containing the point wins.
    if (modelElementContains(_modelX, _modelY, 50.0, 70.0)) {
      _panel.addInspect(50.0, 70.0, this, "in2"); return true;
    }
    if (modelElementContains(_modelX, _modelY, 90.0, 50.0)) {
      _panel.addInspect(90.0, 50.0, this, "out"); return true;
    }
    if (modelElementContains(_modelX, _modelY, 50.0, 50.0)) {
      _panel.addInspect(50.0, 50.0, this, "in1"); return true;
    }
    return false;
  }
  
  /**
   * Adds inspect messages for internal model elements and ports.
   * @param _panel Panel on which the model is drawn.
   * @param _modelX X coordinate of inspect.
   * @param _modelY Y coordinate of inspect.
   * @return True if panel should add an inspect message for internal elements or ports; false otherwise.
   */
  
  public boolean onClickModelAt(Panel _panel, double _modelX, double _modelY, int _button,
          boolean _isDoubleClick) {
    // Uses the same hit test as addPortInspect. The button and double-click flag do not affect the
    // result, and it returns false when no port is hit.
    boolean clicked = false;
    if (modelElementContains(_modelX, _modelY, 50.0, 70.0)) {
      _panel.addInspect(50.0, 70.0, this, "in2"); clicked = true;
    } else if (modelElementContains(_modelX, _modelY, 90.0, 50.0)) {
      _panel.addInspect(90.0, 50.0, this, "out"); clicked = true;
    } else if (modelElementContains(_modelX, _modelY, 50.0, 50.0)) {
      _panel.addInspect(50.0, 50.0, this, "in1"); clicked = true;
    }
    if (clicked) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns name of the port. Returns null if not found.
   */
  
  public String getNameOf(Port<?, ?> port) {
    // Compares by identity and returns null for ports that do not belong to this block.
    if(port == in2) return "in2";
    if(port == out) return "out";
    if(port == in1) return "in1";
    return null;
  }

}
