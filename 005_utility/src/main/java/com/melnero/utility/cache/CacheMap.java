package com.melnero.utility.cache;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * CacheMap is a subclass of {@link java.util.LinkedHashMap} that implements a simple but efficient 
 * cache with a LRU (least-recently-used) eviction scheme.  
 * <p>
 * Classes needing a single threaded map or cache can either use a {@link ThreadLocal} wrapped around
 * this class directly or use it as an internal Map which they protect by synchronized methods   
 * <p>
 * Use {@link CacheMap#CacheMap(int)} to specify the max size for the cache.
 * 
 * @param &lt;K&gt; the type of keys maintained by this map
 * @param &lt;V&gt; the type of mapped values
 */
public class CacheMap<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Singleton map for keeping track of all the usages of CacheMap in the system. 
	 */
	private static final Map<String, WeakReference<CacheMap>> INSTANCES= new LinkedHashMap<String, WeakReference<CacheMap>>();

	/**
	 * The maximum size of the map.
	 */
	protected final int maxSize;

	/**
	 * Creates a new {@link CacheMap} with the specified max cache size.
	 * @param aMaxSize the maximum size of the cache
	 */
	public CacheMap(int aMaxSize)
	{
		// Access order makes get() move the entry to the end, so even a read changes the map.
		// Calling get() while iterating throws ConcurrentModificationException.
		super(aMaxSize, 0.75f, true); // true means access-order not insertion order
		maxSize = aMaxSize;
		// stack[0] is this constructor and stack[1] is its caller, so instances are keyed by
		// creation site. For a subclass, that caller is the subclass constructor. A later map from
		// the same site replaces the earlier one in the report.
		Exception e= new RuntimeException();
		StackTraceElement[] stack= e.getStackTrace();		
		// Same lock as the static synchronized getCacheSizeReport.
		synchronized (CacheMap.class)
		{
			INSTANCES.put(stack[1].toString(), new WeakReference<CacheMap>(this));
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
	protected boolean removeEldestEntry(final Map.Entry<K, V> aEntry)
    {
       // Called after each insert. With maxSize 100, the 101st distinct key evicts the least
       // recently accessed entry.
       return size() > maxSize;
    }

    /**
     * Returns a synchronized version of this CacheMap as specified
     *  in {@link Collections#synchronizedMap(Map)}
     * @return a synchronized map
     * @see Collections#synchronizedMap(Map)
     */
    public Map<K, V> synchronize()
    {
    	return Collections.synchronizedMap(this);
    }
    
	/**
	 * Used for identifying object serialization errors.  Don't serialize a CacheMap (or 
	 * any map) that has a non-serializable object as a value.  
	 * @param aStream the stream into which the object should be written.
	 * @throws IOException if this object cannot be serialized 
	 */
	private void writeObject(ObjectOutputStream aStream) throws IOException 
	{
		System.out.println("## serialization of "+getClass());
		try
		{
			aStream.defaultWriteObject();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			System.out.println("offending map: "+toString());
			throw ex;
		}
	}

	/**
	 * Show the types of the first key and value in the cache along with size.
	 * @return show the types of the first key and value in the cache along with size.
	 */
	@Override
	public synchronized String toString()
	{
		if(isEmpty())
		{
			return("CacheMap<K,V> 0 elements");
		}
		
		// Iteration starts at the least recently accessed entry, and iterating does not reorder.
		Map.Entry<K,V> first= this.entrySet().iterator().next();
		String key= "[null]";
		if(first.getKey()!=null)
		{
			key= first.getKey().getClass().getSimpleName();
		}
		String val= "[null]";
		if(first.getValue()!=null)
		{
			val= first.getValue().getClass().getSimpleName();
		}			
		return "CacheMap<"+key+","+val+"> "+size()+" elements";
	}
	
	/**
	 * This can be used in production to keep track of the size of all in memory caches in the system.
	 * @return the type and size of all unique CacheMap caches in the system.
	 */
	public static synchronized String getCacheSizeReport()
	{
		// Copy the keys, because entries for collected maps are removed inside the loop.
		Set<String> keys= new HashSet<String>();
		keys.addAll(INSTANCES.keySet());
		
		StringBuilder str= new StringBuilder();
		for(String key : keys)
		{
			CacheMap map= INSTANCES.get(key).get();
			if(map==null)
			{
				System.out.println("removing unused CacheMap: "+key);
				INSTANCES.remove(key);
			}
			else
			{
				str.append(map).append(" from ").append(key).append("\n");
			}
		}
		return str.toString();
	}
}
