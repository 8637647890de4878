package com.xj.anylogic.engine;

import java.io.Serializable;
import java.util.PriorityQueue;

/**
 * Stand-in for the host engine's event scheduler, written for this library only: an event queue
 * ordered by time (events due at the same time run in the order they were scheduled) and the
 * current model time. Model time is in seconds unless the model says otherwise.
 */
public class Engine implements Serializable {

	private final PriorityQueue<DynamicEvent> queue = new PriorityQueue<DynamicEvent>();
	private double time;
	private long scheduled;
	/** Model time units in one minute (60 while model time is in seconds) */
	private final double minute;

	/** An engine whose model time is in seconds */
	public Engine() { this(60); }

	/** An engine whose model time unit is the given number of units per minute */
	public Engine(double unitsPerMinute) { this.minute = unitsPerMinute; }

	/** The current model time */
	public double time() { return time; }

	double minute() { return minute; }

	void schedule(DynamicEvent event, double delay) {
		event.time = time + Math.max(0, delay);
		event.seq = scheduled++;
		queue.add(event);
	}

	void cancel(DynamicEvent event) { queue.remove(event); }

	boolean isScheduled(DynamicEvent event) { return queue.contains(event); }

	/** Executes every event due up to the given model time and leaves the clock there */
	public void runUntil(double stopTime) {
		DynamicEvent next;
		while ((next = queue.peek()) != null && next.time <= stopTime) {
			queue.poll();
			time = next.time;
			next.execute();
		}
		time = Math.max(time, stopTime);
	}

	private static final long serialVersionUID = 1L;
}
