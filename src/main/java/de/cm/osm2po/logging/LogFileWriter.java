/*
 * Appends log lines to a file, one line per message with newlines replaced, and skips progress
 * messages. When a size limit is configured, the file size is checked periodically. An oversized
 * file is renamed to a timestamped BACKUP- copy, and a new file is opened under the original name.
 * If the rename fails, the limit is disabled and an error goes to the parent log.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFileWriter implements LogWriter {

	private static final int FILESIZECHECKINTERVAL = 1000;

	private PrintStream printStream;
	private File file;

	/**
	 * Starting at the interval makes the first logged message trigger a size check. Because the
	 * counter then restarts at 0, later checks run every 1001 messages.
	 */
	private int logCounter = FILESIZECHECKINTERVAL;
	private boolean append;
	private long maxFileLen;

	private Log.Level logLevel;
	private Log parentLog;

	public LogFileWriter() {
		this.logLevel = Log.Level.DEBUG;
	}

	public LogWriter open(final Config config, final int index) {
		this.logLevel = Log.Level.DEBUG;
		this.parentLog = config.getLog();
		File file = null;
		boolean append = true;
		String extFile = config.getProperty("log." + index + ".file");
		if (extFile != null) {
			file = new File(extFile);
		} else {
			file = new File(config.getWorkDir(), config.getPrefix() + "_2po.log");
		}
		append = Boolean.valueOf(config.getProperty("log." + index + ".append", "true"));
		logLevel = Log.Level.byName(config.getProperty("log." + index + ".level", "debug"));
		// maxSizeMb is multiplied by 1048576, so 5 gives 5242880 bytes. The default of 0 disables
		// rotation, and a non-numeric value throws NumberFormatException.
		maxFileLen = 1048576L * Integer.valueOf(config.getProperty("log." + index + ".maxSizeMb", "0"));
		setFile(file, append);
		return this;
	}

	public LogWriter setLogLevel(final Log.Level logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	/**
	 * Any open stream is closed first, and missing parent directories are created. A failure to
	 * open is rethrown unchecked.
	 */
	public LogFileWriter setFile(final File file, final boolean append) {
		close();
		File parentDir = file.getParentFile();
		if (parentDir != null)
			parentDir.mkdirs();
		try {
			this.file = file;
			this.append = append;
			this.printStream = new PrintStream(new FileOutputStream(file, append));
			return this;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public Log.Level getLogLevel() {
		return this.logLevel;
	}

	public void log(String message, Log.Level logLevel) {
		if (null == printStream)
			return;
		if (logLevel.severity < this.logLevel.severity)
			return;
		if (Log.Level.PROGRESS == logLevel)
			return;
		final String msg = (logLevel.prefix + message).replace("\n", " | ");
		printStream.println(msg);

		if (maxFileLen > 0L && FILESIZECHECKINTERVAL < ++logCounter) {
			logCounter = 0;
			if (file.length() >= maxFileLen) {
				close();
				String ts = new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date());
				File backupFile = new File(file.getParentFile(), "BACKUP-" + ts + "-" + file.getName());
				boolean ok = file.renameTo(backupFile);
				setFile(file, append);
				// Setting the limit to 0 stops further rename attempts. This writer passes itself
				// as sender, so the error is not written back into the file.
				if (!ok) {
					maxFileLen = 0L;
					parentLog.log("Could not rename '" + file.getAbsolutePath() + "' to '" + backupFile.getAbsolutePath() + "'", Log.Level.ERROR, this);
				}
			}
		}
	}

	public void close() {
		if (printStream != null) {
			printStream.close();
			printStream = null;
		}
	}

}
