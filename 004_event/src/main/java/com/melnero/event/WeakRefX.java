/*
 * Weak reference that also records the referent's class.
 */
package com.melnero.event;

import java.lang.ref.WeakReference;

public class WeakRefX<T> extends WeakReference<T> {
	private final Class<?> referentClass;

	public WeakRefX(T referent) {
		super(referent);
		if(referent == null) {
			this.referentClass = null;
		} else {
			this.referentClass = referent.getClass();
		}
	}

	@Override
	public String toString() {
		T t = get();
		// Double brackets mean the referent was cleared or null; only the remembered class is
		// shown.
		if(t == null) return "<<" + referentClass + ">>";
		return "<" + t + ">";
	}
}
