package com.xj.anylogic.engine.presentation;

/** Stand-in for the host's 3D line kind; the library only tells it apart from the others. */
public class Shape3DLine extends Shape {
	private static final long serialVersionUID = 1L;
}
