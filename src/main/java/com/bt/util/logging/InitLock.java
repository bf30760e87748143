/*
 * Empty class; ImplicitInitManager synchronizes on InitLock.class to serialise implicit
 * initialisation.
 */
package com.bt.util.logging;

public class InitLock
{
}
