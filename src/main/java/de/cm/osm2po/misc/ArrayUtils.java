package de.cm.osm2po.misc;

public final class ArrayUtils {

  private ArrayUtils() {
  }

  /**
   * A null array counts as empty.
   */
  public static String[] stringArrayConcat(String[] a, String[] b) {
    a = null == a ? new String[0] : a;
    b = null == b ? new String[0] : b;
    String[] c = new String[a.length + b.length];
    System.arraycopy(a, 0, c, 0, a.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }

  public static int[] intArrayConcat(int[][] arrays) {
    int n = 0;
    for (int[] a : arrays) {
      n += a.length;
    }
    int[] c = new int[n];
    n = 0;
    for (int[] a : arrays) {
      System.arraycopy(a, 0, c, n, a.length);
      n += a.length;
    }
    return c;
  }
}
