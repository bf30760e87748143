package com.bt.util.logging;

import java.util.Enumeration;

/**
 * <p> Extensible Enumerated Type for ILogging Levels. </p>
 */

public final class LogSeverity  {

  /**
   * Ordinal number of the LogSeverity.
   * For example, Information (the least severe) has ordinal zero.
   */

  public  final int ord;
  private       String id;



  /**
   * Register the LogSeverity as valid.
   */

  private LogSeverity(String anID) {
    id  = anID;
    // Ords follow declaration order from 0, so size() equals the number of instances created.
    ord = upperBound++;
    if (first == null) first = this;		// Maintain link between all LogSeverities so elements can be enumerated
    if ( last != null) {
      prev           = last;
      last.next = this; }
    last = this;
  }



  /**
   * Return an Enumeration of all valid LogSeverities.
   */

  public static Enumeration elements() {
    // Each call returns a new enumeration that walks the next links from first in ord order.
    return new Enumeration() {
      private LogSeverity curr = first;
      public boolean hasMoreElements() { return
        curr != null; }
      public Object nextElement() {
        LogSeverity c =  curr;
                         curr = curr.next();
        return c; }
    }; }



  /**
   * Return the String identifier for a LogSeverity.
   */

  public String toString() { return id; }



  /**
   * Return the total number of LogSeverities.
   */

  public static int size()         { return upperBound; }



  /**
   * Return the LogSeverity with lowest ord.
   */

  public static LogSeverity first() { return first; }



  /**
   * Return the LogSeverity with highest ord.
   */

  public static LogSeverity last()  { return last;  }



  /**
   * Return the LogSeverity with next-lowest ord.
   * Lateral of next().
   */

  public        LogSeverity prev()  { return prev;  }



  /**
   * Return the LogSeverity with next-highest ord.
   * Lateral of prev().
   */

  public        LogSeverity next()  { return next;  }



  /**
   * Return the LogSeverity with the specified id, or null if there is none.
   * Involves a linear search.
   */

  public static LogSeverity logSeverityWithId(String s) {
    Enumeration e = elements();
    while (e.hasMoreElements()) {
      LogSeverity lc = (LogSeverity)e.nextElement();
      // Exact, case-sensitive match; a null id matches nothing and returns null.
      if (lc.toString().equals(s)) {
        return lc; } }
    return null; }



  /**
   * Returned by size()
   */

  private         static int upperBound = 0;

  /**
   * Returned by first()
   */

  private         static LogSeverity first              = null;

  /**
   * Returned by last()
   */

  private         static LogSeverity last               = null;

  /**
   * Returned by prev()
   */

  private               LogSeverity prev;

  /**
   * Returned by next()
   */

  private               LogSeverity next;


  /*** The various instances of LogSeverity; declared after the static fields above so those are initialised first. ***/

  public static final LogSeverity INFO     = new LogSeverity("INFO");

  /**
   * Declaration order sets the ords, INFO 0 through CRITICAL 4; inserting one here shifts every
   * later ord.
   */
  public static final LogSeverity WARNING  = new LogSeverity("WARNING");

  public static final LogSeverity MINOR    = new LogSeverity("MINOR");
  public static final LogSeverity MAJOR    = new LogSeverity("MAJOR");

  public static final LogSeverity CRITICAL = new LogSeverity("CRITICAL");

}
