/*
 * A LogWriter that does nothing: it ignores config, messages and level changes, and always reports
 * the NULL level, giving subclasses empty defaults.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

public class LogWriterAdapter implements LogWriter {

  @Override
  public LogWriter open(Config config, int index) {
    return this;
  }

  @Override
  public void log(String message, Log.Level logLevel) { }

  @Override
  public LogWriter setLogLevel(Log.Level logLevel) {
    return this;
  }

  @Override
  public Log.Level getLogLevel() {
    return Log.Level.NULL;
  }

  @Override
  public void close() { }
}
