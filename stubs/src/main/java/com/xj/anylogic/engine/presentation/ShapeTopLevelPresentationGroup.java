package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

/** Stand-in for the host's top-level presentation group of an active object. */
public class ShapeTopLevelPresentationGroup extends Shape3DGroup {

	public ShapeTopLevelPresentationGroup(Presentable presentable) { super(presentable); }

	private static final long serialVersionUID = 1L;
}
