package com.bt.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes the configuration files a test uses, reads back the log files and what was printed. */
public class TestFiles
{
  public static File write(File dir, String name, String text) throws IOException
  {
    File f = new File(dir, name);
    // Creates the file or overwrites it, in UTF-8.
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  public static String read(File f) throws IOException
  {
    // A missing file reads as "", so a test can assert that nothing was written.
    return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
  }

  /** What the given code prints on standard output (the server log of BasicAppServerClass and NonCatalogLogger). */
  public static String stdout(Runnable r)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buff = new ByteArrayOutputStream();
    // Autoflush, and standard output is restored even if r throws. Anything printed by another
    // thread meanwhile is captured too.
    System.setOut(new PrintStream(buff, true));
    try
    {
      r.run();
    }
    finally
    {
      System.setOut(out);
    }
    return buff.toString();
  }
}
