/*
 * Routes messages to a list of LogWriter instances behind a severity threshold, counting each
 * message per level even when the threshold suppresses it. In stash mode messages are queued as
 * "LEVEL|text" strings instead of written, and stashFlush replays them through log. A writer that
 * throws while logging is closed and dropped, and its failure is stashed so it appears at the next
 * flush. Dispatch, stashing and counter access are synchronized on the Log instance.
 */
package de.cm.osm2po.logging;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class Log implements Iterable<LogWriter> {

	/**
	 * Levels are ordered by severity, so a threshold passes its own level and every later one. The
	 * negative flag marks the levels reported by logWarnCounters.
	 */
	public enum Level {
		//      severity  negative  prefix
		NULL	(0, false, "      "), // special
		DATA	(1, false, "DATA  "), // debug/data off/on
		BUGFIX	(2, true , "FIX   "), // severe issue just passed
		DEBUG	(3, false, "DEBUG "), // debug off/on
		PROGRESS(4, false, "...   "), // progress
		NOTE	(5, false, "NOTE  "), // sth new to the user
		WARN	(6, true , "WARN  "), // sth unusual
		INFO	(7, false, "INFO  "), // info
		ERROR	(8, true , "ERROR "), // recoverable error
		MESSAGE	(9, false, "INFO  "), // info
		ALERT	(10, true , "ALERT "), // something's broken somewhere
		FATAL	(11, true , "FATAL "); // terminates the process

		public final int severity;
		public final boolean negative;
		public final String prefix;

		private Level(int severity, boolean negative, String prefix) {
			this.severity = severity;
			this.negative = negative;
			this.prefix = prefix;
		}

		/**
		 * NULL's prefix is blank and as wide as every other prefix, so it can indent continuation
		 * lines under a prefix.
		 */
		private static final String SPACER = NULL.prefix;

		public static String spacer() {
			return SPACER;
		}

		/**
		 * An unknown severity maps to NULL instead of throwing. byName does the same for null or
		 * unknown names, because any exception becomes NULL. As a threshold, NULL's severity of 0
		 * lets every level through.
		 */
		public static Level bySeverity(final int severity) {
			for (Level level : values()) {
				if (severity == level.severity)
					return level;
			}
			return NULL;
		}

		public static Level byName(final String name) {
			try {
				return valueOf(name.trim().toUpperCase());
			} catch (Exception ignore) {
				return NULL;
			}
		}
	}
	
	private Level logLevel;
	private boolean logThread;
	private volatile boolean stashMode;

	private List<LogWriter> logWriterList = new ArrayList<LogWriter>();
	private List<String> stashList = new ArrayList<String>();

	/**
	 * One counter per Level, indexed by ordinal.
	 */
	private long[] logCounters = new long[Level.values().length];
	
	/**
	 * Returns a copy, so a caller can keep a snapshot and later pass it to logWarnCounters.
	 */
	public final synchronized long[] getCounters() {
		return Arrays.copyOf(logCounters, logCounters.length);
	}

	public final synchronized void resetCounters() {
		Arrays.fill(logCounters, 0L);
	}

	public static Log empty() {
		return new Log();
	}

	public static Log stdout() {
		return stdout(Level.WARN);
	}

	public static Log stderr() {
		return stderr(Level.ERROR);
	}

	public static Log stdout(final Level level) {
		return new Log(level).addLogWriter(new LogConsoleWriter().setPrintTo(LogConsoleWriter.OUT).setLogLevel(level));
	}

	public static Log stderr(final Level level) {
		return new Log(level).addLogWriter(new LogConsoleWriter().setPrintTo(LogConsoleWriter.ERR).setLogLevel(level));
	}

	public Log() {
		this.logLevel = Level.INFO;
	}

	public Log(final Level level) {
		this.logLevel = level;
	}

	public final Log setLogLevel(final Level logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	public final Level getLogLevel() {
		return this.logLevel;
	}

	public final Log setLogThread(final boolean logThread) {
		this.logThread = logThread;
		return this;
	}

	public final boolean isLogThread() {
		return logThread;
	}

	public final Log addLogWriter(final LogWriter logWriter) {
		logWriterList.add(logWriter);
		return this;
	}

	/**
	 * Close failures are ignored. The list is replaced rather than nulled, so later log calls
	 * still run but reach no writer.
	 */
	public void closeAllWriters() {
		if (logWriterList != null) {
			for (LogWriter logWriter : logWriterList) {
				try {
					logWriter.close();
				} catch (Throwable ignore) {
				}
			}
		}
		logWriterList = new ArrayList<LogWriter>();
	}

	public final Iterator<LogWriter> iterator() {
		return logWriterList.iterator();
	}

	public final void data(final String msg) {
		log(msg, Level.DATA, null);
	}

	public final void bugfix(final String msg) {
		log(msg, Level.BUGFIX, null);
	}

	public final void debug(final String msg) {
		log(msg, Level.DEBUG, null);
	}

	public final void note(final String msg) {
		log(msg, Level.NOTE, null);
	}

	public final void warn(final String msg) {
		log(msg, Level.WARN, null);
	}

	public final void info(final String msg) {
		log(msg, Level.INFO, null);
	}

	public final void error(final String msg) {
		log(msg, Level.ERROR, null);
	}

	public final void fatal(final String msg) {
		log(msg, Level.FATAL, null);
	}

	public final void message(final String msg) {
		log(msg, Level.MESSAGE, null);
	}

	public final void alert(final String msg) {
		log(msg, Level.ALERT, null);
	}

	public final void progress(final String msg) {
		log(msg, Level.PROGRESS, null);
	}

	public final void error(final Throwable t) {
		error(translateError(t, 10));
	}

	public final void fatal(final Throwable t) {
		fatal(translateError(t, 10));
	}

	/**
	 * Checks only this Log's threshold; each writer applies its own threshold again.
	 */
	public final boolean isEnabled(final Level logLevel) {
		return logLevel.severity >= this.logLevel.severity;
	}

	public final synchronized Log stash(final Level level, final String msg) {
		stashList.add(level + "|" + msg);
		return this;
	}

	public final synchronized Log stashMode(final boolean on) {
		stashMode = on;
		return this;
	}

	/**
	 * Stash mode is switched off while replaying so log() writes instead of re-stashing, then
	 * restored. What a failing writer stashes during the replay waits for the next stashFlush.
	 * Entries are split at the first '|', so messages may themselves contain '|'.
	 */
	public final synchronized Log stashFlush() {
		boolean currentStashMode = stashMode;
		stashMode = false;
		List<String> stashed = stashList;
		stashList = new ArrayList<String>();
		for (String entry : stashed) {
			final int idx = entry.indexOf('|');
			final Level level = Level.valueOf(entry.substring(0, idx));
			final String message = entry.substring(idx + 1);
			log(message, level, null);
		}
		stashMode = currentStashMode;
		return this;
	}

	/**
	 * The sender is skipped so a writer reporting through this log does not receive its own
	 * message.
	 */
	public final synchronized void log(String message, final Level logLevel, final LogWriter sender) {
		if (null == logWriterList)
			return;
		// Stashed messages are not counted here; they are counted when stashFlush replays them
		// through this method.
		if (stashMode)
			stash(logLevel, message);
		else {
			// Counting happens before the threshold check, so suppressed messages still show up in
			// the statistics.
			logCounters[logLevel.ordinal()]++;
			if (logLevel.severity < this.logLevel.severity)
				return;
			// Progress lines get only the thread id to stay short; other lines also carry the
			// upper-cased thread name.
			if (logThread) {
				Thread ct = Thread.currentThread();
				if (Level.PROGRESS == logLevel)
					message = "T" + ct.getId() + " " + message;
				else
					message = "T" + ct.getId() + "-" + ct.getName().toUpperCase() + " " + message;
			}
			List<LogWriter> brokenWriterList = null;
			for (LogWriter lw : logWriterList) {
				try {
					if (lw != sender)
						lw.log(message, logLevel);
				} catch (Throwable t) {
					// Broken writers are collected and removed after the loop, because removing
					// inside the for-each would throw ConcurrentModificationException.
					if (null == brokenWriterList)
						brokenWriterList = new ArrayList<LogWriter>();
					try {
						lw.close();
					} catch (Throwable ignore) {
					}
					// The failure is stashed rather than logged, which avoids re-entering dispatch
					// mid-iteration. It reaches the writers only at the next stashFlush.
					stash(Level.FATAL, translateError(t, 10));
					stash(Level.WARN, lw.getClass().getSimpleName() + " closed and removed");
					brokenWriterList.add(lw);
					continue;
				}
			}
			if (brokenWriterList != null) {
				logWriterList.removeAll(brokenWriterList);
			}
		}
	}

	/**
	 * Unwraps one InvocationTargetException, falls back to the cause's message, and lists at most
	 * stackTraceLen frames. With 25 frames and a length of 10, it prints 10 frames and "15
	 * more...". A null throwable yields "Unknown Error".
	 */
	public static String translateError(Throwable t, final int stackTraceLen) {
		String msg = null, clazz = null;
		String errString = "Unknown Error";
		if (t instanceof InvocationTargetException) {
			t = ((InvocationTargetException) t).getTargetException();
		}
		if (t != null) {
			if (t.getClass() != null)
				clazz = t.getClass().getName();
			msg = t.getMessage();
			if (null == msg && t.getCause() != null)
				msg = t.getCause().getMessage();
			errString = "Exception at " + (new Date()).toString() + "\nMessage: " + ((null == msg) ? "Unknown" : msg) + "\nClass: " + ((null == clazz) ? "Unknown" : clazz) + "\nStacktrace:";
			if (null == t.getStackTrace()) {
				errString += "null";
			} else {
				int lines = t.getStackTrace().length;
				if (0 == lines) {
					errString += " is empty!";
				} else {
					int more = lines;
					for (int i = 0; i < stackTraceLen && i < lines; i++) {
						errString += "\n" + t.getStackTrace()[i].toString();
						more--;
					}
					if (more > 0) {
						errString += "\n" + more + " more...";
					}
				}
			}
		}
		return errString;
	}

	public final void logWarnCounters() {
		logWarnCounters(logCounters);
	}

	public final synchronized void logWarnCounters(final long[] counters) {
		String lwc = null;
		for (Level level : Level.values()) {
			if (level.negative) {
				long counter = counters[level.ordinal()];
				if (counter > 0L) {
					if (null == lwc)
						lwc = "Log statistics:";
					// Levels appear in enum order. Two warnings and one error give "Log
					// statistics: WARNs:2 ERRORs:1".
					lwc += ' ' + level.name() + 's' + ':' + counter;
				}
			}
		}
		if (lwc != null) {
			log(lwc, Level.WARN, null);
			// The statistics line is itself a WARN. Undo the count added just above so it does not
			// inflate its own totals. A stashed line was not counted.
			if (!stashMode)
				logCounters[Level.WARN.ordinal()]--;
		}
	}
	
	/**
	 * Returns a new Log that forwards everything into this one while excluding sender. It has its
	 * own copy of the current threshold, its own counters and its own stash.
	 */
	public final Log createNonSelfCallingWriterLog(final LogWriter sender) {
		return new Log(logLevel).addLogWriter(new LogWriterAdapter() {
			public void log(String message, Level logLevel) {
				Log.this.log(message, logLevel, sender);
			}
		});
	}

}
