package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * Stand-in for the host's condition monitor. While armed it tests its owner's testConditionOf on
 * start(), restart() and onChange(); once the condition holds it fires as an event of its own at
 * the current time (never inside the call that changed things), disarms, and calls the owner's
 * executeActionOf. The owner is transient: the owner's readObject gives it back with restoreOwner.
 */
public class EventCondition implements Serializable {

	private transient ActiveObject owner;
	private boolean armed;
	private DynamicEvent pending;

	public EventCondition(ActiveObject owner) { this.owner = owner; }

	public void start() { restart(); }

	public void restart() {
		armed = true;
		onChange();
	}

	public void onChange() {
		if (armed && pending == null && owner.testConditionOf(this))
			pending = new Fire(owner, this);
	}

	public void onDestroy() {
		armed = false;
		if (pending != null) pending.reset();
		pending = null;
	}

	public void restoreOwner(ActiveObject owner) { this.owner = owner; }

	private static final class Fire extends DynamicEvent {
		private final EventCondition condition;

		Fire(ActiveObject owner, EventCondition condition) {
			super(owner, 0);
			this.condition = condition;
		}

		@Override
		public void execute() {
			super.execute();
			condition.pending = null;
			condition.armed = false;
			condition.owner.executeActionOf(condition);
		}

		private static final long serialVersionUID = 1L;
	}

	private static final long serialVersionUID = 1L;
}
