/*
 * Registrations for one event class, of three kinds: general consumers, consumers keyed by
 * producer class, and consumers keyed by producer instance. Each lookup merges the general set
 * with every matching keyed set into a new WeakSet, so the caller gets its own set.
 * Producer-instance keys are held weakly by the WeakHashMap, so such an entry goes away once its
 * producer is collected.
 */
package com.melnero.event;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class EventConsumerRegistrations
{
  private static final Log Log                   = LogFactory.getLog(EventConsumerRegistrations.class);

  /**
   * Consumers that match every producer; only registerConsumer adds to this set.
   */
  private WeakSet<Object>                            generalConsumers = new WeakSet<Object>();
  /**
   * Class keys are held strongly. A key matches when it is among the producer's relevant types.
   */
  private Map<Class<?>, WeakSet<Object>>             typeConsumers    = Collections.synchronizedMap(new HashMap<Class<?>, WeakSet<Object>>());
  private Map<Object, WeakSet<Object>>               instanceConsumers =
      Collections.synchronizedMap(new WeakHashMap<Object, WeakSet<Object>>());

  WeakSet<Object> getConsumersFor(Object producer)
  {
    WeakSet<Object> consumers = new WeakSet<Object>();
    consumers.addAll(generalConsumers);
    
    if (producer != null)
    {
      // Uses the map's key equality, so an equal but distinct producer object also matches.
      if (instanceConsumers.containsKey(producer))
      {
        consumers.addAll(instanceConsumers.get(producer));
      }

      Class<?> producerClass = producer.getClass();
      // Type registrations are checked against the producer's class and all of its supertypes, not
      // only its exact class.
      Set<Class<?>> types = getAllRelevantTypes(producerClass);
      
      for (Class<?> aClass : types)
      {
        if (typeConsumers.containsKey(aClass))
        {
          consumers.addAll(typeConsumers.get(aClass));
        }
      }
    }

    return consumers;
  }

  WeakSet<Object> getConsumersFor(Class<?> producerClass)
  {
    WeakSet<Object> consumers = new WeakSet<Object>();
    consumers.addAll(generalConsumers);

    if (producerClass != null)
    {
      if (typeConsumers.containsKey(producerClass))
      {
        consumers.addAll(typeConsumers.get(producerClass));
      }

      // Also used when the producer is known only by class, as for an event fired without a
      // producer object.
      Set<Class<?>> types = getAllRelevantTypes(producerClass);
      for (Class<?> aClass : types)
      {
        if (typeConsumers.containsKey(aClass))
        {
          consumers.addAll(typeConsumers.get(aClass));
        }
      }
    }

    return consumers;
  }

  void registerConsumer(Object consumer)
  {
    if (consumer != null)
    {
      generalConsumers.add(consumer);
    }
  }

  void registerConsumerPlusProducerInstance(Object consumer,
                                            Object producer)
  {
    Log.info("registerConsumerPlusProducerInstance(" + consumer
             + ", "
             + producer
             + ")");

    if (!instanceConsumers.containsKey(producer))
    {
      // The synchronized map makes putIfAbsent atomic, so racing registrations end up sharing a
      // single set.
      instanceConsumers.putIfAbsent(producer, new WeakSet<Object>());
    }
    WeakSet<Object> consumerSet = instanceConsumers.get(producer);
    consumerSet.add(consumer);
  }

  void unregisterConsumerPlusProducerInstance(Object consumer, Object producer)
  {
    if (!instanceConsumers.containsKey(producer))
    {
      // An unknown producer returns at once. An emptied set stays in the map until its producer
      // key is collected.
      return;
    }
    WeakSet<Object> consumerSet = instanceConsumers.get(producer);
    if (consumerSet != null)
    {
      consumerSet.remove(consumer);
    }
  }

  void registerConsumerPlusProducerType(Object consumer,
                                        Class<?> producerClass)
  {
    Log.info("registerConsumerPlusProducerType(" + consumer
             + ", "
             + producerClass
             + ")");

    if (!typeConsumers.containsKey(producerClass))
    {
      // Same check-then-putIfAbsent pattern as the instance map.
      typeConsumers.putIfAbsent(producerClass, new WeakSet<Object>());
    }
    WeakSet<Object> set = typeConsumers.get(producerClass);
    set.add(consumer);
  }

  /** return all superclasses and interfaces of given class as a set, including the class itself */
  private static Set<Class<?>> getAllRelevantTypes(Class<?> aClass)
  {
    Set<Class<?>> set = new HashSet<Class<?>>();
    // For class B extends A implements I, the set is {B, I, A, Object}. Object is present for
    // every producer class, so a registration under Object.class matches any producer.
    set.add(aClass);
    set.addAll(ClassUtils.getAllInterfaces(aClass));
    set.addAll(ClassUtils.getAllSuperclasses(aClass));
    return set;
  }
}
