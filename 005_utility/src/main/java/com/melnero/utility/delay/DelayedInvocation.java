/*
 * Wraps a reflective method call on a target object so that it becomes due only after a set delay.
 * Its deadline is fixed when it is built; getDelay reports the time left and compareTo orders
 * instances by deadline, which is what a DelayQueue needs to release the earliest one first. Once
 * released, invoke performs the call and logs any reflection failure instead of throwing it.
 */
package com.melnero.utility.delay;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.log4j.Logger;

public class DelayedInvocation implements Delayed
    {
    private static Logger   Log = Logger.getLogger(DelayedInvocation.class);

    private Object      object;
    private String      methodName;
    private Object[]    args;
    private Class<?>[]  parameterTypes;
    /**
     * Absolute deadline in epoch msec, fixed at construction; both getDelay and compareTo work
     * only from this value.
     */
    private long        expiresAt;
    private long        submittedAt;

    /**
     * A delay of 250 msec submitted at 10000 gives expiresAt 10250; a zero or negative delay makes
     * the invocation due at once.
     */
    public DelayedInvocation(Object aObject, String aMethodName,
                             Object[] aArgs, Class<?>[] aParameterTypes, long aDelayMsec)
        {
        object = aObject;
        methodName = aMethodName;
        args = aArgs;
        parameterTypes = aParameterTypes;
        submittedAt = System.currentTimeMillis();
        expiresAt = submittedAt + aDelayMsec;
        }

    /**
     * Calls the named method with the given argument values and explicit parameter types.
     * Exceptions thrown by the target method arrive wrapped in InvocationTargetException and are
     * logged here, so callers never see them; only unchecked exceptions from the lookup itself
     * escape.
     */
    @SuppressWarnings("unchecked")
    void invoke()
        {
        long actualDelay = System.currentTimeMillis() - submittedAt;

        Log.trace("after " + actualDelay +" msec delay invoke: " + methodName + " on " + object);

        try
            {
            MethodUtils.invokeMethod(object, methodName, args, parameterTypes);
            }
        catch (NoSuchMethodException e)
            {
            Log.error("error",e);
            }
        catch (IllegalAccessException e)
            {
            Log.error("error",e);
            }
        catch (InvocationTargetException e)
            {
            Log.error("error",e);
            }
        }

    /**
     * Earlier deadlines sort first: 10250 against 10500 gives -1. Any Delayed that is not a
     * DelayedInvocation compares as equal.
     */
    @Override
    public int compareTo(Delayed aOther)
        {
        if (aOther instanceof DelayedInvocation)
            {
            DelayedInvocation other = (DelayedInvocation)aOther;

            if (other.expiresAt == expiresAt)
                return 0;

            return (other.expiresAt < expiresAt) ? 1 : -1;
            }

        return 0;
        }

    /**
     * Goes negative once the deadline has passed, which is the point at which DelayQueue.take
     * hands the element out.
     */
    @Override
    public long getDelay(TimeUnit aUnit)
        {
        long delayMsec = expiresAt - System.currentTimeMillis();
        return aUnit.convert(delayMsec, TimeUnit.MILLISECONDS);
        }
    }
