package com.melnero.utility.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * <code>BiDirCacheMap</code> is a subclass of {@link CacheMap} that provides an additional bi-directional 
 * Map from values to keys, making it convenient to implement caching schemes where there is a one-to-one 
 * mapping from key-to-value and value-to-key.  This is particularly useful for caches that store objects
 * of the form (id, object) and need to be able to find the id for any given object.
 * 
 * @param &lt;K&gt; the type of keys maintained by this map
 * @param &lt;V&gt; the type of mapped values
 */
public class BiDirCacheMap<K,V> extends CacheMap<K,V>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Maintain a reverse map from value to key in the cache.
	 */
	private final Map<V,K> reverse = new HashMap<V,K>();  // V-->K

	/**
	 * Create a new <code>BiDirCacheMap</code> with the specified maximum number of
	 * elements in the cache.
	 * @param aMaxSize the maximum number of elements in the cache
	 */
	public BiDirCacheMap(int aMaxSize)
	{
		super(aMaxSize);
	}
	
	/**
	 * Returns the key for the given value in the cache or null if no key is found.
	 * 
	 * @param aValue the value whose key you're looking for. 
	 * @return the key or null.
	 */
	public synchronized K getReverse(V aValue)
	{
		return this.reverse.get(aValue);
	}

	/**
	 * Overridden only to take this object's lock. In access order a get reorders entries, so it
	 * must not run at the same time as put or remove.
	 */
	@Override
	public synchronized V get(Object aKey)
	{
		return super.get(aKey);
	}

	@Override
	public synchronized V put(K aKey, V aValue)
	{
		// Any eviction inside super.put goes through removeEldestEntry below, which already drops
		// the evicted value's reverse entry. The prior value's reverse entry is dropped next, so
		// the reverse map keeps one entry per current value.
		V prior= super.put(aKey, aValue);
		if (prior != null)
		{
			reverse.remove(prior);
		}
		reverse.put(aValue, aKey);
		return prior;
	}

	@Override
	public synchronized void putAll(Map<? extends K, ? extends V> aMap)
	{
		for (Map.Entry<? extends K, ? extends V> entry : aMap.entrySet())
		{
			put(entry.getKey(), entry.getValue());
		}
	}
	
	@Override
	public synchronized V remove(Object aKey)
	{
		V removed= super.remove(aKey);
		if (removed != null)
		{
			reverse.remove(removed);
		}
		return removed;
	}

	@Override
	public synchronized void clear()
	{
		super.clear();
		reverse.clear();
	}

	@Override
	protected synchronized boolean removeEldestEntry(Map.Entry<K, V> aEntry)
	{
		// The superclass removes the eldest entry itself without calling remove(Object), so its
		// reverse entry has to be dropped here.
		if (super.removeEldestEntry(aEntry))
		{
			reverse.remove(aEntry.getValue());
			return true;
		}
		else
		{
			return false;
		}
	}
}
