package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's presentation panel: it keeps the inspects that clicks add to it. */
public class Panel {

	private final List<String> inspects = new ArrayList<String>();

	/** Adds an inspect of the named element of the object, shown at (x, y) */
	public void addInspect(double x, double y, ActiveObject object, String name) {
		inspects.add(object.getFullName() + "." + name);
	}

	/** The inspects added so far, each as the full name of the inspected element */
	public List<String> getInspects() { return inspects; }
}
