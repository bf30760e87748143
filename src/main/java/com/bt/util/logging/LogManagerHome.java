package com.bt.util.logging;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Static map that holds references to log managers.
 */
public class LogManagerHome {
    /**
     * Hashtable synchronises each call and rejects nulls, so a null name or manager throws
     * NullPointerException.
     */
    private static Hashtable managers = new Hashtable();

    /**
     * Retrieve a named log manager.
     */
    public static LogManager getLogManager(String name) {
        return (LogManager) managers.get(name);
    }

    /**
     * Register a new log manager under the supplied name.
     */
    public static void addLogManager(String name, LogManager mgr) {
        // A second manager under the same name replaces the first.
        managers.put(name, mgr);
    }

    /**
     * Remove the named log manager.
     */
    public static void removeLogManager(String name) {
        managers.remove(name);
    }

    /**
     * Returns a sorted (by log manager name) Iterator over the available log manager names.
     */
    public static Iterator getSortedLogManagerNamesIterator() {
        // Works on a snapshot of the names, sorted in String order; later changes do not affect
        // the returned iterator.
        LinkedList l = new LinkedList();
        Enumeration e = managers.keys();
        while (e.hasMoreElements()) {
            l.add(e.nextElement());
        }
        Collections.sort(l);
        return l.iterator();
    }
}
