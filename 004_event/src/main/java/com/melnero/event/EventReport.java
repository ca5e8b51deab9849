/*
 * Per-event tally of consumer delivery. It is shared by all EventForConsumer tasks of one event,
 * and the caller reads it through the event's future. The executor sets the count of queued tasks.
 * Each task then bumps the processed counter and its outcome counters under this object's lock.
 */
package com.melnero.event;

public class EventReport {
	/**
	 * Every counter starts null: initial stays null until the executor sets it, and the others
	 * until the first task runs.
	 */
	public Integer initialConsumerCount = null;
	public Integer processedConsumerCount = null;
	public Integer gcedConsumerCount;
	public Integer unsuitableConsumerCount;
	public Integer invokedConsumerCount = null;
	public Integer completedConsumerCount;
	
	public EventReport() {
    super();
    gcedConsumerCount = null;
    completedConsumerCount = null;
  }

  synchronized void incrementProcessedCount() {
    // The first processed task turns every outcome counter from null to 0, so from then on the
    // report shows zeros rather than nulls.
    if (processedConsumerCount == null) {
      processedConsumerCount = 1;
      invokedConsumerCount = 0;
      gcedConsumerCount = 0;
      completedConsumerCount = 0;
      unsuitableConsumerCount = 0;
    } else {
      processedConsumerCount = processedConsumerCount + 1;
    }
  }

  synchronized void incrementInvokedCount() {
    if (invokedConsumerCount == null) {
      invokedConsumerCount = 1;
    } else {
      invokedConsumerCount = invokedConsumerCount + 1;
    }
  }

  synchronized void incrementCompletedCount() {
    if (completedConsumerCount == null) {
      completedConsumerCount = 1;
    } else {
      completedConsumerCount = completedConsumerCount + 1;
    }
  }

  synchronized void incrementGCedCount() {
    if (gcedConsumerCount == null) {
      gcedConsumerCount = 1;
    } else {
      gcedConsumerCount = gcedConsumerCount + 1;
    }
  }

  synchronized void incrementUnsuitableCount() {
    if (unsuitableConsumerCount == null) {
      unsuitableConsumerCount = 1;
    } else {
      unsuitableConsumerCount = unsuitableConsumerCount + 1;
    }
  }

  public Integer getInitialConsumerCount() {
    return initialConsumerCount;
  }

  public Integer getProcessedConsumerCount() {
    return processedConsumerCount;
  }

  public Integer getInvokedConsumerCount() {
    return invokedConsumerCount;
  }

  public Integer getGcedConsumerCount() {
    return gcedConsumerCount;
  }

  public Integer getUnsuitableConsumerCount() {
    return unsuitableConsumerCount;
  }

  public Integer getCompletedConsumerCount() {
    return completedConsumerCount;
  }
  
  /**
   * Written by the executor thread each time a consumer task is accepted.
   */
  void setInitialConsumerCount(int consumerCount)
  {
    initialConsumerCount = consumerCount;
  }

  
  /**
   * False until some task has run. Invoked 3 with completed 2 gives false. Invoked 0 with
   * completed 0 gives true once a task has been processed, for example when every consumer was
   * collected.
   */
  public boolean areAllComsumersCompleted() {
    if (invokedConsumerCount != null && completedConsumerCount != null) {
      return invokedConsumerCount.intValue() == completedConsumerCount.intValue();
    } else {
      return false;
    }
  }

  
  @Override
  public String toString() {
    // The format is initial:processed:invoked.gced.unsuitable:completed. Three consumers, one
    // collected and two completed, give EventReport [3:3:2.1.0:2].
    StringBuilder builder = new StringBuilder();
    builder.append("EventReport [");
    builder.append(initialConsumerCount);
    builder.append(":");
    builder.append(processedConsumerCount);
    builder.append(":");
    builder.append(invokedConsumerCount);
    builder.append(".");
    builder.append(gcedConsumerCount);
    builder.append(".");
    builder.append(unsuitableConsumerCount);
    builder.append(":");
    builder.append(completedConsumerCount);
    builder.append("]");

    return builder.toString();
  }
}
