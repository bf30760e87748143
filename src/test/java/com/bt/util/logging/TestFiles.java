package com.bt.util.logging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes the configuration files a test uses and reads back the log files. */
public class TestFiles
{
  public static File write(File dir, String name, String text) throws IOException
  {
    File f = new File(dir, name);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  public static String read(File f) throws IOException
  {
    return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
  }
}
