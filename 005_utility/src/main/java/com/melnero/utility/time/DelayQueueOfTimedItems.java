/*
 * Defines a queue contract that accepts items, each carrying a start time.
 */
package com.melnero.utility.time;

public interface DelayQueueOfTimedItems {

  void offer(ItemWithStartTime anItem);

}
