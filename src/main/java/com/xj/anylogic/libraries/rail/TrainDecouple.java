/*
 * Models a rail block that takes each train arriving at its in port and either passes it on whole
 * or splits cars off it. The inMonitor condition event fires when the in port has a train ready.
 * executeActionOf then asks nCars how many cars to remove and sends the remaining train to out and
 * the removed cars to outDecoupled, calling the onEnter, onExit and onExitDecoupled hooks along
 * the way. The ports are registered in onStartup and unregistered in onDestroy. The many shape
 * overrides return fixed geometry, colours and live count labels keyed by numeric shape ids.
 */
package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventCondition;
import com.xj.anylogic.engine.Port;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.libraries.enterprise.InPort;
import com.xj.anylogic.libraries.enterprise.OutPortPush;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TrainDecouple<T extends Train> extends ActiveObject {

  /**
   * One shared 8-point font; inFont and outFont refer to this same object, so all three count
   * labels render alike.
   */
  private static Font defaultFont = new Font("SansSerif", Font.PLAIN, 8);
  private static Font inFont = defaultFont;
  private static Font outFont = defaultFont;

  /**
   * The presentation overrides below switch on these ids as literal case numbers rather than on
   * the fields, so a changed value here no longer matches its case.
   */
  private static int shapeTextOutCopyCount = 1;
  private static int shapeTextInCount = 2;
  private static int shapeTextOutCount = 3;
  private static int shapeClickArea = 4;
  private static int shapeCannotExit = 5;
  private static int shapeCannotExitCopy = 6;
  private static int shapeLine4 = 7;
  private static int shapeLine5 = 8;
  private static int shapeLine7 = 9;
  private static int shapeLine8 = 10;
  private static int shapeLine10 = 11;
  private static int shapeOval = 12;
  /**
   * Ids 13 and 14 are served by getPersistentShape rather than by the per-id getters, and
   * getNameOfShape has no case for them.
   */
  private static int persistentShapeDecoupleLine = 13;
  private static int persistentShapeExitLine = 14;
  private static int shapeLine6 = 15;
  private static int shapeLine9 = 16;
  private static int shapeLine11 = 17;
  private static int shapeLine12 = 18;
  private static int shapeLine13 = 19;
  /**
   * Id 0 is the root shape; getShapeType returns 0 for it and for the group id -1.
   */
  private static int rootShapeId = 0;

  @Override
  public String getNameOfShape(int shapeId) {
    switch (shapeId) {
      //@formatter:off
        case 1 : return "textOutCopyCount";
        case 2 : return "textInCount";
        case 3 : return "textOutCount";
        case 4 : return "clickSensitiveArea";
        case 5 : return "cannotExitIndicator";
        case 6 : return "cannotExitCopyIndicator";
        case 7 : return "line4";
        case 8 : return "line5";
        case 9 : return "line7";
        case 10 : return "line8";
        case 11 : return "line10";
        case 12 : return "oval1";
        case 15 : return "line6";
        case 16 : return "line9";
        case 17 : return "line11";
        case 18 : return "line12";
        case 19 : return "line13";
//@formatter:on
      default:
        return super.getNameOfShape(shapeId);
    }
  }

  /**
   * Lists all 19 ids, including the persistent 13 and 14, and is returned as the content of group
   * -1.
   */
  private static int[] allShapeIds = { shapeTextOutCopyCount, shapeTextInCount, shapeTextOutCount,
      shapeClickArea, shapeCannotExit, shapeCannotExitCopy, shapeLine4, shapeLine5, shapeLine7, shapeLine8,
      shapeLine10, shapeOval, persistentShapeDecoupleLine, persistentShapeExitLine, shapeLine6, shapeLine9,
      shapeLine11, shapeLine12, shapeLine13 };
  /**
   * The value -1 is matched by case -1 in getShapeGroupContent, whose parameter of the same name
   * hides this field.
   */
  private static int groupShapeId = -1;

  @Override
  public int[] getShapeGroupContent(int groupShapeId) {
    switch (groupShapeId) {
      case -1:
        return allShapeIds;
      default:
        return super.getShapeGroupContent(groupShapeId);
    }
  }

  @Override
  public int getShapeType(int shapeId) {
    switch (shapeId) {
      case -1:
        return 0;
      case 0:
        return 0;
      case 1:
        return 9;
      case 2:
        return 9;
      case 3:
        return 9;
      case 4:
        return 7;
      case 5:
        return 8;
      case 6:
        return 8;
      case 7:
        return 2;
      case 8:
        return 2;
      case 9:
        return 2;
      case 10:
        return 2;
      case 11:
        return 2;
      case 12:
        return 8;
      case 15:
        return 2;
      case 16:
        return 2;
      case 17:
        return 2;
      case 18:
        return 2;
      case 19:
        return 2;
      default:
        return super.getShapeType(shapeId);
    }
  }

  @Override
  public boolean isShapeVisible(int shapeId) {

    // Shapes 5 and 6 are drawn only while out or outDecoupled reports timeViolation(), so the red
    // indicators appear and disappear with that state.
    switch (shapeId) {
      //@formatter:off
        case 5 : return out.timeViolation();
        case 6 : return outDecoupled.timeViolation();
//@formatter:on
      default:
        return super.isShapeVisible(shapeId);
    }
  }

  @Override
  public double getShapeX(int shapeId, int pointIndex) {

    // Positions are constants and ignore pointIndex for every listed id.
    switch (shapeId) {
      //@formatter:off
        case 1 : return 85;
        case 2 : return 60;
        case 3 : return 85;
        case 4 : return 55;
        case 5 : return 90;
        case 6 : return 90;
        case 7 : return 56;
        case 8 : return 56;
        case 9 : return 57;
        case 10 : return 60;
        case 11 : return 63;
        case 12 : return 70;
        case 15 : return 76;
        case 16 : return 76;
        case 17 : return 77;
        case 18 : return 80;
        case 19 : return 83;
//@formatter:on
      default:
        return super.getShapeX(shapeId, pointIndex);
    }
  }

  @Override
  public double getShapeY(int shapeId, int pointIndex) {

    switch (shapeId) {
      //@formatter:off
        case 1 : return 76;
        case 2 : return 56;
        case 3 : return 37;
        case 4 : return 45;
        case 5 : return 50;
        case 6 : return 70;
        case 7 : return 48;
        case 8 : return 52;
        case 9 : return 47;
        case 10 : return 47;
        case 11 : return 47;
        case 12 : return 50;
        case 15 : return 48;
        case 16 : return 52;
        case 17 : return 47;
        case 18 : return 47;
        case 19 : return 47;
//@formatter:on
      default:
        return super.getShapeY(shapeId, pointIndex);
    }
  }

  @Override
  public Color getShapeFillColor(int shapeId, int pointIndex) {

    // A null fill for 4, 5 and 6 leaves the click area and the indicators unfilled; the count
    // labels are royal blue and the oval is white.
    switch (shapeId) {
      //@formatter:off
        case 4 : return null;
        case 5 : return null;
        case 6 : return null;
        case 1 : return UtilitiesColor.royalBlue;
        case 2 : return UtilitiesColor.royalBlue;
        case 3 : return UtilitiesColor.royalBlue;
        case 12 : return UtilitiesColor.white;
//@formatter:on
      default:
        return super.getShapeFillColor(shapeId, pointIndex);
    }
  }

  @Override
  public Color getShapeLineColor(int shapeId, int pointIndex) {

    switch (shapeId) {
      //@formatter:off
        case 7 : return UtilitiesColor.maroon;
        case 8 : return UtilitiesColor.maroon;
        case 9 : return UtilitiesColor.maroon;
        case 10 : return UtilitiesColor.maroon;
        case 11 : return UtilitiesColor.maroon;
        case 4 : return null;
        case 5 : return UtilitiesColor.red;
        case 6 : return UtilitiesColor.red;
        case 12 : return UtilitiesColor.maroon;
        case 15 : return UtilitiesColor.maroon;
        case 16 : return UtilitiesColor.maroon;
        case 17 : return UtilitiesColor.maroon;
        case 18 : return UtilitiesColor.maroon;
        case 19 : return UtilitiesColor.maroon;
//@formatter:on
      default:
        return super.getShapeLineColor(shapeId, pointIndex);
    }
  }

  @Override
  public int getShapeLineStyle(int shapeId, int pointIndex) {

    switch (shapeId) {
      //@formatter:off
        case 7 : return 0;
        case 8 : return 0;
        case 9 : return 0;
        case 10 : return 0;
        case 11 : return 0;
        case 4 : return 0;
        case 5 : return 0;
        case 6 : return 0;
        case 12 : return 0;
        case 15 : return 0;
        case 16 : return 0;
        case 17 : return 0;
        case 18 : return 0;
        case 19 : return 0;
//@formatter:on
      default:
        return super.getShapeLineStyle(shapeId, pointIndex);
    }
  }

  @Override
  public double getShapeLineDx(int shapeId, int pointIndex) {

    switch (shapeId) {
      //@formatter:off
        case 7 : return 8;
        case 8 : return 8;
        case 9 : return 0;
        case 10 : return 0;
        case 11 : return 0;
        case 15 : return 8;
        case 16 : return 8;
        case 17 : return 0;
        case 18 : return 0;
        case 19 : return 0;
//@formatter:on
      default:
        return super.getShapeLineDx(shapeId, pointIndex);
    }
  }

  @Override
  public double getShapeLineDy(int shapeId, int pointIndex) {

    switch (shapeId) {
      //@formatter:off
        case 7 : return 0;
        case 8 : return 0;
        case 9 : return 6;
        case 10 : return 6;
        case 11 : return 6;
        case 15 : return 0;
        case 16 : return 0;
        case 17 : return 6;
        case 18 : return 6;
        case 19 : return 6;
//@formatter:on
      default:
        return super.getShapeLineDy(shapeId, pointIndex);
    }
  }

  @Override
  public double getShapeLineWidth(int shapeId, int pointIndex) {

    switch (shapeId) {
      //@formatter:off
        case 5 : return 3;
        case 6 : return 3;
//@formatter:on
      default:
        return super.getShapeLineWidth(shapeId, pointIndex);
    }
  }

  @Override
  public double getShapeWidth(int shapeId, int pointIndex) {

    // The click area is 35 by 30 and the indicators are 20 by 20. The oval is 6 by 6, matching its
    // radii of 3 in getShapeRadiusX and getShapeRadiusY.
    switch (shapeId) {
      //@formatter:off
        case 4 : return 35;
        case 5 : return 20;
        case 6 : return 20;
        case 12 : return 6;
//@formatter:on
      default:
        return super.getShapeWidth(shapeId, pointIndex);
    }
  }

  @Override
  public double getShapeHeight(int shapeId, int pointIndex) {

    switch (shapeId) {
      //@formatter:off
        case 4 : return 30;
        case 5 : return 20;
        case 6 : return 20;
        case 12 : return 6;
//@formatter:on
      default:
        return super.getShapeHeight(shapeId, pointIndex);
    }
  }

  @Override
  public double getShapeRadiusX(int shapeId, int pointIndex) {

    switch (shapeId) {
      //@formatter:off
        case 4 : return 5;
        case 5 : return 10;
        case 6 : return 10;
        case 12 : return 3;
//@formatter:on
      default:
        return super.getShapeRadiusX(shapeId, pointIndex);
    }
  }

  @Override
  public double getShapeRadiusY(int shapeId, int pointIndex) {

    switch (shapeId) {
      //@formatter:off
        case 4 : return 5;
        case 5 : return 10;
        case 6 : return 10;
        case 12 : return 3;
//@formatter:on
      default:
        return super.getShapeRadiusY(shapeId, pointIndex);
    }
  }

  @Override
  public Object getShapeText(int shapeId, int pointIndex) {

    // Labels are formatted from the ports' current counts on each call, so the numbers follow the
    // traffic at every redraw.
    switch (shapeId) {
      //@formatter:off
        case 1 : return format(outDecoupled.count());
        case 2 : return format(in.count());
        case 3 : return format(out.count());
//@formatter:on
      default:
        return super.getShapeText(shapeId, pointIndex);
    }
  }

  @Override
  public Font getShapeFont(int shapeId, int pointIndex) {

    switch (shapeId) {
      //@formatter:off
        case 1 : return defaultFont;
        case 2 : return inFont;
        case 3 : return outFont;
//@formatter:on
      default:
        return super.getShapeFont(shapeId, pointIndex);
    }
  }

  @Override
  public int getShapeTextAlignment(int shapeId, int pointIndex) {

    switch (shapeId) {
      //@formatter:off
        case 1 : return 0;
        case 2 : return 2;
        case 3 : return 0;
//@formatter:on
      default:
        return super.getShapeTextAlignment(shapeId, pointIndex);
    }
  }

  private static void initStatics() {

  }

  /**
   * Return number of cars to be decoupled
   */
  public int nCars(T train) {
    // The default of 1 splits one car off each train. For example, a 5-car train leaves 4 cars on
    // out and 1 on outDecoupled. Returning 0 or the train's size routes the whole train unchanged.
    // A negative value, or one above the size, leads to an error in executeActionOf.
    return 1;
  }

  /**
   * Creates new trains for outputs
   */
  public Train newTrain() {
    // executeActionOf fills this train with the removed cars and passes it to onExitDecoupled
    // through an unchecked cast to T.
    return new Train();
  }

  /**
   * Called when a train enters this decoupler
   */
  public void onEnter(T train) {
  }

  /**
   * Called when a train exits this decoupler through the out port
   */
  public void onExit(T train) {
  }

  /**
   * Called when a train exits this decoupler through the outDecoupled port,
   * either the decoupled cars or the whole train when all its cars are decoupled.
   */
  public void onExitDecoupled(T train) {
  }

  public TrainDecouple(Engine engine, ActiveObject owner,
      ActiveObjectCollection<? extends TrainDecouple> activeObjectCollection) {
    super(engine, owner, activeObjectCollection);
  }

  public void create() {
    // Plain variables are set up before initial conditions are assigned, and both happen before
    // the onCreate hook runs.
    setupPlainVariables_xjal();
    assignInitialConditions_xjal();
    onCreate();
  }

  public void start() {
    // The monitor is started before onStartup registers the ports.
    inMonitor.start();
    onStartup();
  }

  /**
   * Registers the ports when the model is started.
   */
  @Override
  public void onStartup() {
    super.onStartup();
    // Each port registered here is unregistered in onDestroy.
    in.register();
    out.register();
    outDecoupled.register();
  }

  public void setupPlainVariables_xjal() {
  }

  @Override
  public void onChange() {
    // Forwarding the change to inMonitor lets it re-evaluate its condition; set_decoupleFirstCars
    // calls this after a real change.
    inMonitor.onChange();
  }

  /**
   * Unregisters the ports when this object is destroyed.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    inMonitor.onDestroy();
    in.unregister();
    out.unregister();
    outDecoupled.unregister();
  }

  private void writeObject(ObjectOutputStream s) {
    try {
      // Any Throwable, including a checked IOException, is passed through rethrow, so it escapes
      // without being declared.
      s.defaultWriteObject();
      writeCustomData(s);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private void readObject(ObjectInputStream s) {
    try {
      s.defaultReadObject();
      // After default deserialization, the ports and the monitor are handed this object as their
      // owner again before the engine finishes reading.
      in.restoreOwner(this);
      out.restoreOwner(this);
      outDecoupled.restoreOwner(this);
      inMonitor.restoreOwner(this);
      finishReadObject_xjal(s, TrainDecouple.class);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Rethrows any throwable without having to declare it.
   */
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
    // Because the cast to E is erased, the original throwable propagates unchanged. The
    // RuntimeException return type only lets callers write "throw rethrow(e)", since the method
    // never returns.
    throw (E) thrown;
  }

  public EventCondition inMonitor = new EventCondition(this);

  @Override
  public String getNameOf(EventCondition eventCondition) {
    if (eventCondition == inMonitor) {
      return "inMonitor";
    }
    return super.getNameOf(eventCondition);
  }

  @Override
  public boolean testConditionOf(EventCondition eventCondition) {
    if (eventCondition == inMonitor) {
      // The condition holds whenever the in port has an entity waiting.
      return in.isEntityReady();
    }
    return super.testConditionOf(eventCondition);
  }

  @Override
  public void executeActionOf(EventCondition eventCondition) {
    if (eventCondition == inMonitor) {
      Train train;
      // A null entity skips all routing and goes straight to restarting the monitor.
      if ((train = (Train) in.getEntity()) != null) {
        if (train.isEmpty()) {
          error(
              "The train is empty! Probably it has exited the yard but was not disposed");
        }
        if (train.isMoving()) {
          train.highlight(true);
          error("A moving train cannot be decoupled");
        }
        // onEnter runs before nCars is consulted, so the hook sees the train with all its cars
        // still attached.
        onEnter((T) train);
        int nCars;
        if ((nCars = nCars((T) train)) < 0) {
          error("The nomber of cars to decouple cannot be negative");
        }
        // Zero sends the whole train to out, and a count equal to the size sends it whole to
        // outDecoupled without creating a new train. Only a smaller positive count builds a second
        // train.
        if (nCars == 0) {
          onExit((T) train);
          out.take(train);
        } else if (nCars == train.size()) {
          onExitDecoupled((T) train);
          outDecoupled.take(train);
        } else if (nCars < train.size()) {
          Train train2 = newTrain();
          // Take a 5-car train with nCars 2. With decoupleFirstCars true, the first car is removed
          // twice and appended each time, so train2 holds cars 1 and 2 in their order and train
          // keeps cars 3 to 5. With false, the last car is removed and prepended twice, so train2
          // holds cars 4 and 5 in order and train keeps cars 1 to 3.
          for (int i = 0; i < nCars; i++) {
            if (decoupleFirstCars)
              train2.addLastCar(train.removeFirstCar());
            else
              train2.addFirstCar(train.removeLastCar());
          }
          // car1 and car2 were adjacent across the cut, with car1 on the remaining side and car2
          // on the decoupled side. The decoupleAt flag says whether car2 is car1's coupled car in
          // the true direction.
          RailCar car1 = decoupleFirstCars ? train.getFirst()
              : train.getLast();
          RailCar car2 = decoupleFirstCars ? train2.getLast()
              : train2.getFirst();
          // break the coupling between the remaining and the decoupled cars
          car1.decoupleAt(car1.getCoupledCar(true) == car2);
          // The new train copies the cruise speed, acceleration and deceleration of the original,
          // so both parts start with the same motion settings.
          train2.setCruiseSpeed(train.getCruiseSpeed());
          train2.setAcceleration(train.getAcceleration());
          train2.setDeceleration(train.getDeceleration());
          // The decoupled part is handed on before the remaining train, so onExitDecoupled and
          // outDecoupled.take happen first.
          onExitDecoupled((T) train2);
          outDecoupled.take(train2);
          onExit((T) train);
          out.take(train);
        } else {
          // For example, nCars 6 on a 5-car train highlights the train and reports "Cannot
          // decouple 6 cars: the train contains only 5 cars".
          train.highlight(true);
          error("Cannot decouple " + nCars
              + " cars: the train contains only "
              + train.size() + " cars");
        }
      }
      // The monitor is restarted on every firing, whether or not a train was taken, so it watches
      // for the next arrival.
      inMonitor.restart();
      return;
    }
    super.executeActionOf(eventCondition);
  }

  @Override
  public boolean onShapeClick(int shapeId, int pointIndex, double x, double y) {
    switch (shapeId) {
      // A click on the click-sensitive area is reported as handled, returning true.
      case 4:
        return true;
      default:
        return super.onShapeClick(shapeId, pointIndex, x, y);
    }
  }

  @Override
  public String toString() {
    // The entered and exited lines use each port's own string form.
    String s = getFullName() + ": TrainDecouple\n";
    s += "Trains entered: " + in + "\n";
    s += "Trains exited: " + out + "\n";
    s += "Trains exited (decoupled): " + outDecoupled;
    return s;
  }

  private static double[] decoupleLineXCoords() {
    // These arrays have the same values as the literals passed to decoupleLine and exitLine.
    return new double[] { 0, 5, 0 };
  }

  private static double[] decoupleLineYCoords() {
    return new double[] { 0, -4, -8 };
  }

  private static double[] exitXCoords() {
    return new double[] { 0, 0, 12 };
  }

  private static double[] exitYCoords() {
    return new double[] { 0, 15, 15 };
  }

  /**
   * When true, cars are taken from the front of the train; when false, from the rear.
   */
  public boolean decoupleFirstCars;

  public boolean _decoupleFirstCars_DefaultValue_xjal() {
    return true;
  }

  @Override
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    // Resets the parameter to its default of true.
    decoupleFirstCars = _decoupleFirstCars_DefaultValue_xjal();
  }

  public void set_decoupleFirstCars(boolean v) {
    // An unchanged value returns early, so onChange fires only on a real change.
    if (v == decoupleFirstCars) {
      return;
    }
    decoupleFirstCars = v;
    onChange();
  }

  /**
   * A three-point polyline drawn at (79,74), and exitLine at (70,55); getPersistentShape returns
   * them for ids 13 and 14.
   */
  private ShapePolyLine decoupleLine = new ShapePolyLine(true, 79, 74, null, UtilitiesColor.maroon, 3,
      new double[] { 0, 5, 0 }, new double[] { 0, -4, -8 }, false, 1.0, 0);
  private ShapePolyLine exitLine = new ShapePolyLine(true, 70, 55, UtilitiesColor.maroon, null, 3,
      new double[] { 0, 0, 12 }, new double[] { 0, 15, 15 }, false, 1.0, 0);
  /**
   * One input port and two push output ports, compared by identity in getNameOf.
   */
  public InPort in = new InPort(this);
  public OutPortPush out = new OutPortPush(this);
  public OutPortPush outDecoupled = new OutPortPush(this);

  private static final long serialVersionUID = 1284865484264L;

  /**
   * Any number other than 13 or 14 yields null.
   */
  public Object getPersistentShape(int num) {
    switch (num) {
      case 13:
        return decoupleLine;
      case 14:
        return exitLine;
      default:
        return null;
    } // switch
  }

  private void drawPorts(Panel panel, Graphics2D g) {
    drawPort(panel, g, 50, 50, -30, -10, null, in);
    drawPort(panel, g, 90, 50, 10, -10, null, out);
    drawPort(panel, g, 90, 70, 10, 10, null, outDecoupled);
  }

  public void drawModelElements(Panel panel, Graphics2D g, boolean _xjal_agentHighlighted) {
    // Ports are drawn at (50,50), (90,50) and (90,70), the same points that inspectAt and
    // onClickModelAt test for hits.
    drawPort(panel, g, 50, 50, -30, -10, null, in);
    drawPort(panel, g, 90, 50, 10, -10, null, out);
    drawPort(panel, g, 90, 70, 10, 10, null, outDecoupled);
  }

  private boolean inspectAt(Panel panel, double x, double y) {
    // Points are tested in, out, outDecoupled order; the first hit adds an inspect window for that
    // port and stops.
    if (modelElementContains(x, y, 50, 50)) {
      panel.addInspect(50, 50, this, "in");
      return true;
    }
    if (modelElementContains(x, y, 90, 50)) {
      panel.addInspect(90, 50, this, "out");
      return true;
    }
    if (modelElementContains(x, y, 90, 70)) {
      panel.addInspect(90, 70, this, "outDecoupled");
      return true;
    }
    return false;
  }

  public boolean onClickModelAt(Panel panel, double x, double y, int type, boolean altDown) {
    // Uses the same three hit tests as inspectAt and returns true only when one of the ports was
    // hit.
    boolean clicked = false;
    if (modelElementContains(x, y, 50, 50)) {
      panel.addInspect(50, 50, this, "in");
      clicked = true;
    } else if (modelElementContains(x, y, 90, 50)) {
      panel.addInspect(90, 50, this, "out");
      clicked = true;
    } else if (modelElementContains(x, y, 90, 70)) {
      panel.addInspect(90, 70, this, "outDecoupled");
      clicked = true;
    }
    if (clicked)
      return true;
    return false;
  }

  public String getNameOf(Port<?, ?> port) {
    // Ports are matched by identity, so any port that is not one of these three yields null.
    if (port == in) {
      return "in";
    }
    if (port == out) {
      return "out";
    }
    if (port == outDecoupled) {
      return "outDecoupled";
    }
    return null;
  }

}
