package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

/**
 * The mail and Slack writers read their settings under the prefix "log.<index>." given to open.
 */
public interface LogWriter {

  /**
   * Initialize the writer with the provided Config/Properties.
   */
  public LogWriter open(Config config, int index);

  /**
   * Set the log level to inspect.
   * @return this for chaining
   */
  public LogWriter setLogLevel(Log.Level logLevel);

  public Log.Level getLogLevel();

  /**
   * Does the concrete write-job.
   */
  public void log(String message, Log.Level logLevel);

  /**
   * Cleanup the writer job, e.g. flushing pending content, closing files, connections etc.
   */
  public void close();
}
