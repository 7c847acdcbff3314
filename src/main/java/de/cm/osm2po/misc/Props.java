package de.cm.osm2po.misc;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keys must be Strings, which put enforces. Iteration yields the keys as strings.
 */
public class Props extends Properties implements Iterable<String> {

  private static final long serialVersionUID = -6408649888081906013L;
  /**
   * Only affects values read from a file. Values from the list, JVM options or the environment are
   * always substituted.
   */
  private boolean substituteFile = false;
  private long lastModified;

  /**
   * Create an empty Props instance
   */
  public Props() {
  }

  /**
   * Create a Props instance with preloaded Properties
   *
   * @param defaults values preloaded into the instance
   */
  public Props(Properties defaults) {
    super(defaults);
  }

  /**
   * Creates a Props instance and sets whether values loaded from a file
   * are substituted as well.
   * <p>
   * see Props#loadFileIntoString(String)
   *
   * @param substitudeFile if set to true, values loaded from a file get
   *                       their references, line breaks '~' and escapes
   *                       resolved; otherwise they are returned unmodified
   */
  public Props(boolean substitudeFile) {
    this.substituteFile = substitudeFile;
    // Only this constructor sets an initial timestamp; the others leave it at 0 until the first
    // change.
    this.lastModified = System.currentTimeMillis();
  }

  /**
   * Returns the unmodified Property for given key
   *
   * @param key the key of the property
   * @return the value of the property (as defined by this property list
   * or its defaults)
   */
  public String getRawProperty(String key) {
    return super.getProperty(key);
  }

  /**
   * Provide the time in Milliseconds since 1970 when properties were updated the last time in this Props instance
   *
   * @return the time in ms
   */
  public final long getLastModified() {
    return lastModified;
  }

  /**
   * <p>
   * Returns the Property value for given key. The value is searched in
   * this order:
   *
   * <ol><li>this property list and its defaults</li>
   * <li>JVM option -Dosm2po.[key]</li>
   * <li>JVM option -D[key]</li>
   * <li>a non-String value stored for the key</li>
   * <li>environment variable osm2po.[key]</li>
   * <li>environment variable [key]</li>
   * <li>environment variable [key] in upper case with '.' and '-' replaced by '_'</li>
   * <li>the content of the file named by the key, if the key contains a path separator</li>
   * <li>otherwise null</li>
   * </ol>
   * <p>
   * Within the value, [key] or @[key] is replaced by the referenced
   * property, '~' is replaced by a line break, a single quote escapes the
   * next character and a double quote toggles the substitution of
   * references. A reference that cannot be resolved causes an
   * IllegalArgumentException.
   * <p>
   * <pre>
   * basepath = [JAVA_HOME]/jetty/
   * webapp = [basepath]bin/webapp/
   * sql = create database~create schema~create table
   * </pre>
   *
   * @param key is the key of a property
   * @return the value
   */
  @Override
  public String getProperty(String key) {
    final StringBuilder sb = new StringBuilder(256);
    String val = getRawProperty(key);

    if (null == val) {
      // e.g. JVM options -Dosm2po.key=[value]
      val = System.getProperty("osm2po." + key);
      if (null == val) {
        // e.g. JVM options -Dkey=[value]
        val = System.getProperty(key);
        if (null == val) {
          // non-String value stored in this instance
          final Object o = get(key);
          if (o != null) {
            val = o.toString();
          }
          if (null == val) {
            // Environment variables
            val = System.getenv("osm2po." + key);
            if (null == val) {
              val = System.getenv(key);
              if (null == val) {
                // For example "otel.service.name" becomes "OTEL_SERVICE_NAME".
                val = System.getenv(key.replace('.', '_').replace('-', '_').toUpperCase());
              }
              if (null == val) {
                if (containsPathSeparator(key)) {
                  val = loadFileIntoString(key);
                }
                if (null == val) {
                  return null;
                } else if (!substituteFile) {
                  // Early return only on the file branch. Every other source falls through to
                  // substitution.
                  return val;
                }
              }
            }
          }
        }
      }
    }

    final char[] chars = val.toCharArray();
    // Starts at -1 because recurseValue increments before reading.
    recurseValue(chars, -1, sb);

    return sb.toString();
  }

  /**
   * Gets the property with the specified key in this property list. If the
   * key is not found in this property list, the
   * default property list, and its defaults, recursively, are then checked.
   * The
   * method returns the default value argument if the property is not found.
   *
   * @param key          the hashtable key.
   * @param defaultValue a default value.
   * @return the value in this property list with the specified key value.
   * @see #getProperty(String)
   * @see Properties#defaults
   */
  @Override
  public String getProperty(String key, String defaultValue) {
    return super.getProperty(key, defaultValue);
  }

  /**
   * Appends the resolved text to sb and returns the index of the closing ']' or chars.length. A
   * nested call collects a reference key up to its ']'.
   */
  private int recurseValue(char[] chars, int idx, StringBuilder sb) {
    boolean substitute = true;
    while (++idx < chars.length) {
      char c = chars[idx];
      switch (c) {
        // '@' directly before '[' is dropped, so "@[k]" and "[k]" resolve the same; any other '@'
        // is kept.
        case '@':
          if ((idx + 1 < chars.length) && ('[' == chars[idx + 1])) {
            continue;
          } else {
            sb.append(c);
          }
          break;
        case '~':
          sb.append('\n');
          break;
        case '[':
          if (substitute) {
            StringBuilder sbSub = new StringBuilder();
            // The key itself is resolved first, so with b=x, "[a[b]]" looks up property "ax".
            idx = recurseValue(chars, idx, sbSub);
            String subKey = sbSub.toString();
            String subVal = getProperty(subKey);
            if (null == subVal) {
              throw new IllegalArgumentException("Property '" + subKey + "' not found or declared");
            } else {
              sb.append(subVal);
            }
          } else {
            sb.append(c);
          }
          break;
        case ']':
          if (substitute) {
            return idx;
          } else {
            sb.append(c);
          }
          break;

        case '"':
          // The quote character is not emitted. The flag is local to each recursion level, so a
          // quote inside a key affects only that key; "\"[x]\"" yields "[x]" literally.
          substitute = !substitute;
          break;

        case '\'':
          // A trailing single quote has nothing to escape and is kept.
          if (idx + 1 < chars.length) {
            c = chars[++idx];
            sb.append(c);
          } else {
            sb.append(c);
          }
          break;
        default:
          sb.append(c);

      }
    }
    return idx;
  }

  private String loadFileIntoString(String filePath) {
    if (null == filePath) {
      return null;
    }
    try {
      final File file = new File(filePath);
      if (!(file.exists() && file.isFile())) {
        return null;
      }
      final long fileSize = file.length();
      // A Java array holds at most an int count of bytes, so larger files are treated like missing
      // ones.
      if (fileSize > (Integer.MAX_VALUE - 1)) {
        return null;
      }

      final byte[] bytes = new byte[(int) fileSize];
      try (FileInputStream fis = new FileInputStream(file)) {

        byte[] buf = new byte[1024 * 4];
        int pos = 0;
        int len = fis.read(buf);
        while (len > -1) {
          System.arraycopy(buf, 0, bytes, pos, len);
          pos += len;
          len = fis.read(buf);
        }
      }
      // Decoded with the platform default charset. Any I/O error above also yields null, just like
      // a missing file.
      return new String(bytes);

    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Routed through put so each entry gets the key check and the timestamp update.
   */
  @Override
  public synchronized void putAll(final Map<?, ?> t) {
    for (final Map.Entry<?, ?> e : t.entrySet()) {
      put(e.getKey(), e.getValue());
    }
  }

  @Override
  public synchronized Object put(final Object key, final Object value) {
    if (!(key instanceof String)) {
      throw new IllegalArgumentException("key Object '" + key.toString() + "' must be instanceof String");
    }
    final Object previousValue = super.put(key, value);
    lastModified = System.currentTimeMillis();
    return previousValue;
  }

  @Override
  public synchronized void clear() {
    lastModified = System.currentTimeMillis();
    super.clear();
  }

  @Override
  public synchronized Object remove(Object key) {
    lastModified = System.currentTimeMillis();
    return super.remove(key);
  }

  @Override
  public Iterator<String> iterator() {
    return new Iterator<String>() {
      Enumeration<Object> keys = Props.this.keys();

      public boolean hasNext() {
        return keys.hasMoreElements();
      }

      public String next() {
        return keys.nextElement().toString();
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  private boolean containsPathSeparator(final String path) {
    if (null == path) {
      return false;
    }

    final int len = path.length();
    for (int i = 0; i < len; i++) {
      final char c = path.charAt(i);
      // '/' is accepted on every platform besides the native separator, so "conf/x.sql" counts as
      // a file key on Windows too.
      if (File.separatorChar == c || '/' == c) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copy this Props instance, resolving prefixed keys. All keys not
   * starting with '.' and having a non-empty value are copied first. Then,
   * for each prefix in the given order, a key ".prefix.foo" sets "foo" to
   * its value, or removes "foo" if the value is empty.
   * <pre>
   * .a.foo = a
   * .b.foo = b
   * .b.bar =
   * </pre>
   *
   * @param prefixes the list of available prefixes
   * @return the copy of by prefix infiltrated instance
   */
  public Props copyCase(String... prefixes) {
    // Raw values are copied unresolved; references are resolved later by the copy's getProperty.
    final Props props = new Props(this.substituteFile);
    // first level: copy all keys without prefix
    for (String key : this) {
      if (key.startsWith(".")) {
        continue;
      }
      final String val = getRawProperty(key);
      // Empty unprefixed values are not copied, so an empty value means unset.
      if (null != val && !"".equals(val)) {
        props.setProperty(key, val);
      }
    }

    if (prefixes == null) {
      return props;
    }

    // second level: prefixed keys override, empty values remove
    for (String prefix : prefixes) {
      prefix = "." + prefix + ".";
      final int prefixLen = prefix.length();
      for (String key : this) {
        if (key.startsWith(prefix)) {
          final String val = getRawProperty(key);
          if (null == val) {
            continue;
          }
          String defKey = key.substring(prefixLen);
          if ("".equals(val)) {
            props.remove(defKey);
          } else {
            props.setProperty(defKey, val);
          }
        }
      }
    }
    return props;
  }

  /**
   * Create a copy of this Props with multiplied (expanded) keys. Keys with
   * [..|..] are multiplied
   * <pre>
   * P[a|1|B]Z
   * </pre>
   * is expanded to
   * <pre>
   * PaZ
   * P1Z
   * PBZ
   * </pre>
   * Props are expanded forward first followed by middle, last and deepest
   * alternative.
   *
   * @return a new Props instance
   */
  public Props expandKeys() {
    // Values are copied raw. If two keys expand to the same key, which value wins depends on key
    // iteration order.
    final Props props = new Props(substituteFile);
    for (String key : this) {
      final Object val = get(key);
      final List<String> keyList = multiplyKey(key);
      for (String xkey : keyList) {
        props.put(xkey, val);
      }
    }
    return props;
  }

  /**
   * Expands the first [...] group of a key per pass, in queue order. "x[a|b][1|2]" yields xa1,
   * xa2, xb1, xb2. Tokens are trimmed, and split drops trailing empty tokens, so "[a|]" gives only
   * "a". A '[' without a later ']' throws StringIndexOutOfBoundsException.
   */
  private List<String> multiplyKey(String key) {
    final List<String> keyList = new ArrayList<>();
    final List<String> retList = new ArrayList<>();
    keyList.add(key);
    while (!keyList.isEmpty()) {
      String k = keyList.remove(0);
      final int pos1 = k.indexOf("[");
      if (-1 == pos1) {
        retList.add(k);
        continue;
      }
      final int pos2 = k.indexOf("]", pos1);
      final String before = k.substring(0, pos1);
      final String subst = k.substring(pos1 + 1, pos2);
      final String after = k.substring(pos2 + 1);
      final String[] tokens = subst.split("\\|");
      for (String t : tokens) {
        k = before + t.trim() + after;
        keyList.add(k);
      }
    }
    return retList;
  }

  @Override
  public synchronized String toString() {
    // Values are truncated to 50 characters with line breaks flattened. A lookup failure is shown
    // inline instead of being thrown, and the lines are sorted so the output is stable.
    int MAX_VALUE_LEN = 50;
    List<String> lines = new ArrayList<>(size());
    String v;
    String line;
    int len = 0;
    for (String k : this) {
      v = null;
      try {
        v = getProperty(k);
      } catch (Throwable t) {
        v = "ERROR[" + t.getMessage() + "]";
      }
      if (null != v) {
        v = v.replaceAll("\n", " ");
        v = v.replaceAll("\r", " ");
        if (v.length() > MAX_VALUE_LEN) {
          v = v.substring(0, MAX_VALUE_LEN) + "...";
        }
      }
      line = k + "=" + v;
      len += line.length();
      lines.add(line);
    }
    StringBuilder sb = new StringBuilder(len + (lines.size() * 3));
    Collections.sort(lines);
    boolean isNotFirstLine = false;
    for (String sortedLine : lines) {
      if (isNotFirstLine) {
        sb.append('\n');
      } else {
        isNotFirstLine = true;
      }
      sb.append(sortedLine);
    }
    return sb.toString();
  }
}
