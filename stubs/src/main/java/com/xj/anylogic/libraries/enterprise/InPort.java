package com.xj.anylogic.libraries.enterprise;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Port;

import java.util.LinkedList;

/**
 * Stand-in for the host block library's input port: entities that arrive wait in a queue, are
 * counted, and the owner's onChange() lets its monitors look at them.
 */
public class InPort extends Port<Object, Object> {

	private final LinkedList<Object> queue = new LinkedList<Object>();

	public InPort(ActiveObject owner) { super(owner); }

	@Override
	protected Port<?, ?> deliver(Object entity) {
		if (!isRegistered()) owner.error("An entity cannot enter " + owner.getFullName() + ": the block is not started");
		queue.addLast(entity);
		owner.onChange();
		return this;
	}

	public boolean isEntityReady() { return !queue.isEmpty(); }

	/** Takes the first waiting entity, or null if none waits */
	public Object getEntity() { return queue.pollFirst(); }

	boolean holds(Object entity) { return queue.contains(entity); }

	private static final long serialVersionUID = 1L;
}
