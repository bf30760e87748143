package com.bt.util.logging;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads a gzip file made of several members, as a log file that was appended to is:
 * java.util.zip.GZIPInputStream reads on into each following member.
 */
public class MultiMemberGZIPInputStream extends GZIPInputStream
{
  /**
   * Adds nothing to GZIPInputStream; reading across members is GZIPInputStream's own behaviour.
   */
  public MultiMemberGZIPInputStream(InputStream in) throws IOException
  {
    super(in);
  }
}
