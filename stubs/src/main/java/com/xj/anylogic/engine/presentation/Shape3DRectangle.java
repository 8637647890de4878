package com.xj.anylogic.engine.presentation;

/** Stand-in for the host's 3D rectangle (a box from z up zHeight), painted as its top view. */
public class Shape3DRectangle extends ShapeRectangle {

	private double z, zHeight;

	public void setZ(double z) { this.z = z; }

	public void setZHeight(double zHeight) { this.zHeight = zHeight; }

	private static final long serialVersionUID = 1L;
}
