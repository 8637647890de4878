package com.xj.anylogic.engine;

import java.io.Serializable;

/** Stand-in for the host's collection of active objects: the blocks only pass it on. */
public class ActiveObjectCollection<T> implements Serializable {
	private static final long serialVersionUID = 1L;
}
