package com.xj.anylogic.libraries.enterprise;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Port;

/**
 * Stand-in for the host block library's pushing output port: take() counts an entity and hands it
 * to the connected port at once.
 */
public class OutPortPush extends Port<Object, Object> {

	private Port<?, ?> lastDestination;
	private Object lastEntity;

	public OutPortPush(ActiveObject owner) { super(owner); }

	public void take(Object entity) {
		lastEntity = entity;
		lastDestination = accept(entity);
	}

	/** True while the last entity pushed out still waits, untaken, at the port that received it */
	public boolean timeViolation() {
		return lastDestination instanceof InPort && ((InPort) lastDestination).holds(lastEntity);
	}

	private static final long serialVersionUID = 1L;
}
