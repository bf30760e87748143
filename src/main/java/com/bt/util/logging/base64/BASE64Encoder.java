package com.bt.util.logging.base64;

/**
 * Standard Base64 encoding, with no line breaks.
 */
public class BASE64Encoder
{
  public String encode(byte[] bytes)
  {
    // The basic Base64 alphabet with '=' padding: every 3 bytes become 4 characters.
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }
}
