/*
 * Prints log lines to standard out, standard err or nowhere, behind its own severity threshold.
 * Progress lines are redrawn in place with a carriage return plus blank padding. The next
 * non-progress line overwrites the last progress line and then ends it, which needs the progress
 * state kept across calls.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.Utils;

import java.io.PrintStream;

public class LogConsoleWriter implements LogWriter {

	public static final int NULL = 0;
	public static final int OUT = 1;
	public static final int ERR = 2;

	private Log.Level logLevel;
	private PrintStream printStream;

	private boolean isLastLogProgress;
	private int lastProgressMsgLen;

	public LogConsoleWriter() {
		this.logLevel = Log.Level.INFO;
		setPrintTo(OUT);
	}

	/**
	 * A log.N.to entry other than out or err turns printing off; without the entry, the
	 * constructor's stream stays. The threshold defaults to progress, and an unknown name resolves
	 * to NULL, which passes everything.
	 */
	public LogWriter open(final Config config, final int index) {
		this.logLevel = Log.Level.PROGRESS;
		if (config != null) {
			String strLogTo = config.getProperty("log." + index + ".to");
			if (strLogTo != null) {
				strLogTo = strLogTo.trim().toLowerCase();
				setPrintTo(NULL);
				if ("out".equals(strLogTo))
					setPrintTo(OUT);
				if ("err".equals(strLogTo))
					setPrintTo(ERR);
			}
			Log.Level logLevel = Log.Level.byName(config.getProperty("log." + index + ".level", "progress"));
			setLogLevel(logLevel);
		}
		return this;
	}

	public LogWriter setLogLevel(final Log.Level logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	public Log.Level getLogLevel() {
		return logLevel;
	}

	public LogConsoleWriter setPrintTo(final int printTo) {
		switch (printTo) {
		case OUT:
			printStream = System.out;
			break;
		case ERR:
			printStream = System.err;
			break;
		default:
			printStream = null;
			break;
		}
		return this;
	}

	public void log(String message, final Log.Level logLevel) {
		if (logLevel.severity < this.logLevel.severity)
			return;
		// Continuation lines of multi-line messages are indented by the blank spacer so they align
		// under the prefix.
		String msg = (logLevel.prefix + message).replace("\n", "\n" + Log.Level.spacer());
		if (printStream != null) {
			if (Log.Level.PROGRESS == logLevel) {
				// Cropped to 80 characters so the line can be overwritten in place.
				msg = Utils.stringCropMid(msg, 80);
				isLastLogProgress = true;
				printStream.print("\r" + msg);
				// pad to hide rest of previous progress message
				final int msgLen = msg.length();
				// If the previous progress line had 60 characters and the new one has 45, 15
				// spaces erase the old tail.
				for (int i = msgLen; i < lastProgressMsgLen; i++) {
					printStream.print(" ");
				}
				lastProgressMsgLen = msgLen;
			} else {
				if (isLastLogProgress) {
					isLastLogProgress = false;
					printStream.print("\r" + msg);
					// pad to hide rest of previous progress message
					final int msgLen = msg.length();
					for (int i = msgLen; i < lastProgressMsgLen; i++) {
						printStream.print(" ");
					}
					lastProgressMsgLen = 0;
					printStream.println();
				} else
					printStream.println(msg);
			}
		}
	}

	/**
	 * The stream is not released here; the threshold is raised to FATAL, so only fatal messages
	 * print afterwards.
	 */
	public void close() {
		logLevel = Log.Level.FATAL;
	}

}
