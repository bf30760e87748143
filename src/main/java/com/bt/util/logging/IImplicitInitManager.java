package com.bt.util.logging;

/*
 * A package-private management interface to allow logging to be initialised
 * without having to explicitly configure it.
 */
interface IImplicitInitManager {
    /**
     * Package-private, so only classes in this package can implement or call it.
     */
    void implicitInit(String qualifiedClassName);
}
