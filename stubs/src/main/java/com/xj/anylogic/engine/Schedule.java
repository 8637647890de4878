package com.xj.anylogic.engine;

import java.io.Serializable;

/** Stand-in for the host's schedule: model times, each with its value. */
public class Schedule<V> implements Serializable {

	private final double[] times;
	private final V[] values;

	public Schedule(double[] times, V[] values) {
		this.times = times;
		this.values = values;
	}

	public int size() { return times.length; }

	public double getTime(int i) { return times[i]; }

	public V getValue(int i) { return values[i]; }

	private static final long serialVersionUID = 1L;
}
