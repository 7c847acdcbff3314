package de.cm.osm2po.misc;

public final class Base64 {

  private Base64() {
  }

  /**
   * MIME Base64: lines of at most 76 characters, separated by CRLF.
   */
  public static String encodeMime(byte[] bytes) {
    return java.util.Base64.getMimeEncoder().encodeToString(bytes);
  }
}
