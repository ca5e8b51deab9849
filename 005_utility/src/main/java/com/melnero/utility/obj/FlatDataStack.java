package com.melnero.utility.obj;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * A representation of a stack of data maps as a flat Map interface.
 */
public class FlatDataStack extends DataMap {
	
	/**
	 * Local entries live in the inherited map and shadow the wrapped stack. Inherited put and
	 * remove touch only the locals, so the stack is never written through this map.
	 */
	private static final long serialVersionUID = 1L;

	
	/**
	 * Inherited toString and toJson call keySet and get, so they render the merged view rather
	 * than only the locals.
	 */
	private final DataStack stack;
	
	
	/**
	 * Create a new instance with no data stack.
	 * 
	 * @param aType the aType for this instance.
	 */
	public FlatDataStack(String aType) {
		super(aType);
		this.stack = new DataStack();
	}
	
	
	/**
	 * Create a new instance with the specify data stack.
	 * 
	 * @param aType the aType for this instance.
	 * @param aStack the stack of maps to wrap.
	 */
	public FlatDataStack(String aType, List<? extends DataMap> aStack) {
		super(aType);
		// Copies the list into a new DataStack. The maps themselves are shared, not copied.
		this.stack = new DataStack(aStack);
	}
	
	
	/**
	 * @return the stack wrapped by this instance.
	 */
	public DataStack getStack() {
		// Returns the live stack. Pushing or popping on it changes what get and keySet see.
		return this.stack;
	}
	
	
	/**
	 * {@inheritDoc}
	 * Will search the stack from most recently put values/locals to the
	 * least recently.
	 */
	@Override
	public Serializable get(Object aKey) {
		// Example: with locals {a=1} and stack maps {a=2, b=3} and {b=4}, from bottom to top,
		// get("a") is 1 and get("b") is 4.
		if(super.containsKey(aKey)) {
			return super.get(aKey);
		} else {
			ListIterator<DataMap> i = this.stack.listIterator(this.stack.size());
			while(i.hasPrevious()) {
				DataMap map = i.previous();
				if(map.containsKey(aKey)) return map.get(aKey);
			}
		}
		
		return null;
	}
	
	
	/**
	 * An alias for {@link #get(Object)}.
	 * 
	 * @param aKey the key to look for in the stack.
	 * @return the appropriate value or null otherwise.
	 */
	public Serializable getVal(Object aKey) {
		return get(aKey);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsKey(Object aKey) {
		// Answers from the merged key set, so keys found only in the stack count.
		return this.keySet().contains(toKey(aKey));
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> keySet() {
		// Rebuilt on every call, so size, isEmpty and containsKey cost time proportional to all
		// keys in the locals and the stack.
		Set<String> keys = new HashSet<String>();
		keys.addAll(super.keySet());
		keys.addAll(this.stack.keySet());
				
		return keys;
	}
	
	
	/**
	 * This method will retrieve a copy of all the local key/values.  This Map
	 * will not retain a reference back to the stack or keep in sync with this
	 * instance.  Due to the fact that the values can be changed once extracted,
	 * it is recommended that you be aware of the implications if you change/modify
	 * objects returned by this class.
	 * 
	 * @return a snapshot of all the values placed locally in this instance.
	 */
	public DataMap getLocals() {
		// Typed "[locals]". The values are shared; only the map is new.
		DataMap locals = new DataMap("[locals]");
		for(String key : super.keySet()) {
			locals.put(key, super.get(key));
		}
		
		return locals;
	}
	
	
	/**
	 * {@inheritDoc}
	 * Will return a copy of all the key/values represented by this object.  This
	 * Map will not retain a reference back to the stack or keep in sync with this
	 * instance.  Due to the fact that the values can be changed once extracted,
	 * it is recommended that you be aware of the implications if you change/modify
	 * objects returned by this class.
	 */
	@Override
	public Set<java.util.Map.Entry<String, Serializable>> entrySet() {
		Set<java.util.Map.Entry<String, Serializable>> entries = new HashSet<java.util.Map.Entry<String, Serializable>>();
		for(String key : keySet()) {
			// Each value comes from get, so a local value replaces any stacked one under the same
			// key.
			entries.add(new FlatMapEntry<String, Serializable>(key, get(key)));
		}
		
		return entries;
	}
	
	
	/**
	 * Not supported; always throws an {@link UnsupportedOperationException}.
	 */
	@Override
	public Collection<Serializable> values() {
		throw new UnsupportedOperationException("not implemented");
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		return keySet().isEmpty();
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int size() {
		// Counts distinct keys, so a key present in both the locals and the stack counts once.
		return keySet().size();
	}
	
	
	/**
	 * Not supported; always throws an {@link UnsupportedOperationException}.
	 */
	@Override
	public boolean containsValue(Object aKey) {
		throw new UnsupportedOperationException("not implemented");
	}
	
	
	/**
	 * An immutabe version of a Map.Entry interface for the values represented by
	 * this class.  The setValue method will always throw an unsupported operation
	 * exception.
	 */
	private static final class FlatMapEntry<k, v extends Serializable> implements Map.Entry<String, Serializable> {
		
		private final String key;
		
		private final Serializable value;
		
		
		FlatMapEntry(String aKey, Serializable aValue) {
			this.key = aKey;
			this.value = aValue;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getKey() {
			return this.key;
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public Serializable getValue() {
			return this.value;
		}
		
		
		/**
		 * {@inheritDoc}
		 * This will always throw an {@link UnsupportedOperationException}
		 */
		@Override
		public Serializable setValue(Serializable aValue) {
			throw new UnsupportedOperationException("cannot set FlatDataStack values through FlatMapEntry");
		}
		
	}
	
}
