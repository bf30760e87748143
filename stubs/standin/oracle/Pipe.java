/*
 * STAND-IN (part of the Oracle database stand-in, see StandinOracleDriver): a database pipe,
 * kept as a queue file that any process may append to or drain, each under a file lock.
 * One record a line; each field is "~" for null or "=" and its UTF-8 bytes in Base64.
 */
package standin.oracle;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

class Pipe
{
  /** How long a read waits for a record when the pipe is empty. */
  private static final long WAIT_MILLIS = 1000;

  private final File file;

  Pipe(File file)
  {
    this.file = file;
  }

  /** Appends one record; answers 0, as the PL/SQL does when the message is sent. */
  Integer write(String[] fields) throws SQLException
  {
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < fields.length; i++)
    {
      if (i > 0) line.append(',');
      line.append(fields[i] == null ? "~" : "=" + Base64.getEncoder().encodeToString(fields[i].getBytes(StandardCharsets.UTF_8)));
    }
    line.append('\n');
    synchronized (Pipe.class)
    {
      try (RandomAccessFile f = new RandomAccessFile(file, "rw"); FileLock lock = f.getChannel().lock())
      {
        f.seek(f.length());
        f.write(line.toString().getBytes(StandardCharsets.US_ASCII));
      }
      catch (IOException e)
      {
        throw new SQLException("ORA-06558: writing pipe " + file + ": " + e, e);
      }
    }
    return Integer.valueOf(0);
  }

  /** Takes every record written so far, waiting a while when there is none. */
  List read() throws SQLException
  {
    long until = System.currentTimeMillis() + WAIT_MILLIS;
    while (true)
    {
      List records = drain();
      if (!records.isEmpty() || System.currentTimeMillis() >= until) return records;
      try
      {
        Thread.sleep(50);
      }
      catch (InterruptedException e)
      {
        return records;
      }
    }
  }

  private List drain() throws SQLException
  {
    List records = new ArrayList();
    synchronized (Pipe.class)
    {
      try (RandomAccessFile f = new RandomAccessFile(file, "rw"); FileLock lock = f.getChannel().lock())
      {
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.setLength(0);
        String[] lines = new String(bytes, StandardCharsets.US_ASCII).split("\n");
        for (int i = 0; i < lines.length; i++)
        {
          if (lines[i].length() == 0) continue;
          String[] fields = lines[i].split(",", -1);
          Object[] record = new Object[fields.length];
          for (int j = 0; j < fields.length; j++)
            record[j] = fields[j].startsWith("=") ? new String(Base64.getDecoder().decode(fields[j].substring(1)), StandardCharsets.UTF_8) : null;
          records.add(record);
        }
      }
      catch (IOException e)
      {
        throw new SQLException("ORA-06556: reading pipe " + file + ": " + e, e);
      }
    }
    return records;
  }
}
