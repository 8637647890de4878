package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * Stand-in for the host's dynamic event: scheduled on creation at the owner's current time plus the
 * delay; the engine calls execute() when it is due, unless reset() cancelled it before.
 */
public class DynamicEvent implements Serializable, Comparable<DynamicEvent> {

	private final ActiveObject owner;
	double time;
	long seq;

	public DynamicEvent(ActiveObject owner, double delay) {
		this.owner = owner;
		owner.getEngine().schedule(this, delay);
	}

	/** The event action; subclasses call super.execute() first */
	public void execute() { }

	/** Cancels the event if it is still pending */
	public void reset() { owner.getEngine().cancel(this); }

	/** True while the event waits to be executed */
	public boolean isActive() { return owner.getEngine().isScheduled(this); }

	/** Model time left until the event is due (0 once it is due) */
	public double getRest() { return Math.max(0, time - owner.getEngine().time()); }

	public ActiveObject getActiveObject() { return owner; }

	@Override
	public int compareTo(DynamicEvent other) {
		int byTime = Double.compare(time, other.time);
		return byTime != 0 ? byTime : Long.compare(seq, other.seq);
	}

	private static final long serialVersionUID = 1L;
}
