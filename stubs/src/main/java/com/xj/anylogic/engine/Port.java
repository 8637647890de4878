package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * Stand-in for the host's port: an entity passed to it is counted and handed on to the port it is
 * connected with (the model's wiring), or to the outer port that mapped it. The owner is transient:
 * the owner's readObject gives it back with restoreOwner.
 */
public class Port<I, O> implements Serializable {

	protected transient ActiveObject owner;
	private Port<?, ?> connected;
	private int count;
	private boolean registered;

	public Port(ActiveObject owner) { this.owner = owner; }

	/** Entities passed to this port go on to the given one */
	public void connect(Port<?, ?> destination) { connected = destination; }

	/** What leaves the inner port leaves through this one */
	public void map(Port<?, ?> inner) { inner.connected = this; }

	/** The number of entities passed through this port */
	public int count() { return count; }

	public void register() { registered = true; }

	public void unregister() { registered = false; }

	protected boolean isRegistered() { return registered; }

	public void restoreOwner(ActiveObject owner) { this.owner = owner; }

	/** Counts the entity and hands it on; returns the port that keeps it */
	protected Port<?, ?> accept(Object entity) {
		count++;
		return deliver(entity);
	}

	protected Port<?, ?> deliver(Object entity) {
		if (connected == null) owner.error("An entity cannot leave " + owner.getFullName() + ": its port is not connected");
		return connected.accept(entity);
	}

	@Override
	public String toString() { return String.valueOf(count); }

	private static final long serialVersionUID = 1L;
}
