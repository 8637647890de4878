package com.xj.anylogic.engine;

import com.xj.anylogic.engine.presentation.Panel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stand-in for the host's active object, written for this library only: the life cycle the blocks
 * call, model errors, time, names, condition hooks, and the defaults of the presentation hooks that
 * the blocks override.
 */
public class ActiveObject implements Presentable, Serializable {

	private final Engine engine;
	private ActiveObject owner;

	public ActiveObject(Engine engine, ActiveObject owner, ActiveObjectCollection<?> collection) {
		this.engine = engine;
		this.owner = owner;
	}

	// ---- life cycle

	public void setParametersToDefaultValues() { }

	public void create() {
		assignInitialConditions_xjal();
		onCreate();
	}

	public void start() { onStartup(); }

	public void assignInitialConditions_xjal() { }

	public void onCreate() { }

	public void onStartup() { }

	public void onChange() { }

	public void onDestroy() { }

	/** Stops the model with the given message */
	public void error(String text) { throw new RuntimeException(text); }

	// ---- time and names

	public Engine getEngine() { return engine; }

	public double time() { return engine.time(); }

	/** Model time units in one minute */
	public double minute() { return engine.minute(); }

	public String format(double value) { return Utilities.format(value); }

	/** The owner's full name and the name the owner gives this object; "root" for the top object */
	public String getFullName() {
		return owner == null ? "root" : owner.getFullName() + "." + owner.getNameOf(this);
	}

	public String getNameOf(ActiveObject child) { return null; }

	public void restoreOwner(ActiveObject owner) { this.owner = owner; }

	// ---- conditions

	public String getNameOf(EventCondition condition) { return null; }

	public boolean testConditionOf(EventCondition condition) { return false; }

	public void executeActionOf(EventCondition condition) { }

	// ---- persistence: the stand-in keeps nothing outside the serialized fields

	protected void writeCustomData(ObjectOutputStream out) throws IOException { }

	protected void finishReadObject_xjal(ObjectInputStream in, Class<?> level) throws IOException, ClassNotFoundException { }

	// ---- presentation

	/** Paints a port as a small square with its count beside it */
	public void drawPort(Panel panel, Graphics2D g, double x, double y, double dx, double dy, String label, Port<?, ?> port) {
		g.setColor(Color.darkGray);
		g.fillRect((int) Math.round(x) - 3, (int) Math.round(y) - 3, 6, 6);
		g.drawString(label != null ? label : port.toString(), (float) (x + dx), (float) (y + dy));
	}

	/** Paints a parameter as its name and value */
	public void drawParameter(Panel panel, Graphics2D g, double x, double y, double dx, double dy, String name, Object value, int style) {
		g.setColor(Color.darkGray);
		g.fillOval((int) Math.round(x) - 3, (int) Math.round(y) - 3, 6, 6);
		g.drawString(name + " = " + value, (float) (x + dx), (float) (y + dy));
	}

	/** True when the point is within a few pixels of a model element drawn at (ex, ey) */
	public boolean modelElementContains(double x, double y, double ex, double ey) {
		return Math.abs(x - ex) <= 5 && Math.abs(y - ey) <= 5;
	}

	public int[] getShapeGroupContent(int id) { return null; }

	public String getNameOfShape(int id) { return null; }

	public int getShapeType(int id) { return 0; }

	public boolean isShapeVisible(int id) { return true; }

	public double getShapeX(int id, int index) { return 0; }

	public double getShapeY(int id, int index) { return 0; }

	public Color getShapeLineColor(int id, int index) { return null; }

	public Color getShapeFillColor(int id, int index) { return null; }

	public int getShapeLineStyle(int id, int index) { return 0; }

	public double getShapeLineWidth(int id, int index) { return 1; }

	public double getShapeLineDx(int id, int index) { return 0; }

	public double getShapeLineDy(int id, int index) { return 0; }

	public double getShapeWidth(int id, int index) { return 0; }

	public double getShapeHeight(int id, int index) { return 0; }

	public double getShapeRadiusX(int id, int index) { return 0; }

	public double getShapeRadiusY(int id, int index) { return 0; }

	public int getShapeNPoints(int id, int index) { return 0; }

	public double[] getShapePointsDx(int id, int index) { return null; }

	public double[] getShapePointsDy(int id, int index) { return null; }

	public Object getShapeText(int id, int index) { return null; }

	public Font getShapeFont(int id, int index) { return null; }

	public int getShapeTextAlignment(int id, int index) { return 0; }

	public boolean onShapeClick(int id, int index, double x, double y) { return false; }

	private static final long serialVersionUID = 1L;
}
