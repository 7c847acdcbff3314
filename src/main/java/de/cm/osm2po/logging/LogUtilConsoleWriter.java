/*
 * Prints writer log calls through the shared java.util.logging logger named "osm2po", using one
 * console handler with its own line format. The constructor installs a fresh handler and removes
 * the one from any earlier instance, so repeated construction does not duplicate output. log maps
 * each level to a java.util.logging call, and open only reports which logger class is in use.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogUtilConsoleWriter implements LogWriter {

  private Log.Level logLevel;
  private Logger logger;

  /**
   * The brackets make the milliseconds optional in the pattern.
   */
  private static DateTimeFormatter DF = DateTimeFormatter.ofPattern("yy-MM-dd HH:mm:ss.[SSS]");
  private static ZoneId zoneId = ZoneId.systemDefault();
  /**
   * Static so that a later instance can find and remove the handler the previous one installed.
   */
  private static Handler consoleHandler;

  public LogUtilConsoleWriter() {

    final Formatter formatter = new Formatter() {

      @Override
      public String format(LogRecord record) {

        String message = record.getMessage();

        if (null == message) {
          message = "<NULL>";
        }

        StringBuilder sb = new StringBuilder(256);
        sb.append(DF.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(record.getMillis()), zoneId)));
        // The level name is padded or cut to seven characters, e.g. "INFO" becomes "INFO   " and
        // "SEVERE" becomes "SEVERE ".
        sb.append(" [").append(pad(record.getLevel().toString(), 7)).append("] ");
        // Each continuation line of a multi-line message starts with "| ", keeping it visually
        // tied to the timestamped first line.
        sb.append(message.replace("\n", "\n| ")).append("\n");
        return sb.toString();
      }
    };

    Handler handler = new ConsoleHandler();
    handler.setLevel(Level.ALL);
    handler.setFormatter(formatter);

    // Starts at NULL until setLogLevel sets the real threshold.
    logLevel = Log.Level.NULL;
    logger = Logger.getLogger("osm2po");
    logger.setLevel(Level.ALL);
    logger.setUseParentHandlers(false);
    // getLogger returns the same logger for the same name, so the handler of an earlier instance is
    // replaced and each line prints once.
    logger.removeHandler(consoleHandler);
    consoleHandler = handler;
    logger.addHandler(handler);
    logger.setUseParentHandlers(false);
  }

  /**
   * Copies up to length characters and fills the rest with spaces; a null string yields only
   * spaces.
   */
  private static String pad(String s, int length) {

    final char[] sarr = null==s ? new char[0]: s.toCharArray();
    final char[] carr = new char[length];

    for (int i = 0; i<carr.length; i++) {
      if (i<sarr.length) {
        carr[i] = sarr[i];
      } else {
        carr[i] = ' ';
      }
    }
    return new String(carr);
  }


  /**
   * Returns a Log whose only writer is a new console writer.
   */
  public static Log logInstance() {
    return new Log(Log.Level.NULL).addLogWriter(new LogUtilConsoleWriter());
  }

  @Override
  public LogWriter open(Config config, int index) {

    // Either the config or its log may be null, and then nothing is reported.
    if (config != null) {
      Log log = config.getLog();
      if (log != null) {
        log.debug("LogWriter[" + index + "] uses " + logger.getClass().getName());
      }
    }
    return this;
  }

  @Override
  public void log(String message, Log.Level logLevel) {

    if (logLevel.severity < this.logLevel.severity) {
      return;
    }

    // Only levels below FATAL's severity reach the logger; FATAL and anything higher are not
    // printed.
    if (logLevel.severity < Log.Level.FATAL.severity) {

      try {

        // DEBUG and NOTE share fine, INFO and MESSAGE share info, ERROR and ALERT share severe;
        // levels without a case print nothing.
        switch (logLevel) {
          case DATA: logger.finest(message);
            break;
          case BUGFIX: logger.finer(message);
            break;
          case DEBUG: logger.fine(message);
            break;
          case NOTE: logger.fine(message);
            break;
          case WARN: logger.warning(message);
            break;
          case INFO: logger.info(message);
            break;
          case ERROR: logger.severe(message);
            break;
          case MESSAGE: logger.info(message);
            break;
          case ALERT: logger.severe(message);
            break;
          case FATAL: logger.severe(message);
            break;
          default:
            break;
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public LogWriter setLogLevel(Log.Level logLevel) {
    this.logLevel = logLevel;
    return this;
  }

  @Override
  public Log.Level getLogLevel() {
    return this.logLevel;
  }

  @Override
  public void close() { }
}
