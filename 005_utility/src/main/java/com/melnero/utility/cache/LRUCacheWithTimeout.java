package com.melnero.utility.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A HashMap based LRU (Least-Recently-Used) cache, similar to {@link java.util.LinkedHashMap}.
 * <p/>
 * LRUCacheWithTimeout&lt;K,V&gt; is a hash table and doubly-linked list implementation of a cache. It is
 * equivalent to a LinkedHashMap in access order.
 * <p>
 * Support is also made for timing out the cache based on the idle time of a cache element: 
 * <ul>
 * <li> {@link #maxElemLifeMsec} is a timeout that applies to elements in the map.  If an element stays
 * in the map for a time longer than this value, it can be evicted.</li>
 * </ul>
 * This cache takes a maximum size param in its constructor to prevent overflowing the VM.  When the number of
 * elem is over the configured max size, they are automatically removed in LRU order.  Use
 * {@link LRUCacheWithTimeout#LRUCacheWithTimeout(int,int)} to specify the max size for the cache.
 * 
 * @param &lt;K&gt; type parameter specifying the type of keys in the cache
 * @param &lt;V&gt; type parameter specifying the type of values in the cache
 */
public class LRUCacheWithTimeout<K,V> 
{
	private static final long serialVersionUID = 1L;

	/**
	 * Class logger.
	 */
	private static final Logger log = LogManager.getLogger(LRUCacheWithTimeout.class.getSimpleName());
  
	/**
	 * The maximum size of the map.
	 */
	protected final int maxSize;
	
	/**
	 * This param configures the max TTL for an element in the map.  If an element stays
	 * in the map for a time longer than this value, it can be evicted.  This is a soft limit.
	 * Elements are only evicted on calls to {@link #removeTimedOut()}, {@link #get(Object)},
	 * {@link #put(Object, Object)}, {@link #putAll(Map)} or {@link #remove(Object)}.
	 */
	protected final long maxElemLifeMsec;
	
	/**
	 * Counter for the hit count in get().
	 * This is also used to make periodic calls to {@link LRUCacheWithTimeout#removeTimedOut()}.
	 */
	private final AtomicLong hitCount;
	
	/**
	 * Counter for the miss count in get().
	 */
	private final AtomicLong missCount;
	
	/**
	 * The log-level at which stats will be logged.
	 */
	private Level logLevelForStats;

	/**
	 * The most recently accessed/modified element.
	 */
	private Node<K,V> newest;
	
	/**
	 * The least recently accessed/modified element.
	 */
	private Node<K,V> oldest;
	
	/**
	 * The the backing store for the cache.
	 */
	private final Map<K, Node<K,V>> map;
	
	/**
	 * A Node represents an element in the cache.
	 *
	 * @param <K> type parameter specifying the type of keys in the cache
	 * @param <V> type parameter specifying the type of values in the cache
	 */
	private static class Node<K,V> 
	{
		/**
		 * The key.
		 */
		K key;
		
		/**
		 * The value.
		 */
		V value;
		
		/**
		 * The time this node was last updated, used for checking expiration.
		 */
		long time;
		
		/**
		 * The next newer node or null if this is the newest element.
		 */
		Node<K,V> newer;
		
		/**
		 * The next oldest node or null if this is the oldest element.
		 */
		Node<K,V> older;

		/**
		 * @see Node 
		 * @param key the key for this element 
		 * @param value the value for this element
		 * @param time the time that the element was created for checking expiration later
		 */
		Node(K key, V value, long time) 
		{
			this.key= key;
			this.value= value;
			this.time= time;
			this.newer= null;
			this.older= null;
		}

		@Override
		public String toString()
		{
			return "<LRUCacheWithTimeout.Node: key="+key+", val="+value+", time="+time+">"; 
		}
	}
	
	/**
	 * Creates a new cache with the specified max cache size and TTL in seconds.
	 * @param aMaxSize the maximum number of elements in the cache
	 * @param maxElemLifeSeconds the maximum number of seconds that an element
	 * can live in the cache before it can be evicted.
	 */
	public LRUCacheWithTimeout(int aMaxSize, int maxElemLifeSeconds)
	{
		this.maxSize= aMaxSize;
		// The long literal makes the product long. 3600 seconds gives 3,600,000 msec, and limits
		// past about 2,147,483 seconds do not overflow int.
		this.maxElemLifeMsec= maxElemLifeSeconds * 1000L;
		this.map= new HashMap<K, Node<K,V>>(aMaxSize);
		this.newest= null;
		this.oldest= null;
		this.hitCount= new AtomicLong(0L);
		this.missCount= new AtomicLong(0L);
		this.logLevelForStats= Level.DEBUG;
	}
	
	/**
	 * Is this cache empty?
	 * @return true if the cache is empty
	 */
	public synchronized boolean isEmpty()
	{
		// addNewest and detach keep this invariant: newest, oldest and map are all empty or all
		// non-empty.
		if (newest == null)
		{
			assert( oldest == null);
			assert( map.isEmpty());
			return true;
		}
		else 
		{
			assert( oldest != null);
			assert( !map.isEmpty());
			return false;
		}
	}
	
	/**
	 * Make the node newest by updating previous pointers so that this element will not
	 * be evicted next.  As a side effect, also update the time to (now).
	 * @param node the node to be made most recently accessed/modified
	 * @param now the current time  
	 */
	private void makeNewest(Node<K,V> node, long now)
	{
		// Every move to the front stamps the current time, so times never decrease from oldest to
		// newest as long as the clock does not step back. The timeout therefore measures idle time
		// since the last get or put, and removeTimedOut can stop at the first unexpired node.
		node.time= now;
		// detach must come first. addNewest assumes the node is unlinked and would otherwise leave
		// its old neighbours pointing at it.
		detach(node);  // Clears this node's next/prev pointer
		addNewest(node);
	}
	
	/**
	 * Add the new node at the head of the list.
	 * @param n the node to be added.
	 */
	private void addNewest(Node<K,V> n)
	{		
		n.newer= null;
		n.older= null;
		if (newest == null)
		{
			newest= n;
			assert( oldest == null);
			oldest= n;
		}
		else
		{
			newest.newer= n;
			n.older= newest;
			newest= n;
		}
	}
	
	/**
	 * Remove the node from the list, but do not change the map.
	 * @param n the node to be detached from the linked list.
	 */
	private void detach(Node<K,V> n)
	{
		// Single-element list: removing the node empties the list.
		if (n == newest && n == oldest)
		{  
			newest= null;
			oldest= null;
		}
		else if (n == newest)
		{  // newest= n.older 
			// n.older is non-null here because n is not also the oldest.
			newest= n.older;
			newest.newer= null;
		}
		else if( n == oldest)
		{  // oldest= n.newer
			oldest= n.newer;
			oldest.older= null;
		}
		else
		{ 
			n.older.newer= n.newer;
			n.newer.older= n.older;
		}

		// Unlink fully so addNewest starts from a clean node.
		n.newer= null;
		n.older= null;
	}
	
	/**
	 * Removes the eldest element in the cache if it has been in the cache
	 * longer than thresholdMsec.
	 * @param thresholdMsec the maximum number of msec allowable in the cache
	 * @param now the current time
	 * @return the removed node or null if no element was removed
	 */
	private Node<K,V> removeOlderThan(long thresholdMsec, long now)
	{
		if (oldest == null)
		{
			return null;
		}
		
		// The test is strictly greater: with a 60000 msec limit, a node idle exactly 60000 msec
		// stays.
		final long idleTime= (now - oldest.time);
		if (idleTime > thresholdMsec)
		{
			final Node<K,V> oldestNode= oldest;
			if (log.isDebugEnabled())
			{
				log.debug("Removing "+oldestNode+" that is "+idleTime+" msec idle");
			}
			
			// detach leaves the map alone, so the key is removed from the map explicitly.
			this.map.remove(oldestNode.key);
			detach(oldestNode);
			return oldestNode;
		}
		return null;
	}
	
	/**
	 * Returns a copy (snapshot) of the keys in the cache.
	 * @return a copy of the keys in the cache
	 */
	public synchronized Set<K> getKeySetCopy()
	{
		return new HashSet<K>(this.map.keySet());	
	}

	/**
	 * Getter for the log level used in logStats.
	 * @return the logLevelForStats
	 */
	public Level getLogLevelForStats()
	{
		return logLevelForStats;
	}

	/**
	 * Setter for the log level used in logStats.
	 * @param logLevelForStats the logLevelForStats to set
	 */
	public void setLogLevelForStats(Level logLevelForStats)
	{
		this.logLevelForStats= logLevelForStats;
	}

	/**
	 * Remove all items from the cache.
	 */
	public synchronized void clear()
	{
	  log.debug("clear");
	  this.map.clear();
	  this.newest= null;
	  this.oldest= null;
	  // Statistics restart along with the contents.
	  this.hitCount.set(0L);
	  this.missCount.set(0L);
	}

	/**
	 * For debugging purposes.
	 */
	synchronized void verify()
	{
		if (log.isDebugEnabled())
		{
			log.debug("newest="+newest+", oldest="+oldest+", map.size="+map.size());
		}
		
		if (newest == null)
		{
			assert( oldest == null);
			assert( map.isEmpty());
		}
		else
		{
			Node<K,V> n;
			for (n= newest; n != oldest; n= n.older)
			{
				assert( n.time >= n.older.time);
			}
			assert( n == oldest);
			for (; n != newest; n= n.newer)
			{
				assert( n.time <= n.newer.time);
			}
			assert( n == newest);
		}
	}
	
	/* for debugging */
	synchronized void logList() 
	{
		if (log.isDebugEnabled())
		{
			Node<K,V> n= newest;
			int i= 0;
			while (n != null)
			{
				log.debug("["+(i++)+"]"+n);
				n= n.older;
			}
		}
	}
	
	/**
	 * Get the value for the key from the cache.
	 * @param key the key for the cache element
	 * @return the value for the key from the cache.
	 */
	public synchronized V get(K key)
	{
		V retVal= null;
		
		// containsKey is used rather than a null test, so a key stored with a null value still
		// counts as a hit and returns null.
		if (this.map.containsKey(key))
		{
			//find the node in the LinkedList to make newest
			final Node<K,V> node= this.map.get(key);
			// A read refreshes the element's time, which extends its life.
			makeNewest(node, System.currentTimeMillis());
			
			retVal = node.value;
			final long n= hitCount.incrementAndGet();
			// Every maxSize-th hit also sweeps expired elements; with maxSize 100 that is hits
			// 100, 200 and so on. maxSize must be non-zero here, or the modulo throws
			// ArithmeticException. clear() resets this counter.
			if (n % this.maxSize == 0L)
			{
				removeTimedOut();
			}
		}
		else
		{
		    missCount.incrementAndGet();
		}
		return retVal;
	}

	/**
	 * Check if the key is present in the cache.
	 * @param key the key for the cache element
	 * @return true if the key is present in the cache
	 */
	public synchronized boolean contains(K key)
	{
		return this.map.containsKey(key);
	}
	
	/**
	 * Put a new element in the cache.  If the cache is full, the least
	 * recently used element is evicted.
	 * @param key the key for the element to insert
	 * @param val the element to insert
	 * @return the value for the key that was already in the cache before this put -- 
	 * otherwise null if the key was not in the cache before 
	 */
	public synchronized V put(K key, V val)
	{
		// Expired elements are purged first so they free space before the capacity check.
		removeTimedOut();
		return put(System.currentTimeMillis(), key, val);
	}
	
	/**
	 * Put a new element in the cache.  If the cache is full, the least
	 * recently used element is evicted.
	 * @param time the time that this element is being put into the cache
	 * @param key the key for the element to insert
	 * @param val the element to insert
	 * @return the value for the key that was already in the cache before this put -- 
	 * otherwise null if the key was not in the cache before 
	 */
	private V put(long time, K key, V val)
	{
		V prevVal= null;
		if (this.map.containsKey(key))
		{  
			// if the element already exists, make it the most recent
			final Node<K,V> node= this.map.get(key);
			prevVal= node.value;
			// Replacing a value keeps the size unchanged, so no capacity eviction is needed.
			node.value= val;  // update the value
			// makeNewest update's the node's time
			makeNewest(node, time);
		}
		else
		{
			// check for overCapacity
			removeOverCapacity();
			final Node<K,V> node= new Node<K,V>(key, val, time);
			this.map.put(key, node);
			addNewest(node);
		}
		
		return prevVal;
	}
	
	/**
	 * Remove the oldest elements until there is room for one more element.
	 */
	private void removeOverCapacity()
	{
		// Using >= leaves room for the node about to be added: with maxSize 3 and 3 elements, the
		// oldest one is evicted. The isEmpty test ends the loop when maxSize is zero or negative,
		// where oldest would otherwise become null.
		while (!this.map.isEmpty() && this.map.size() >= this.maxSize)
		{
			//find the node in the LinkedList to remove
			final Node<K,V> oldestNode= this.oldest;
			detach(oldestNode);
			this.map.remove(oldestNode.key);
		}
	}

	/**
	 * Insert all items from aMap into this list.
	 * @param aMap the map of items to insert.
	 */
	public synchronized void putAll(Map<? extends K, ? extends V> aMap)
	{
		removeTimedOut();
		if (aMap != null && !aMap.isEmpty())
		{
			// One timestamp for the whole batch keeps the list in time order and makes these
			// elements expire together.
			long time= System.currentTimeMillis();
			for (Map.Entry<? extends K, ? extends V> e : aMap.entrySet())
			{
				put(time, e.getKey(), e.getValue());
			}
		}
	}
	
	/**
	 * Remove an individual element from the cache.
	 * @param key the key for the cache entry
	 * @return the value for the element or null if it is not in the cache 
	 */
	public synchronized V remove(K key)
	{
		removeTimedOut();
		
		V retVal= null;

		if (this.map.containsKey(key))
		{
			// Get the node before we remove it
			Node<K,V> node= this.map.get(key);
			this.map.remove(key);
			if (node != null)
			{
				detach(node);
				retVal= node.value;
			}
		}
		return retVal;
	}
	
	/**
	 * Remove all elements out of this cache that have timedout.
	 */
	public synchronized void removeTimedOut()
	{
		long now= System.currentTimeMillis();
		while(removeOlderThan(maxElemLifeMsec, now) != null);
		// Runs on every put, putAll and remove. When stats logging is disabled for the level, it
		// costs only a level check.
		logStats(false);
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
			return("LRUCacheWithTimeout<K,V> 0 elements");
		}
		
		// HashMap iteration order is arbitrary, so this is not necessarily the oldest element.
		Map.Entry<K, Node<K,V>> first= this.map.entrySet().iterator().next();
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
		return "LRUCacheWithTimeout<"+key+","+val+"> "+size()+" elements";
	}
	
	/**
	 * Returns the number of elements in the cache.
	 * @return the number of elements in the cache
	 */
	public synchronized int size()
	{
		return this.map.size();
	}
	
	/**
	 * Output to log of the hits, misses and hit ratio for the cache
	 * at the configured log level. The logger needs to be enabled for
	 * that level to output.
	 * @param verbose if true, the list will be printed (warning may affect perf)
	 */
	public synchronized void logStats(boolean verbose)
	{
		if(log.isEnabledFor(logLevelForStats))
		{
			long hits= hitCount.get();
			long misses= missCount.get();
			long accesses= hits+misses;
			// Avoids division by zero before any access. For example, 3 hits and 1 miss give 0.75.
			double hitRatio= (accesses==0)? 0.0 : ((double)hits)/accesses;
			log.log(logLevelForStats, 
					toString()+" => #accesses="+accesses+", #hits="+hits+", #misses="+misses+", hitRatio="+hitRatio);
		}
		
		if (verbose)
		{
			// verify checks its conditions with assert, so they run only when assertions are
			// enabled.
			verify();
			logList();
		}
	}
}
