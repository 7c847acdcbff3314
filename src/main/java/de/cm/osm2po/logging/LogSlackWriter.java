/*
 * Buffers log lines at or above a configured level and posts the collected text as JSON to a Slack
 * incoming-webhook URL built from the configured channel path. Lines are flushed on any level with
 * at least MESSAGE's severity, on reaching the character limit, on each interval wake-up with
 * pending text, and on close. Each flush copies and clears the history under the object lock and
 * queues one POST on a five-thread pool. A POST is tried once, and any failure is only logged.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.reflection.JsonBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class LogSlackWriter implements LogWriter {

  private volatile boolean closed;
  private Log log;
  private Log.Level logLevel;
  private StringBuilder logHistory;
  private int maxHistoryLength;
  private URL channelUrl;
  private ExecutorService senderThreads;
  private Thread intervalSenderThread;
  private long interval;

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

    this.log = config.getLog().createNonSelfCallingWriterLog(this);

    final String prefix = "log." + index + ".";

    String channel = config.getProperty(prefix + "channel");
    if (null == channel) {
      // The channel key is required; without it open throws before any thread is started.
      throw new IllegalArgumentException(prefix + "channel not set");
    }
    // "T0/B0/X" becomes "/T0/B0/X", so it joins cleanly onto the services path.
    if (!channel.startsWith("/")) {
      channel = "/" + channel;
    }

    try {
      this.channelUrl = new URI("https://hooks.slack.com/services" + channel).toURL();
    }
    catch (Exception any) {
      // Wraps the checked URI or URL exception, so a malformed channel aborts open.
      throw new RuntimeException(any);
    }

    this.closed = false;

    setLogLevel(Log.Level.byName(config.getProperty(prefix + "level", "warn")));

    logHistory = new StringBuilder();

    // maxchars counts in units of 1024 characters, and interval counts in minutes converted to
    // milliseconds.
    maxHistoryLength = 1024 * Integer
      .parseInt(config.getProperty(prefix + "maxchars", "1024"));

    interval = 60000 * Integer
      .parseInt(config.getProperty(prefix + "interval", "60"));

    senderThreads = Executors.newFixedThreadPool(5);
    intervalSenderThread = new Thread(new IntervalSender());
    intervalSenderThread.start();

    return this;
  }

  @Override
  public void log(final String msg, final Log.Level logLevel) {

    if (closed) {
      return;
    }

    if (logLevel.severity < this.logLevel.severity) {
      return;
    }

    if (logLevel == Log.Level.PROGRESS) {
      return;
    }

    synchronized (this) {
      // Only the append is locked; the flush check below reads the length outside it, while
      // sendHistory still copies and clears atomically.
      logHistory.append(logLevel.prefix + msg).append('\n');
    }

    if (logLevel.severity >= Log.Level.MESSAGE.severity
      || logHistory.length() >= maxHistoryLength) {
      sendHistory();
    }
  }

  private synchronized void sendHistory() {

    // An empty history queues nothing, so close or the interval thread never posts an empty
    // message.
    if (logHistory.length() > 0) {
      final String message = logHistory.toString();
      logHistory.setLength(0);
      senderThreads.execute(new Sender(log, channelUrl, message));
    }
  }

  @Override
  public void close() {

    if (closed) {
      return;
    }

    try {
      log.info("SLACK starting close sequence");
      // Set before the interrupt and final flush, so new lines are refused and the interval thread
      // exits.
      closed = true;
      intervalSenderThread.interrupt();
      sendHistory();
      senderThreads.shutdown();
      if (senderThreads.awaitTermination(5, TimeUnit.SECONDS)) {
        log.info("SLACK closed");
      } else {
        log.warn("SLACK closed but not all messages sent");
      }
    } catch (Throwable t) {
      log.error(t);
    }
  }

  //--------------------------------------------------------------------------- INNER CLAWZZ.

  private class IntervalSender implements Runnable {

    @Override
    public void run() {

      final LogSlackWriter lm = LogSlackWriter.this;

      try {

        while (!lm.closed) {

          // The interrupt from close ends this sleep with InterruptedException and so ends the
          // thread.
          Thread.sleep(lm.interval);

          if (lm.closed) {
            return;
          }

          if (lm.logHistory.length() > 0) {
            lm.log.info("SLACK " + lm.getClass().getSimpleName()
              + "-Interval reached. Flushing - " + Utils.TS());
            lm.sendHistory();
          } else {
            lm.log.info("SLACK LogHistory is empty. Nothing sent - " + Utils.TS());
          }
        }

      } catch (InterruptedException ie) {
        lm.log.info("SLACK " + lm.getClass().getSimpleName()
          + getClass().getSimpleName() + " interrupted");
      } catch (Throwable t) {
        lm.log.error(t);
      }
    }
  }

  private static class Sender implements Runnable {

    private final Log log;
    private final String message;
    private URL channel;

    public Sender(Log log, URL channel, String message) {
      this.log = log;
      this.message = message;
      this.channel = channel;
    }

    @Override
    public void run() {

      HttpsURLConnection conn = null;
      try {

        log.progress("SLACK Log to " + channel);

        // Builds the request body from the history with JsonBuilder, under the key "text", and
        // encodes it as UTF-8.
        final String json = JsonBuilder.build(message, "text");
        final byte[] payload = json.getBytes(Utils.UTF8);

        conn = (HttpsURLConnection) channel.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Content-Length", "\"" + payload.length + "\"");
        conn.setDoOutput(true);

        try (OutputStream os = conn.getOutputStream()) {
          os.write(payload);
        }

        // Reading the response makes the request complete; for an HTTP error status getInputStream
        // throws, and the catch logs it.
        InputStream is = conn.getInputStream();
        is.close();

      } catch (Exception e) {
        log.error(e);
      } finally {
        if (null != conn) {
          // Runs whether the post succeeded or failed, releasing the connection.
          conn.disconnect();
        }
      }
    }
  }
}
