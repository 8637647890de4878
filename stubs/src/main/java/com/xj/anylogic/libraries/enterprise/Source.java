/*
 * Drives arrivals through one pending DynamicEvent held in arrival: start() creates it, its
 * execute() calls onArrival with the schedule index, and onArrival makes entities through arrive()
 * and then schedules the next event while any remain. onDestroy() resets any event still pending.
 * Under limitArrivals, the arrived counter stops output once it reaches maxArrivals. After
 * deserialization, readObject() hands the output port its owner again.
 */
package com.xj.anylogic.libraries.enterprise;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.DynamicEvent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Schedule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Stand-in for the host block library's source, written for this library only. It makes entities
 * by arrival type 1 (the first at start, then every interarrivalTime()), 4 (only by inject) or 6 (at
 * each time of arrivalSchedule, that many), within maxArrivals when limitArrivals is set. Each
 * arrival calls newEntity(), then onExit(entity), then out.take(entity).
 */
public class Source<E extends Entity> extends ActiveObject {

	public int arrivalType;
	public double rate;
	public Schedule<Double> rateSchedule;
	public double[] rateTable;
	public Schedule<Integer> arrivalSchedule;
	public double[] arrivalTable;
	public boolean modifyRate;
	public boolean limitArrivals;
	public int maxArrivals;
	public boolean uniqueShape;
	public boolean enableRotation;
	public boolean enableVerticalRotation;

	public OutPortPush out = new OutPortPush(this);

	/** The pending arrival, if any */
	public final Arrival arrival = new Arrival();

	private int arrived;

	public Source(Engine engine, ActiveObject owner, ActiveObjectCollection<?> collection) {
		super(engine, owner, collection);
	}

	public double _rate_DefaultValue_xjal() { return 1; }

	public Schedule<Double> _rateSchedule_DefaultValue_xjal() { return null; }

	public double[] _rateTable_DefaultValue_xjal() { return null; }

	public double[] _arrivalTable_DefaultValue_xjal() { return null; }

	public boolean _modifyRate_DefaultValue_xjal() { return false; }

	public boolean _uniqueShape_DefaultValue_xjal() { return false; }

	public boolean _enableRotation_DefaultValue_xjal() { return false; }

	public boolean _enableVerticalRotation_DefaultValue_xjal() { return false; }

	public void set_arrivalType(int v) { arrivalType = v; onChange(); }

	public void set_arrivalSchedule(Schedule<Integer> v) { arrivalSchedule = v; onChange(); }

	public void set_limitArrivals(boolean v) { limitArrivals = v; onChange(); }

	public void set_maxArrivals(int v) { maxArrivals = v; onChange(); }

	/** Model time between arrivals of type 1 */
	public double interarrivalTime() { return minute(); }

	@SuppressWarnings("unchecked")
	public E newEntity() { return (E) new Entity(); }

	public void onExit(E entity) { }

	@Override
	public void start() {
		out.register();
		if (arrivalType == 1)
			arrival.pending = new ArrivalEvent(this, 0, 0);
		else if (arrivalType == 6)
			scheduleFromSchedule(0);
		onStartup();
	}

	/** Makes n entities now */
	public void inject(int n) {
		for (int i = 0; i < n; i++)
			arrive();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (arrival.pending != null) arrival.pending.reset();
		out.unregister();
	}

	private void arrive() {
		if (limitArrivals && arrived >= maxArrivals) return;
		arrived++;
		E entity = newEntity();
		onExit(entity);
		out.take(entity);
	}

	private void scheduleFromSchedule(int index) {
		if (arrivalSchedule == null || index >= arrivalSchedule.size()) return;
		arrival.pending = new ArrivalEvent(this, arrivalSchedule.getTime(index) - time(), index);
	}

	private void onArrival(int index) {
		arrival.pending = null;
		if (arrivalType == 1) {
			arrive();
			if (!limitArrivals || arrived < maxArrivals)
				arrival.pending = new ArrivalEvent(this, interarrivalTime(), 0);
		} else if (arrivalType == 6) {
			inject(arrivalSchedule.getValue(index));
			scheduleFromSchedule(index + 1);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		out.restoreOwner(this);
	}

	/** The source's arrival process as the blocks see it */
	public final class Arrival implements Serializable {
		private DynamicEvent pending;

		public boolean isActive() { return pending != null && pending.isActive(); }

		private static final long serialVersionUID = 1L;
	}

	private static final class ArrivalEvent extends DynamicEvent {
		private final int index;

		ArrivalEvent(Source<?> source, double delay, int index) {
			super(source, delay);
			this.index = index;
		}

		@Override
		public void execute() {
			super.execute();
			((Source<?>) getActiveObject()).onArrival(index);
		}

		private static final long serialVersionUID = 1L;
	}

	private static final long serialVersionUID = 1L;
}
