/*
 * Buffers log lines at or above a configured level into a shared text history and mails that
 * history through Smtp, one mail per flush. A flush happens when a line with at least MESSAGE's
 * severity arrives, when the history reaches the character limit, when the interval thread wakes
 * to a non-empty history, or on close. Each flush copies and clears the history under the object
 * lock, then hands the text to a pool of five sender threads that retry failed sends. open must
 * run before log or close, because it creates the history, the pool and the interval thread.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.service.Smtp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LogMailWriter implements LogWriter {

  /**
   * Volatile because the interval thread reads it without the lock; once it is true, log drops
   * every new line.
   */
  private volatile boolean closed;
  /**
   * Highest level appended since the last flush, used in the mail subject and reset to NULL by
   * each flush.
   */
  private volatile Log.Level topLoggedLevel;
  private Log log;
  private Log.Level logLevel;
  private Smtp smtp;
  private String to;
  private StringBuilder logHistory;
  private int maxHistoryLength;
  /**
   * Incremented once per mail and never reset, so subjects are numbered 1, 2, 3 for the life of
   * the writer.
   */
  private long counter;
  private ExecutorService senderThreads;
  private Thread intervalSenderThread;
  private long interval;
  private String subjPrefix;

  public LogMailWriter() {}

  /**
   * With an Smtp supplied here, open keeps it and does not build one from the config.
   */
  public LogMailWriter(Smtp smtp) {
    this.smtp = smtp;
  }

  @Override
  public LogWriter setLogLevel(Log.Level logLevel) {
    this.logLevel = logLevel;
    return this;
  }

  @Override
  public Log.Level getLogLevel() {
    return logLevel;
  }

  @Override
  public LogWriter open(final Config config, int index) {

    // Log used for this writer's own status and error messages, created from the config's log for
    // this writer.
    this.log = config.getLog().createNonSelfCallingWriterLog(this);
    this.closed = false;
    this.topLoggedLevel = Log.Level.NULL;

    // With index 2, the keys read are "log.2.level", "log.2.host", "log.2.to" and so on.
    final String prefix = "log." + index + ".";

    setLogLevel(Log.Level.byName(config.getProperty(prefix + "level", "warn")));

    int port = Integer.parseInt(config.getProperty(prefix + "port", "465"));
    boolean ssltls = Boolean.valueOf(config.getProperty(prefix + "ssltls", "true"));
    to = config.getProperty(prefix + "to");
    String host = config.getProperty(prefix + "host");
    String from = config.getProperty(prefix + "from");
    String user = config.getProperty(prefix + "user");
    String pass = config.getProperty(prefix + "pass");

    logHistory = new StringBuilder();

    // maxchars counts in units of 1024 characters, so the default 1024 gives a limit of 1,048,576
    // characters.
    maxHistoryLength = 1024 * Integer.parseInt(
      config.getProperty(prefix + "maxchars", "1024"));

    // interval is given in minutes: the default 60 becomes 3,600,000 ms.
    interval = 60000 * Integer.parseInt(config.getProperty(prefix + "interval", "60"));
    subjPrefix = config.getProperty(prefix + "prefix", "OSM2PO");

    if (null == smtp) {
      smtp = new Smtp(log, from, host, port, ssltls, user, pass);
    }

    senderThreads = Executors.newFixedThreadPool(5);
    intervalSenderThread = new Thread(new IntervalSender());
    intervalSenderThread.setName(LogMailWriter.class.getSimpleName() + "IntervalThread");
    intervalSenderThread.start();

    return this;
  }

  @Override
  public void log(final String msg, final Log.Level logLevel) {

    if (closed) {
      return;
    }

    // Lines below this writer's level are dropped, and PROGRESS lines are dropped even when the
    // level would allow them.
    if (logLevel.severity < this.logLevel.severity) {
      return;
    }

    if (logLevel == Log.Level.PROGRESS) {
      return;
    }

    // Uses the same lock as the synchronized sendHistory, so an append can never fall between a
    // flush's copy and its clear.
    synchronized (this) {

      if (logLevel.severity > topLoggedLevel.severity) {
        topLoggedLevel = logLevel;
      }

      logHistory.append('[' + logLevel.name() + "] " + msg).append('\n');

      // Any level with at least MESSAGE's severity flushes at once; lower levels only accumulate
      // until the size limit or the interval.
      if (logLevel.severity >= Log.Level.MESSAGE.severity
        || logHistory.length() >= maxHistoryLength) {
        sendHistory();
      }
    }
  }

  /**
   * The subject carries a running counter and the highest level since the last flush, e.g.
   * "OSM2PO-LOG[3]-ERROR". An empty history sends nothing.
   */
  private synchronized void sendHistory() {

    if (logHistory.length() == 0) {
      return;
    }

    // The subject is built before the reset, so it reports the highest level among exactly the
    // lines in this mail.
    String subjLevelStr = topLoggedLevel.name();
    String subject = subjPrefix + "-LOG[" + (++counter) + "]-" + subjLevelStr;
    String message = logHistory.toString();

    logHistory.setLength(0);
    topLoggedLevel = Log.Level.NULL;

    // The send runs on the pool, so a logging caller never waits for SMTP or its retry sleeps.
    senderThreads.execute(new Sender(log, smtp, to, subject, message));
  }

  @Override
  public void close() {

    if (closed) {
      return;
    }

    try {
      log.info("SMTP starting close sequence");
      // Set before the interrupt and the last flush, so log stops adding lines and the interval
      // thread leaves its loop.
      closed = true;
      intervalSenderThread.interrupt();
      sendHistory();
      senderThreads.shutdown();
      // Waits at most five seconds; a sender sleeping after a failed attempt will make this time
      // out.
      if (senderThreads.awaitTermination(5, TimeUnit.SECONDS)) {
        log.info("SMTP closed");
      } else {
        log.warn("SMTP closed - not all mails delivered");
      }
    } catch (Throwable t) {
      log.error(t);
    }
  }

  //--------------------------------------------------------------------------- INNER CLAWZZ.

  private class IntervalSender implements Runnable {

    @Override
    public void run() {

      final LogMailWriter lm = LogMailWriter.this;

      try {

        while (!lm.closed) {

          // An interrupt from close wakes this sleep with InterruptedException, which ends the
          // thread.
          Thread.sleep(lm.interval);

          if (lm.closed) { return; }

          // Reads the length without the lock; sendHistory checks it again under the lock and
          // returns on empty.
          if (lm.logHistory.length() > 0) {
            lm.log.info("SMTP " + lm.getClass().getSimpleName()
              + "-Interval reached. Flushing - " + Utils.TS());
            lm.sendHistory();
          } else {
            lm.log.info("SMTP LogHistory is empty. Nothing sent - " + Utils.TS());
          }
        }

      } catch (InterruptedException ie) {
        lm.log.info("SMTP " + lm.getClass().getSimpleName()
          + getClass().getSimpleName() + " interrupted");
      } catch (Throwable t) {
        lm.log.error(t);
      }
    }
  }

  private static class Sender implements Runnable {

    private static final int maxErrs = 3;
    private static final long sleepAfterSendErr = 60000;

    private final Log log;
    private final Smtp smtp;
    private final String to, subject, message;

    public Sender(Log log, Smtp smtp, String to, String subject, String message) {
      this.log = log;
      this.smtp = smtp;
      this.to = to;
      this.subject = subject;
      this.message = message;
    }

    @Override
    public void run() {

      // errs starts at 1, so with maxErrs 3 there are at most three attempts, each failure
      // followed by a 60 s sleep: fail at 1, sleep, fail at 2, sleep, fail at 3, sleep, then errs
      // is 4 and the loop ends.
      int errs = 1;

      while (errs <= maxErrs) {

        try {

          log.progress("SMTP Log to " + to);

          if (!smtp.send(subject, to, message)) {
            log.warn("SMTP failed [" + errs + "/" + maxErrs + "]");
            Thread.sleep(sleepAfterSendErr);
            errs++;
          } else {
            log.info("SMTP '" + subject + "' sent to " + to);
            return;
          }

        } catch (InterruptedException ie) {
          log.info(LogMailWriter.class.getSimpleName() + ".Sender interrupted");
          // An interrupt or an exception from send stops retrying at once and falls through to the
          // discard message.
          break;
        } catch (Exception e) {
          log.error(e);
          break;
        }
      }

      // Reached only when no attempt succeeded, since a successful send returns earlier.
      log.error("SMTP '" + subject + "' discarded");
    }
  }
}
