package weblogic.management;

import java.util.Set;

/**
 * Stand-in for WebLogic Server's MBeanHome, which cannot be had here:
 * the management home found in JNDI, answering the MBeans of a given type.
 */
public interface MBeanHome
{
  Set getMBeansByType(String type);
}
