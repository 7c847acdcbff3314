/*
 * Adapts Log levels to an Apache Commons Logging logger named "osm2po". The threshold defaults to
 * NULL, so every level is forwarded and the backend's configuration decides what appears. DATA and
 * BUGFIX map to trace, DEBUG and NOTE to debug, INFO and MESSAGE to info, and ERROR and ALERT to
 * error. PROGRESS falls to the default branch and is dropped.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

import org.apache.commons.logging.LogFactory;

public class LogJclWriter implements LogWriter {

	private Log.Level logLevel;
	private org.apache.commons.logging.Log jcl;

	/**
	 * A NULL threshold on the Log as well means nothing is filtered before it reaches the logger.
	 */
	public static Log logInstance() {
		return new Log(Log.Level.NULL).addLogWriter(new LogJclWriter());
	}

	public LogJclWriter() {
		this.logLevel = Log.Level.NULL;
		this.jcl = LogFactory.getLog("osm2po");
	}

	public LogWriter open(final Config config, final int index) {
		if (config != null) {
			final Log log = config.getLog();
			if (log != null) {
				log.debug("LogWriter[" + index + "] uses " + jcl.getClass().getName());
			}
		}
		return this;
	}

	public void log(String message, final Log.Level logLevel) {
		if (logLevel.severity < this.logLevel.severity)
			return;
		// Only FATAL keeps its line breaks, so stack traces from translateError stay readable;
		// other messages become a single line.
		if (logLevel.severity < Log.Level.FATAL.severity) // exceptions have multiline messages
			message = message.replace("\n", " ");
		try {
			switch (logLevel) {
			case DATA:
				jcl.trace(message);
				break;
			case BUGFIX:
				jcl.trace(message);
				break;
			case DEBUG:
				jcl.debug(message);
				break;
			case NOTE:
				jcl.debug(message);
				break;
			case WARN:
				jcl.warn(message);
				break;
			case INFO:
				jcl.info(message);
				break;
			case ERROR:
				jcl.error(message);
				break;
			case MESSAGE:
				jcl.info(message);
				break;
			case ALERT:
				jcl.error(message);
				break;
			case FATAL:
				jcl.fatal(message);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public LogWriter setLogLevel(final Log.Level logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	public Log.Level getLogLevel() {
		return this.logLevel;
	}

	public void close() {
		// nothing to do here
	}

}
