package com.melnero.utility.cache;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides a cache for java.lang.reflect.Method and
 * java.lang.Class objects.  The goal is to avoid the performance
 * bottleneck in repeated lookups for these objects.  
 * <p>
 * MethodCache is a singleton.
 */
public final class MethodCache
{
	/**
	 * No additional data is required in the singleton class.
	 */
	private static final MethodCache INSTANCE= new MethodCache();
	
	/**
	 * The cache of java.lang.Class objects.
	 */
	private final Map<String,Class> classMap;
	
	/**
	 * The cache for methods.
	 */
	private final Map<String,Method> methodMap;
	
	/**
	 * Static getInstance() method for this singleton class.
	 * @return the MethodCache singleton instance
	 */
	public static MethodCache getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The constructor is private to reinforce the singleton status
	 * of this class.
	 */
	private MethodCache()
	{
		super();
		// Each get and put is atomic, but the lookup-then-load pair is not. Two threads may both
		// load the same name, and the last put wins with an equivalent result.
		this.classMap= Collections.synchronizedMap(new HashMap<String,Class>());
		this.methodMap= Collections.synchronizedMap(new HashMap<String,Method>());
	}
	
	/**
	 * Retrieves a class from the cache, loading it once if not already in the cache.
	 * @param aClass the name of the class to look up
	 * @return the java.lang.Class corresponding to the name passed in
	 * @throws IllegalArgumentException if the class cannot be loaded
	 */
	public Class getClass(String aClass)
	{
		Class javaClass= this.classMap.get(aClass);
		// Failures are not cached, so an unknown name is looked up again on every call.
		if(javaClass==null)
		{
			try
			{
				// Class.forName uses the class loader that loaded MethodCache.
				javaClass= Class.forName(aClass);
				this.classMap.put(aClass, javaClass);
			}
			catch (ClassNotFoundException ex)
			{
				throw new IllegalArgumentException(aClass+" could not be loaded");
			}
		}

		return javaClass;
	}
	
	/**
	 * Retrieves a method from the cache, loading it once if not already there.
	 * @param aClass the class in which the method will be located
	 * @param aMethod the name of the method in the class
	 * @param aParams the parameter classes of the method for the purpose of
	 * locating a method with the correct signature
	 * @return the java.lang.reflect.Method object for this method
	 * @throws IllegalArgumentException if the method cannot be found
	 */
	public Method getMethod(Class aClass, String aMethod, Class[] aParams)
	{
		// The key is the class name, the method name and the parameter type names, each parameter
		// followed by a comma. String.substring(int,int) gives java.lang.String.substring.int,int,
		// and a no-arg method's key ends with the dot. aParams must not be null.
		final StringBuffer keyBuf= new StringBuffer(256);
		keyBuf.append(aClass.getName()).append(".").append(aMethod).append(".");
		for(int i=0; i<aParams.length; ++i)
		{
			keyBuf.append(aParams[i].getName()).append(",");
		}
		final String key= keyBuf.toString();
		
		Method method= this.methodMap.get(key);
		if(method==null)
		{
			try
			{
				// Class.getMethod finds public methods only, including inherited ones.
				method= aClass.getMethod(aMethod, aParams);
				this.methodMap.put(key, method);
			}
			catch (Exception ex)
			{
				throw new IllegalArgumentException("unable to load method "+aMethod, ex);
			}
		}
		
		return method;
	}
}
