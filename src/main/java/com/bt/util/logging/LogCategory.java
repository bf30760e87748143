/*
 * Keeps every log category in one doubly linked list in creation order, starting with sixteen
 * built-in constants and extended at runtime by user-defined categories created during lookup.
 * Each category carries an id, a description, a zero-based ordinal and a minimum severity that can
 * be changed. Lookup, enumeration and size all work from the shared static head, tail and counter,
 * so a category created by lookup is seen by every later lookup and enumeration.
 */
package com.bt.util.logging;

import java.util.Enumeration;

/**
 * Enumeration of the different categories of LMS message logging e.g. Audit, Recovery, Debugging
 */

public final class LogCategory implements Comparable 
{
  
  public String getId()
  {
    return id;
  }


  /**
   * Return a description of this LogCategory.
   */
  public String toString()
  {
    return msg;
  }

  public static int size()
  {
    return upperBound;
  }

  public static LogCategory first()
  {
    return first;
  }

  public static LogCategory last()
  {
    return last;
  }

  public LogCategory prev()
  {
    return prev;
  }

  public LogCategory next()
  {
    return next;
  }

  /**
   * Walks the list for an exact id match first; only if that fails are the two framework ids
   * matched ignoring case, and only then is a new category made when create is true. A null id
   * throws NullPointerException at the equalsIgnoreCase check.
   */
  public static LogCategory logCategoryWithId(String s, boolean create)
  {
    for (Enumeration e = elements(); e.hasMoreElements();)
    {
      LogCategory lc = (LogCategory)e.nextElement();
      if (lc.id.equals(s))
      {
        return lc;
      }
    }
    // The logging framework's own categories also match case-insensitively.
    if (s.equalsIgnoreCase("LFAUDIT"))
    {
      return LFAUDIT;
    }
    else if (s.equalsIgnoreCase("LFERROR"))
    {
      return LFERROR;
    }
    else if (create)
    {
      // The constructor links the new category at the tail, so a later lookup of the same id finds
      // it by exact match instead of creating a duplicate.
      return new LogCategory(s);
    }
    return null;
  }

  private LogCategory(String anID, String aMsg)
  {
    id = anID;
    msg = aMsg;
    // The ordinal is the position in creation order: A gets 0, LFAUDIT 15 and the first
    // user-defined category 16.
    ord = upperBound++;

    if (first == null)
    {
      first = this;
    }
    // Appends to the tail, setting back and forward links so prev() and next() stay consistent.
    if (last != null)
    {
      prev = last;
      last.next = this;
    }
    last = this;
  }
  
  /**
   * Constructor for a user defined category.
   */
  protected LogCategory(String anID)
  {
    this(anID, "User defined category");
  }
  
  /**
   * Return the Enumeration of all instances of LogCategory
   */
  public static Enumeration elements()
  {
    return new Enumeration()
    {
      // Starts from the head as it stands when elements() is called and follows next links, so
      // categories appended during the walk are still reached.
      private LogCategory curr = first;

      public boolean hasMoreElements()
      {
        return (curr != null);
      }

      public Object nextElement()
      {
        LogCategory c = curr;
        curr = curr.next();
        return c;
      }
    };
  }
  
  /**
   * Compare implementation for natural sorting
   */
  public int compareTo(Object lc)
  {
    LogCategory lc1 = (LogCategory)lc;
    // Sorts by id, not by ordinal, so "PE" comes before "PEI" and "PS" before "PSI".
    return id.compareTo(lc1.getId());
  }

  /**
   * These statics must be declared above the constants: static initialisers run in textual order,
   * and if they came later they would reset the head, tail and counter after the constants had
   * been linked.
   */
  private static int upperBound = 0;

  private static LogCategory first = null,
                             last = null;

  static public final LogCategory A = new LogCategory("A", "Audit"),
                                  B = new LogCategory("B", "Business Error"),
                                  E = new LogCategory("E", "Component Error"),
                                  I = new LogCategory("I", "Interface Error"),
                                  R = new LogCategory("R", "Recovery"),
                                  X = new LogCategory("X", "Frequency"),
                                  T = new LogCategory("T", "Test Log"),
                                  D = new LogCategory("D", "Debug"),
                                  PSI = new LogCategory("PSI", "Start Inbound Call"),
                                  PSO = new LogCategory("PSO", "Start Outbound Call"),
                                  PS = new LogCategory("PS", "Start Timing Period"),
                                  PEI = new LogCategory("PEI", "End Inbound Call"),
                                  PEO = new LogCategory("PEO", "End Outbound Call"),
                                  PE = new LogCategory("PE", "End Timing Period"),
                                  LFERROR = new LogCategory("LFERROR", "Logging Framework Error"),
                                  LFAUDIT = new LogCategory("LFAUDIT", "Logging Framework Audit");

  public final int ord;

  private String id,
                 msg;

  private LogCategory prev,
                      next;

  /**
   * Each category starts at INFO and keeps its own level once set.
   */
  private LogSeverity minSeverity = LogSeverity.INFO;

  protected LogSeverity getMinSeverity()
  {
    return minSeverity;
  }

  public void setMinSeverity(LogSeverity minSeverity)
  {
    this.minSeverity = minSeverity;
  }

}
