package weblogic.logging;

/**
 * Stand-in for WebLogic Server's NonCatalogLogger, which cannot be had here.
 * Each call writes one line, with its level and subsystem, to the server log:
 * here, standard output.
 */
public class NonCatalogLogger
{
  private final String subsystem;

  public NonCatalogLogger(String subsystem)
  {
    this.subsystem = subsystem;
  }

  public void info(String msg)
  {
    write("Info", msg);
  }

  public void warning(String msg)
  {
    write("Warning", msg);
  }

  public void error(String msg)
  {
    write("Error", msg);
  }

  public void critical(String msg)
  {
    write("Critical", msg);
  }

  private void write(String level, String msg)
  {
    System.out.println("<" + new java.util.Date() + "> <" + level + "> <" + subsystem + "> <" + msg + ">");
  }
}
