/*
 * Receives each purge cycle: beginPurge, then process per removed item or queueError when one
 * fails, then endPurge.
 */
package com.bt.components.doubleQueue;

public interface DoubleQueueClient {
  public void beginPurge();
  public void process(Object o);
  public void endPurge();
  public void queueError(Exception e);
}
