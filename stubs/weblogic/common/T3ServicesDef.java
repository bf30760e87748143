package weblogic.common;

/**
 * Stand-in for WebLogic Server's T3ServicesDef, which cannot be had here.
 * WebLogic hands an object of this type to a startup class before calling it;
 * the framework only checks that it was handed one.
 */
public interface T3ServicesDef
{
}
