package com.xj.anylogic.engine;

/** Stand-in for the host's located-in-3D objects. */
public interface Locatable3D extends Locatable2D {
	double getZ();

	double getZOffset();
}
