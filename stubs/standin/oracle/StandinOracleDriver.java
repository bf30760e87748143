/*
 * STAND-IN: an Oracle database cannot be had here. This JDBC driver stands in for one,
 * answering only the calls that BPTM's Oracle code makes (see the README). Its state is a
 * folder, so that the pipe listener and the code "inside the database" can be two processes:
 * the database pipes are queue files in that folder.
 *   jdbc:standin:oracle:<folder>   connects to the database in <folder> (its name is the DB_NAME)
 *   jdbc:default:connection:       the connection of code running inside the database: the folder
 *                                  named by the system property standin.oracle.dir
 */
package standin.oracle;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import com.bt.util.logging.CodeLoc;

public class StandinOracleDriver implements Driver
{
  public static final String URL_PREFIX = "jdbc:standin:oracle:";
  public static final String DEFAULT_CONNECTION_URL = "jdbc:default:connection";
  public static final String DIR_PROPERTY = "standin.oracle.dir";

  /** The version of the BPTM packages installed in the database. */
  private static final String PACKAGE_VERSION = "v3.3.9.3";

  static
  {
    try
    {
      DriverManager.registerDriver(new StandinOracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Unlike a real Oracle driver, no server is contacted: the database is the folder, which is
   * created when missing.
   */
  public Connection connect(String url, Properties info) throws SQLException
  {
    String dir;
    if (url.startsWith(URL_PREFIX))
      dir = url.substring(URL_PREFIX.length());
    else if (url.startsWith(DEFAULT_CONNECTION_URL) && System.getProperty(DIR_PROPERTY) != null)
      dir = System.getProperty(DIR_PROPERTY);
    else
      return null;
    File folder = new File(dir);
    if (!folder.isDirectory() && !folder.mkdirs())
      throw new SQLException("ORA-01034: ORACLE not available: no folder " + dir);
    return (Connection) proxy(Connection.class, new Database(folder));
  }

  public boolean acceptsURL(String url)
  {
    return url.startsWith(URL_PREFIX) || url.startsWith(DEFAULT_CONNECTION_URL);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() { return 1; }

  public int getMinorVersion() { return 0; }

  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }

  static Object proxy(Class type, Handler handler)
  {
    return Proxy.newProxyInstance(StandinOracleDriver.class.getClassLoader(), new Class[] {type}, handler);
  }

  /** Answers the methods it knows by name; Object's methods as any object does. */
  abstract static class Handler implements InvocationHandler
  {
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      String name = m.getName();
      if (name.equals("equals")) return Boolean.valueOf(proxy == args[0]);
      if (name.equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
      if (name.equals("toString")) return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
      return answer(name, args);
    }

    abstract Object answer(String method, Object[] args) throws SQLException;

    static SQLException unsupported(String method)
    {
      return new SQLFeatureNotSupportedException("Not supported by the Oracle stand-in: " + method);
    }
  }

  /** A connection: prepares calls and runs the DB_NAME query. */
  static class Database extends Handler
  {
    private final File folder;
    private boolean closed;

    Database(File folder)
    {
      this.folder = folder;
    }

    Object answer(String method, Object[] args) throws SQLException
    {
      if (method.equals("prepareCall")) return proxy(CallableStatement.class, new Call(this, (String) args[0]));
      if (method.equals("createStatement")) return proxy(Statement.class, new Query(this));
      if (method.equals("close")) { closed = true; return null; }
      if (method.equals("isClosed")) return Boolean.valueOf(closed);
      // Any connection method not handled here throws SQLFeatureNotSupportedException, including
      // commit, rollback and setAutoCommit, which a JDBC connection supports.
      throw unsupported(method);
    }

    Pipe pipe(String name)
    {
      return new Pipe(new File(folder, name + ".pipe"));
    }

    /** Runs a stored procedure or function; returns its result. */
    Object call(String sql, Map in) throws SQLException
    {
      if (sql.indexOf("E2ETransactionListener.getLogInfo(") >= 0) return logInfo(pipe("log"), "E2EGETLOGINFOTYPE");
      if (sql.indexOf("E2ETransactionListener.getAppServerLogInfo(") >= 0) return logInfo(pipe("appserver"), "E2EGETAPPSERVERLOGINFOTYPE");
      if (sql.indexOf("E2ETransactionHelper.getVersion(") >= 0) return PACKAGE_VERSION;
      if (sql.indexOf("UTL_INADDR.GET_HOST_NAME(") >= 0) return localHost().getHostName();
      if (sql.indexOf("UTL_INADDR.GET_HOST_ADDRESS(") >= 0) return localHost().getHostAddress();
      if (sql.indexOf("E2ETransactionListener.writeInitMsg(") >= 0)
      {
        // a framework message for the listener's Default messages bundle
        String[] record = new String[17];
        record[0] = "Default";
        record[1] = "BPTM_OraclePipeListener_Info";
        record[2] = (String) in.get(Integer.valueOf(2));
        for (int i = 4; i <= 14; i++) record[i] = "0";
        record[15] = (String) in.get(Integer.valueOf(3));
        record[16] = (String) in.get(Integer.valueOf(4));
        return pipe("log").write(record);
      }
      if (sql.indexOf("E2ETransactionHelper.writeLogPipe(") >= 0) return pipe("log").write(parameters(in, 2, 17));
      if (sql.indexOf("E2ETransactionHelper.writeAppServerPipe(") >= 0)
      {
        String[] record = parameters(in, 2, 4);
        if (record[3] == null) record[3] = CodeLoc.here(false);   // the caller's location, as the PL/SQL adds
        return pipe("appserver").write(record);
      }
      throw new SQLException("ORA-06550: PLS-00201: identifier must be declared: " + sql);
    }

    private Object logInfo(Pipe pipe, String typeName) throws SQLException
    {
      List records = pipe.read();
      Object[] structs = new Object[records.size()];
      for (int i = 0; i < structs.length; i++)
        structs[i] = proxy(Struct.class, new Record(typeName + "_ENTRY", (Object[]) records.get(i)));
      Object array = proxy(Array.class, new Record(typeName + "_LIST", structs));
      return proxy(Struct.class, new Record(typeName, new Object[] {new BigDecimal(0), array}));
    }

    private static String[] parameters(Map in, int first, int count)
    {
      String[] values = new String[count];
      for (int i = 0; i < count; i++) values[i] = (String) in.get(Integer.valueOf(first + i));
      return values;
    }

    private static InetAddress localHost() throws SQLException
    {
      try
      {
        return InetAddress.getLocalHost();
      }
      catch (Exception e)
      {
        throw new SQLException("ORA-29257: host unknown", e);
      }
    }

    String name()
    {
      return folder.getAbsoluteFile().getName();
    }
  }

  /** A callable statement: keeps its in parameters, runs the call, answers its result. */
  static class Call extends Handler
  {
    private final Database db;
    private final String sql;
    private final Map in = new HashMap();
    private Object result;

    Call(Database db, String sql)
    {
      this.db = db;
      this.sql = sql;
    }

    Object answer(String method, Object[] args) throws SQLException
    {
      // registerOutParameter ignores its index and type, where a JDBC callable statement records
      // them for the later get calls.
      if (method.equals("registerOutParameter") || method.equals("close")) return null;
      if (method.equals("setString")) { in.put(args[0], args[1]); return null; }
      if (method.equals("execute")) { result = db.call(sql, in); return Boolean.FALSE; }
      if (method.equals("executeUpdate")) { result = db.call(sql, in); return Integer.valueOf(1); }
      // The parameter index given to getObject, getString and getInt is ignored: each answers the
      // single result of the last execute, whereas JDBC reads the out parameter at that index.
      if (method.equals("getObject") || method.equals("getString")) return result;
      if (method.equals("getInt")) return Integer.valueOf(((Number) result).intValue());
      throw unsupported(method);
    }
  }

  /** A statement: the one query it knows gives the database name. */
  static class Query extends Handler
  {
    private final Database db;

    Query(Database db)
    {
      this.db = db;
    }

    Object answer(String method, Object[] args) throws SQLException
    {
      if (method.equals("close")) return null;
      if (method.equals("executeQuery") && ((String) args[0]).indexOf("'DB_NAME'") >= 0)
        return proxy(ResultSet.class, new Row(db.name()));
      throw unsupported(method + " " + (args == null ? "" : args[0]));
    }
  }

  /** A result set of one row of one column. */
  static class Row extends Handler
  {
    private final String value;
    private int row;

    Row(String value)
    {
      this.value = value;
    }

    Object answer(String method, Object[] args) throws SQLException
    {
      if (method.equals("next")) return Boolean.valueOf(++row == 1);
      // getString ignores the column index or label it is given and answers the one value, where a
      // JDBC result set rejects an unknown column.
      if (method.equals("getString") && row == 1) return value;
      if (method.equals("close")) return null;
      throw unsupported(method);
    }
  }

  /** A STRUCT's attributes, or an ARRAY's elements. */
  static class Record extends Handler
  {
    private final String typeName;
    private final Object[] values;

    Record(String typeName, Object[] values)
    {
      this.typeName = typeName;
      this.values = values;
    }

    Object answer(String method, Object[] args) throws SQLException
    {
      if (method.equals("getAttributes") || method.equals("getArray")) return values;
      if (method.equals("getSQLTypeName") || method.equals("getBaseTypeName")) return typeName;
      if (method.equals("free")) return null;
      throw unsupported(method);
    }
  }
}
