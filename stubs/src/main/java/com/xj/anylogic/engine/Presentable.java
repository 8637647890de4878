package com.xj.anylogic.engine;

/** Stand-in for the host's marker of objects that own presentation shapes. */
public interface Presentable {
}
