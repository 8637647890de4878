package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

/** Stand-in for the host's 3D shape group; painted as its top view. */
public class Shape3DGroup extends ShapeGroup {

	public Shape3DGroup(Presentable presentable) { super(presentable); }

	private static final long serialVersionUID = 1L;
}
