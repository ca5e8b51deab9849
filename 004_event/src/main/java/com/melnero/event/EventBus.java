/*
 * Process-wide publish/subscribe hub, used only through static methods that delegate to one
 * instance built when the class loads. Consumers are registered per event class, against either a
 * producer object or a producer class, in one EventConsumerRegistrations per event class. Firing
 * wraps the event and hands it to one of two executor services: the async one returns at once, and
 * the sync one blocks the caller up to a timeout. Each executor calls back into
 * getRegisteredConsumers on its own thread to resolve the consumers, then queues one
 * EventForConsumer task per consumer. The returned EventFuture carries the EventReport the tasks
 * fill in.
 */
package com.melnero.event;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventBus
{
  private static final Log   Log           = LogFactory.getLog(EventBus.class);

  private final EventBusExecutorSync executorSync;
  private final EventBusExecutorAsync executorAsync;

  /**
   * One registrations object per registered event class. It is a concurrent map because executor
   * threads iterate it while callers register.
   */
  private final Map<Class<? extends Event>, EventConsumerRegistrations> event2Consumer =
      new ConcurrentHashMap<Class<? extends Event>, EventConsumerRegistrations>();

  private final static EventBus INSTANCE = new EventBus();

  /**
   * Static initialisers run in textual order, so INSTANCE and both executors exist here. Until
   * these services run, nothing is taken from their queues.
   */
  static
  {
    INSTANCE.executorSync.startAsync();
    INSTANCE.executorAsync.startAsync();
  }

  private EventBus()
  {
    executorSync = new EventBusExecutorSync(this);
    executorAsync = new EventBusExecutorAsync(this);
  }

  public static void register(Object consumer,
                              Class<? extends Event> eventClass,
                              Class<?> producerClass)
  {
    INSTANCE.doRegister(consumer, eventClass, producerClass);
  }

  private void doRegister(Object consumer,
                          Class<? extends Event> eventClass,
                          Class<?> producerClass)
  {
    Log.info("doRegister(" + consumer + ", " + eventClass + ", "
             + producerClass + ")");

    // The annotation check runs before anything is stored, so a rejected consumer leaves no
    // registration behind.
    checkAnnotationOnConsumer(consumer);
    EventConsumerRegistrations ec = getEventConsumer(eventClass);
    if (ec == null)
    {
      Log.error("No EventConsumerRegistrations for " + eventClass);
    }
    // Stored against the producer class; events from producers of that class, or of any of its
    // subclasses or implementors, then reach this consumer.
    ec.registerConsumerPlusProducerType(consumer, producerClass);
  }

  public static void register(Object consumer,
                              Class<? extends Event> eventClass,
                              Object producer)
  {
    INSTANCE.doRegister(consumer, eventClass, producer);
  }

  public static void unregister(Object consumer,
                                Class<? extends Event> eventClass,
                                Object producer)
  {
    INSTANCE.doUnregister(consumer, eventClass, producer);
  }

  private void doRegister(Object consumer,
                          Class<? extends Event> eventClass,
                          Object producer)
  {
    Log.info("doRegister(" + consumer + ", " + eventClass + ", " + producer
             + ")");

    checkAnnotationOnConsumer(consumer);
    EventConsumerRegistrations ec = getEventConsumer(eventClass);
    if (ec == null)
    {
      Log.error("No EventConsumerRegistrations for " + eventClass);
    }
    // Stored against this producer object, matched later by the map's key equality; the producer
    // key is held weakly.
    ec.registerConsumerPlusProducerInstance(consumer, producer);
  }

  private void doUnregister(Object consumer,
                            Class<? extends Event> eventClass,
                            Object producer)
  {
    Log.info("doUnregister(" + consumer + ", " + eventClass + ", " + producer
             + ")");

    // Unregistering a pair that was never registered changes nothing, though getEventConsumer may
    // leave an empty registrations entry for the event class.
    EventConsumerRegistrations ec = getEventConsumer(eventClass);
    if (ec != null)
    {
      ec.unregisterConsumerPlusProducerInstance(consumer, producer);
    }
  }

  /**
   * Register for any event regardless of its type.
   * 
   * @param consumer
   * @param producerClass
   */
  public static void registerForAnyEvent(Object consumer, Class<?> producerClass)
  {
    // producerClass has static type Class<?>, so this resolves to the producer-class overload of
    // register. Event.class is a supertype of every fired event class, so getRegisteredConsumers
    // matches this registration for all events.
    register(consumer, Event.class, producerClass);
  }

  /**
   * Register for any event from a specific producer
   * 
   * @param consumer
   */
  public static void registerForAnyEvent(Object consumer, Object producer)
  {
    register(consumer, Event.class, producer);
  }

  /**
   * Register for any event from any producer. Care to understand
   * performance is needed since this will result in method being invoked with
   * all events produced from all producers.
   * 
   * @param consumer
   */
  public static void registerForAnyEventAndProducer(Object consumer)
  {
    // Object.class is among the relevant types of every producer class, so this registration
    // matches any producer.
    register(consumer, Event.class, Object.class);
  }

  private EventConsumerRegistrations getEventConsumer(Class<? extends Event> eventClass)
  {
    // When two threads race here, putIfAbsent keeps the first registrations object, and both then
    // get that same instance.
    if (!event2Consumer.containsKey(eventClass))
    {
      event2Consumer.putIfAbsent(eventClass, new EventConsumerRegistrations());
    }

    return event2Consumer.get(eventClass);
  }

  public static EventFuture fireSync(Object producer,
                                     Event event,
                                     long time,
                                     TimeUnit unit) throws InterruptedException
  {
    return INSTANCE.doFireSync(producer, event, time, unit);
  }

  private EventFuture doFireSync(Object producer,
                                 Event event,
                                 long time,
                                 TimeUnit unit) throws InterruptedException
  {
    FiredEventSync fe = new FiredEventSync(producer, event);
    // Blocks the calling thread for up to time in unit, split across the two waits inside offer.
    boolean completed = executorSync.offer(fe, time, unit);

    if (!completed)
    {
      Log.info("timed out while waiting for sync consumers to process event");
    }

    // The future is returned even after a timeout, so callers learn about partial delivery from
    // its report rather than from an exception.
    return fe.getEventFuture();
  }

  private EventFuture doFireAsync(Object producer, Event event)
  {
    Log.info("doFireAsync(" + producer + ", " + event + ")");

    // A null event returns a null future instead of being queued.
    if (event == null)
    {
      Log.info("Event was null - ignoring");
      return null;
    }

    FiredEvent fe = new FiredEvent(producer, event);
    // Waits without interruption while the 128-slot incoming queue is full, so a burst of async
    // events can stall the caller.
    executorAsync.offer(fe);
    return fe.getEventFuture();
  }

  public static EventFuture fireAsync(Object producer, Event event)
  {
    return INSTANCE.doFireAsync(producer, event);
  }

  /**
   * Called by both executors for each event they take. It builds a fresh set, so the caller can
   * iterate it while registrations change.
   */
  WeakSet<Object> getRegisteredConsumers(FiredEvent firedEvent)
  {
    Object producer = firedEvent.getProducer();
    Event event = firedEvent.getEvent();

    WeakSet<Object> consumers = new WeakSet<Object>();

    if (event == null)
    {
      // A null event matches only the registrations made under Event.class itself.
      EventConsumerRegistrations ec = event2Consumer.get(Event.class);
      if (ec != null)
      {
        consumers.addAll(ec.getConsumersFor(producer));
      }
    }
    else
    {
      Class<? extends Event> firedEventClass = event.getClass();
      Class<?> producerClass = firedEvent.getProducerClass();
      Log.info("firedEventClass=" + firedEventClass + ", producerClass="
               + producerClass);

      // Every registered event class that is a supertype of the fired one contributes. Firing a
      // MyEvent reaches consumers registered for MyEvent, for any interface MyEvent implements,
      // and for Event.
      for (Class<? extends Event> registeredEventClass : event2Consumer.keySet())
      {
        if (registeredEventClass.isAssignableFrom(firedEventClass))
        {
          EventConsumerRegistrations ec =
              event2Consumer.get(registeredEventClass);
          if (ec != null)
          {
            // A non-null producer is looked up by instance, and that lookup also covers type
            // registrations of its class. The class lookup is used only when the producer itself
            // is null.
            if (producer != null)
            {
              consumers.addAll(ec.getConsumersFor(producer));
            }
            else if (producerClass != null)
            {
              consumers.addAll(ec.getConsumersFor(producerClass));
            }
          }
        }
      }
    }
    return consumers;
  }

  private static void checkAnnotationOnConsumer(Object consumer)
  {
    int count = 0;
    // getMethods sees only public methods, inherited ones included, so a non-public annotated
    // method neither counts nor fails the check. A null consumer throws NullPointerException here.
    for (Method m : consumer.getClass().getMethods())
    {
      EventConsumer annot = m.getAnnotation(EventConsumer.class);
      if (annot != null)
      {
        Log.info("Annotated Method: " + m);
        count++;

        Class<?>[] paramTypes = m.getParameterTypes();
        if (paramTypes.length == 0 || paramTypes.length > 2)
        {
          throw new ConsumerAnnotationException("Methods annotated with @EventConsumer require one or two parameters: "
                                                + m);
        }

        // Only the first parameter is checked at registration. A second parameter of any type is
        // accepted here and is matched against the producer class at dispatch.
        if (!Event.class.isAssignableFrom(paramTypes[0]))
        {
          throw new ConsumerAnnotationException("Methods annotated with @EventConsumer require first parameter to be assignable to "
                                                + Event.class
                                                + ": "
                                                + m);
        }
      }
    }

    if (count == 0)
    {
      throw new ConsumerAnnotationException("Consumer must have @EventConsumer annotation on at least one of its methods: "
                                            + consumer);
    }

    Log.info("Found "
             + count
             + " suitable event handler methods on "
             + consumer);
  }
}
