package weblogic.common;

import java.util.Hashtable;

/**
 * Stand-in for WebLogic Server's T3StartupDef, which cannot be had here:
 * the interface of a startup class that the server creates, hands its services to,
 * and starts with the name and arguments it was configured with.
 */
public interface T3StartupDef
{
  void setServices(T3ServicesDef services);

  String startup(String name, Hashtable args) throws Exception;
}
