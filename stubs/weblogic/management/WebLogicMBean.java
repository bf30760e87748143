package weblogic.management;

import javax.management.MBeanInfo;

/**
 * Stand-in for WebLogic Server's WebLogicMBean, which cannot be had here:
 * a named configuration MBean whose attributes are read by name.
 */
public interface WebLogicMBean
{
  String getName();

  MBeanInfo getMBeanInfo();

  Object getAttribute(String name);
}
