/*
 * Takes each train that arrives at the in port, empties it car by car and passes it to the train's
 * own disposal check, and draws itself as a small icon. The condition event inMonitor drives the
 * work. testConditionOf reports whether the port holds a ready train, and executeActionOf removes
 * that train, decouples and disposes every car, then restarts the monitor for the next arrival.
 * The shape methods answer per-id queries for the fixed ids 1 to 10 listed in shapeGroupIds, and
 * both the oval's fill and the counter text follow in.count(). Startup starts the monitor and
 * registers the port, and destroy undoes both.
 */
package com.xj.anylogic.libraries.rail;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventCondition;
import com.xj.anylogic.engine.Port;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.libraries.enterprise.InPort;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TrainDispose<T extends Train> extends ActiveObject {
	/**
	 * Condition event that holds while the in port has a ready train. It is named, tested and
	 * acted on in the three overrides below, and it is restarted after each train.
	 */
	public EventCondition inMonitor = new EventCondition(this);

	private static Font labelFont = new Font("SansSerif", Font.PLAIN, 8);
	private static int ovalId = 1;
	private static int textCountId = 2;
	private static int line1Id = 3;
	private static int line2Id = 4;
	private static int clickAreaId = 5;
	private static int line4Id = 6;
	private static int line5Id = 7;
	private static int line7Id = 8;
	private static int line8Id = 9;
	private static int line10Id = 10;
	private static int baseShapeId = 0;
	/**
	 * Ids 1 to 10 of every drawn shape, returned as the content of group -1 (allShapesGroupId). Id
	 * 0 is baseShapeId.
	 */
	private static int[] shapeGroupIds = { ovalId, textCountId, line1Id, line2Id, clickAreaId, line4Id, line5Id, line7Id, line8Id,
			line10Id };
	private static int allShapesGroupId = -1;
	public InPort in = new InPort(this);
	private static final long serialVersionUID = 1284235585439L;

	/**
	 * Hook called after the moving-train check and before any car is removed, so an override still
	 * sees the full train.
	 */
	public void onEnter(T train) {
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
	}

	@Override
	public String getNameOf(EventCondition condition) {
		if(condition == inMonitor) {
			return "inMonitor";
		}

		return super.getNameOf(condition);
	}

	@Override
	public boolean testConditionOf(EventCondition condition) {
		if(condition == inMonitor) {
			return in.isEntityReady();
		}

		return super.testConditionOf(condition);
	}

	@Override
	public void executeActionOf(EventCondition condition) {
		if(condition == inMonitor) {
			Train train;
			if ( (train = (Train) in.getEntity()) != null) {
				if ( train.isMoving() ) {
					train.highlight(true);
					error("INTERNAL ERROR: A moving train cannot be removed from yard");
				}
				// The cast to T is unchecked because of erasure, so a train of another type only
				// fails where an override actually uses it as T.
				onEnter((T)train);
				// decouple and dispose the cars one by one until the train is empty
				while ( !train.isEmpty() ) {
					// Cars leave from the front of the train. Each car is decoupled on every side
					// that still has a neighbour before it is disposed, so no disposed car stays
					// linked to a remaining one.
					RailCar wagon = train.removeFirstCar();
					if ( wagon.getCoupledCar(true) != null ) wagon.decoupleAt(true);
					if ( wagon.getCoupledCar(false) != null ) wagon.decoupleAt(false);
					wagon.dispose();
				}
				// This is reached only once removeFirstCar has emptied the train.
				train.checkDisposal(this);
			}
			// Restarting lets the monitor fire again for the next train; this runs even when the
			// port gave no entity.
			inMonitor.restart();
			return;
		}

		super.executeActionOf(condition);
	}

	@Override
	public String toString() {
		// The second line appends the in port's own string form.
		String text = getFullName() + ": TrainRemove\n";
		text += "Trains exited: " + this.in;
		return text;
	}

	public int count() {
		return this.in.count();
	}

	@Override
	public boolean onShapeClick(int shape, int index, double clickX, double clickY) {
		switch(shape) {
			// Id 5 is clickSensitiveArea. Returning true marks the click as handled here instead
			// of passing it to the base class.
			case 5:
				return true;
			default:
				return super.onShapeClick(shape, index, clickX, clickY);
		}
	}

	@Override
	public int[] getShapeGroupContent(int group) {
		switch(group) {
			// Group -1 lists every drawn shape id, so all of them can be handled as one group.
			case -1:
				return shapeGroupIds;
			default:
				return super.getShapeGroupContent(group);
		}
	}

	@Override
	public String getNameOfShape(int shape) {
		switch(shape) {
			case 1:
				return "oval";
			case 2:
				return "textInCount";
			case 3:
				return "line1";
			case 4:
				return "line2";
			case 5:
				return "clickSensitiveArea";
			case 6:
				return "line4";
			case 7:
				return "line5";
			case 8:
				return "line7";
			case 9:
				return "line8";
			case 10:
				return "line10";
			default:
				return super.getNameOfShape(shape);
		}
	}

	@Override
	public int getShapeType(int shape) {
		switch(shape) {
			case -1:
				return 0;
			case 0:
				return 0;
			case 1:
				return 8;
			case 2:
				return 9;
			case 3:
				return 2;
			case 4:
				return 2;
			case 5:
				return 7;
			case 6:
				return 2;
			case 7:
				return 2;
			case 8:
				return 2;
			case 9:
				return 2;
			case 10:
				return 2;
			default:
				return super.getShapeType(shape);
		}
	}

	/**
	 * With the oval of radius 8 centred at (75,50), line1 runs from (72,47) by (6,6) to (78,53)
	 * and line2 runs from (72,53) by (6,-6) to (78,47), so the two lines cross at the oval's
	 * centre.
	 */
	@Override
	public double getShapeX(int shape, int index) {
		switch(shape) {
			case 1:
				return 75.0D;
			case 2:
				return 86.0D;
			case 3:
				return 72.0D;
			case 4:
				return 72.0D;
			case 5:
				return 55.0D;
			case 6:
				return 56.0D;
			case 7:
				return 56.0D;
			case 8:
				return 57.0D;
			case 9:
				return 60.0D;
			case 10:
				return 63.0D;
			default:
				return super.getShapeX(shape, index);
		}
	}

	/**
	 * line4 and line5 run 8 units right from (56,48) and (56,52). line7, line8 and line10 run 6
	 * units down from y 47 at x 57, 60 and 63, all to the left of the oval.
	 */
	@Override
	public double getShapeY(int shape, int index) {
		switch(shape) {
			case 1:
				return 50.0D;
			case 2:
				return 46.0D;
			case 3:
				return 47.0D;
			case 4:
				return 53.0D;
			case 5:
				return 40.0D;
			case 6:
				return 48.0D;
			case 7:
				return 52.0D;
			case 8:
				return 47.0D;
			case 9:
				return 47.0D;
			case 10:
				return 47.0D;
			default:
				return super.getShapeY(shape, index);
		}
	}

	@Override
	public Color getShapeLineColor(int shape, int index) {
		switch(shape) {
			case 1:
				return UtilitiesColor.maroon;
			case 3:
				return UtilitiesColor.maroon;
			case 4:
				return UtilitiesColor.maroon;
			case 5:
				return null;
			case 6:
				return UtilitiesColor.maroon;
			case 7:
				return UtilitiesColor.maroon;
			case 8:
				return UtilitiesColor.maroon;
			case 9:
				return UtilitiesColor.maroon;
			case 10:
				return UtilitiesColor.maroon;
			default:
				return super.getShapeLineColor(shape, index);
		}
	}

	@Override
	public Color getShapeFillColor(int shape, int index) {
		switch(shape) {
			case 1:
				// The oval turns gold once the port count is above zero and stays white while the
				// count is zero.
				if(this.in.count() > 0) {
					return UtilitiesColor.gold;
				}

				return UtilitiesColor.white;
			case 2:
				return UtilitiesColor.royalBlue;
			case 5:
				return null;
			default:
				return super.getShapeFillColor(shape, index);
		}
	}

	@Override
	public int getShapeLineStyle(int shape, int index) {
		switch(shape) {
			case 1:
				return 0;
			case 3:
				return 0;
			case 4:
				return 0;
			case 5:
				return 0;
			case 6:
				return 0;
			case 7:
				return 0;
			case 8:
				return 0;
			case 9:
				return 0;
			case 10:
				return 0;
			default:
				return super.getShapeLineStyle(shape, index);
		}
	}

	@Override
	public double getShapeLineDx(int shape, int index) {
		switch(shape) {
			case 3:
				return 6.0D;
			case 4:
				return 6.0D;
			case 6:
				return 8.0D;
			case 7:
				return 8.0D;
			case 8:
				return 0.0D;
			case 9:
				return 0.0D;
			case 10:
				return 0.0D;
			default:
				return super.getShapeLineDx(shape, index);
		}
	}

	@Override
	public double getShapeLineDy(int shape, int index) {
		switch(shape) {
			case 3:
				return 6.0D;
			case 4:
				return -6.0D;
			case 6:
				return 0.0D;
			case 7:
				return 0.0D;
			case 8:
				return 6.0D;
			case 9:
				return 6.0D;
			case 10:
				return 6.0D;
			default:
				return super.getShapeLineDy(shape, index);
		}
	}

	/**
	 * clickSensitiveArea is 30 by 20 from (55,40), spanning x 55 to 85 and y 40 to 60. That covers
	 * the oval (x 67 to 83, y 42 to 58) and every stroke.
	 */
	@Override
	public double getShapeWidth(int shape, int index) {
		switch(shape) {
			case 1:
				return 16.0D;
			case 5:
				return 30.0D;
			default:
				return super.getShapeWidth(shape, index);
		}
	}

	@Override
	public double getShapeHeight(int shape, int index) {
		switch(shape) {
			case 1:
				return 16.0D;
			case 5:
				return 20.0D;
			default:
				return super.getShapeHeight(shape, index);
		}
	}

	@Override
	public double getShapeRadiusX(int shape, int index) {
		switch(shape) {
			case 1:
				return 8.0D;
			case 5:
				return 5.0D;
			default:
				return super.getShapeRadiusX(shape, index);
		}
	}

	@Override
	public double getShapeRadiusY(int shape, int index) {
		switch(shape) {
			case 1:
				return 8.0D;
			case 5:
				return 5.0D;
			default:
				return super.getShapeRadiusY(shape, index);
		}
	}

	@Override
	public Object getShapeText(int shape, int index) {
		switch(shape) {
			case 2:
				// The counter shows the same in.count() that colours the oval.
				return format(this.in.count());
			default:
				return super.getShapeText(shape, index);
		}
	}

	@Override
	public Font getShapeFont(int shape, int index) {
		switch(shape) {
			case 2:
				return labelFont;
			default:
				return super.getShapeFont(shape, index);
		}
	}

	@Override
	public int getShapeTextAlignment(int shape, int index) {
		switch(shape) {
			case 2:
				return 0;
			default:
				return super.getShapeTextAlignment(shape, index);
		}
	}

	private void drawPorts(Panel panel, Graphics2D graphics) {
		this.drawPort(panel, graphics, 50, 50, -10, -20, null, this.in);
	}

	public void drawModelElements(Panel panel, Graphics2D graphics, boolean publicOnly) {
		// Draws the in port at (50,50), the same point that onClickModelAt tests for clicks.
		this.drawPort(panel, graphics, 50, 50, -10, -20, null, this.in);
	}

	private boolean inspectPortAt(Panel panel, double x, double y) {
		if(this.modelElementContains(x, y, 50.0D, 50.0D)) {
			panel.addInspect(50.0D, 50.0D, this, "in");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A click on the port point adds an inspect entry for "in" at (50,50) and reports the click as
	 * handled. Any other point returns false.
	 */
	public boolean onClickModelAt(Panel panel, double x, double y, int clickCount, boolean publicOnly) {
		boolean found = false;
		if(this.modelElementContains(x, y, 50.0D, 50.0D)) {
			panel.addInspect(50.0D, 50.0D, this, "in");
			found = true;
		}

		if(found) {
			return true;
		} else {
			return false;
		}
	}

	public String getNameOf(Port<?, ?> port) {
		// Only the in port has a name here; any other port gives null.
		return port == this.in?"in":null;
	}

	public TrainDispose(Engine engine, ActiveObject owner, ActiveObjectCollection<? extends TrainDispose> collection) {
		super(engine, owner, collection);
	}

	/**
	 * Plain variables and initial conditions are set before onCreate runs, so onCreate can read
	 * them.
	 */
	public void create() {
		this.setupPlainVariables_xjal();
		this.assignInitialConditions_xjal();
		this.onCreate();
	}

	/**
	 * The monitor starts before onStartup registers the port.
	 */
	public void start() {
		this.inMonitor.start();
		this.onStartup();
	}

	@Override
	public void onStartup() {
		super.onStartup();
		this.in.register();
	}

	public void setupPlainVariables_xjal() {
	}

	@Override
	public void onChange() {
		this.inMonitor.onChange();
	}

	/**
	 * The monitor and the port are torn down after the base cleanup, undoing what start and
	 * onStartup set up.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.inMonitor.onDestroy();
		this.in.unregister();
	}

	/**
	 * Default fields are written first, then the custom data; any failure is rethrown unchanged
	 * through sneakyThrow.
	 */
	private void writeObject(ObjectOutputStream stream) {
		try {
			stream.defaultWriteObject();
			this.writeCustomData(stream);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private void readObject(ObjectInputStream stream) {
		try {
			stream.defaultReadObject();
			// After the default read, the port and the monitor get this object back as their owner
			// before the remaining restore runs.
			this.in.restoreOwner(this);
			this.inMonitor.restoreOwner(this);
			this.finishReadObject_xjal(stream, TrainDispose.class);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * The cast to T does nothing at run time, which lets a checked exception leave methods that
	 * don't declare it. The method never returns normally; its return type only lets callers write
	 * throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
