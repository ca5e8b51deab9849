/*
 * Pairs a fired event with a weakly held producer, that producer's class and a new EventFuture,
 * letting the producer be garbage-collected while the event waits.
 */
package com.melnero.event;

class FiredEvent implements Event {
	private WeakRefX<Object> prod;
	private Class<?> prodClass;
	private Event evnt;
	private EventFuture evntFuture;
	
	public FiredEvent(Object prod, Event evnt) {
		if(prod == null) {
			this.prod = null;
			this.prodClass = null;
		} else {
			this.prod = new WeakRefX<Object>(prod);
			// Class is stored apart so it survives after the producer is collected.
			this.prodClass = prod.getClass();
		}
		this.evnt = evnt;
		this.evntFuture = new EventFuture();
	}
	
	public Object getProducer() {
		if(prod == null) return null;
		return prod.get();
	}
	
	public Class<?> getProducerClass() {
		return prodClass;
	}
	
	public Event getEvent() {
		return evnt;
	}
	
	public EventFuture getEventFuture() {
		return evntFuture;
	}

	@Override
	public String toString() {
		return "FiredEvent [prod=" + prod + ", evnt=" + evnt + "]";
	}
}
