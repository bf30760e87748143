package com.bt.util.logging;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * The buffered reader the framework reads its configuration and log files with.
 */
public class BPTMBufferedReader extends BufferedReader
{
  /**
   * Behaves as a BufferedReader with its default buffer size.
   */
  public BPTMBufferedReader(Reader in)
  {
    super(in);
  }
}
