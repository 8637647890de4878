package com.xj.anylogic.engine;

/** Stand-in for the host's located-in-2D marker. */
public interface Locatable2D {
}
