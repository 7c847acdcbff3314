/*
 * Exercises the log writers configured through log.N.* arguments. It covers console and file
 * writers with their own level thresholds and size-based rotation, and writers that hand on to
 * commons-logging and java.util.logging. It also covers the Log's stash mode and the removal of a
 * writer that throws. Config builds the Log from the numbered writer settings, and the tests
 * capture System.err or install a java.util.logging handler to see what arrives.
 */
package de.cm.osm2po.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogWritersTest {

	@Test
	void consoleAndFileWritersAtTheirLevelsAndTheFileRotates(@TempDir File dir) throws Exception {
		File file = new File(dir, "logs/my.log");
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Swapped before Config creates the writers and restored in finally, so other tests keep
		// the real stream.
		System.setErr(new PrintStream(captured, true));
		Config config;
		try {
			config = new Config(new String[] {"log.0.class=" + LogConsoleWriter.class.getName(), "log.0.to=err", "log.0.level=error",
					"log.3.class=" + LogFileWriter.class.getName(), "log.3.file=" + file, "log.3.level=warn", "log.3.maxSizeMb=1"});
			Log log = config.getLog();
			log.debug("debug line");
			log.info("info line");
			log.warn("warn line");
			log.error("error line\nsecond");
		} finally {
			System.setErr(err);
		}
		// severities rise: debug, progress, note, warn, info, error ...
		assertEquals("ERROR error line\n      second\n", captured.toString());

		// The file writer at warn also takes info, which ranks above warn. In the file a newline
		// becomes " | ", while the console indents the continuation line.
		assertEquals("INFO  info line\nWARN  warn line\nERROR error line | second\n", Files.readString(file.toPath()));
		// the size is checked every thousand lines
		config.getLog().info("x".repeat(1024 * 1024));
		// The 1 MiB line alone exceeds maxSizeMb=1, but rotation waits for the next size check, so
		// up to 1001 more lines are written until a BACKUP-*-my.log file appears.
		File[] backups = {};
		for (int i = 0; i < 1001 && 0 == backups.length; i++) {
			config.getLog().info("fill");
			backups = file.getParentFile().listFiles((d, n) -> n.startsWith("BACKUP-") && n.endsWith("-my.log"));
		}
		// Written after rotation, so it must be the only line in the new file.
		config.getLog().info("after");
		config.close();
		assertEquals(1, backups.length);
		// The backup holds everything from before rotation, starting with the first three lines
		// and the long x line.
		assertTrue(Files.readString(backups[0].toPath()).startsWith("INFO  info line\nWARN  warn line\nERROR error line | second\nINFO  xxx"));
		assertEquals("INFO  after\n", Files.readString(file.toPath()));
	}

	@Test
	void commonsLoggingAndJavaUtilLoggingWriters() {
		List<String> records = new CopyOnWriteArrayList<>();
		// The handler records what reaches the logger named osm2po; CopyOnWriteArrayList lets
		// publish run on any thread.
		Logger jul = Logger.getLogger("osm2po");
		jul.addHandler(new Handler() {
			public void publish(LogRecord r) {
				records.add(r.getLevel() + " " + r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});

		// commons-logging hands on to java.util.logging (not to SLF4J, which the mail test brings), whose
		// level (INFO) filters
		System.setProperty("org.apache.commons.logging.LogFactory", "org.apache.commons.logging.impl.LogFactoryImpl");
		// Set before Config creates LogJclWriter, so commons-logging picks these classes for it.
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Jdk14Logger");
		Log jcl = new Config(new String[] {"log.0.class=" + LogJclWriter.class.getName()}).getLog();
		jcl.debug("jcl debug");
		jcl.warn("jcl warn\nnext");
		jcl.message("jcl message");
		// debug is dropped, warn arrives as WARNING and message as INFO, and the newline becomes a
		// space.
		assertEquals(List.of("WARNING jcl warn next", "INFO jcl message"), records);

		records.clear();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			// Called before the Config-built writer is made, so an instance already exists when
			// the second is set up.
			LogUtilConsoleWriter.logInstance(); // an earlier writer
			Log util = new Config(new String[] {"log.0.class=" + LogUtilConsoleWriter.class.getName()}).getLog();
			util.debug("util debug");
			util.alert("util alert");
			util.fatal("util fatal");
		} finally {
			System.setErr(err);
		}
		// The util writer passes debug as FINE and alert as SEVERE; fatal does not reach this
		// handler.
		assertEquals(List.of("FINE util debug", "SEVERE util alert"), records);
		// Splitting on the text gives exactly two parts only if the text occurs once.
		assertEquals(2, printed.toString().split("util alert", -1).length, printed.toString()); // printed once
	}

	@Test
	void stashedLinesOutliveAWriterFailingOnThemAndTheStatisticsStayCounted() {
		List<String> written = new ArrayList<>();
		// Two writers: the first records every message, the second throws on "one".
		Log log = new Log(Log.Level.DEBUG).addLogWriter(new LogWriterAdapter() {
			@Override
			public void log(String message, Log.Level level) {
				written.add(message);
			}
		}).addLogWriter(new LogWriterAdapter() {
			@Override
			public void log(String message, Log.Level level) {
				if ("one".equals(message)) {
					throw new IllegalStateException("broken");
				}
			}
		});
		log.warn("w");
		// From here lines are held until stashFlush, so the throwing writer is not yet called.
		log.stashMode(true).info("one");
		log.info("two");
		// Counters are kept as lines are logged, so WARN is 1 although the stashed lines are not
		// yet written.
		log.logWarnCounters();
		assertEquals(1, log.getCounters()[Log.Level.WARN.ordinal()]);
		// Flushing delivers the stash in order; the second writer fails on "one", yet the first
		// still receives every line.
		log.stashMode(false).stashFlush();
		assertEquals(List.of("w", "one", "two", "Log statistics: WARNs:1"), written);
		log.stashFlush();
		// The second flush writes what the failure itself produced, with index 5 reporting that
		// the failing writer was closed and removed.
		assertTrue(written.get(5).endsWith(" closed and removed"), written.toString());
	}
}
