/*
 * Runs Main in-process with stdout and stderr captured, and in a child JVM where the exit code is
 * checked. Its post processors record case and index into the shared CALLS list, which JobsTest
 * reads too.
 */
package de.cm.osm2po;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.postp.PostProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {

	/**
	 * A thread-safe list, because post processors of parallel jobs add to it at the same time;
	 * each test clears it before use.
	 */
	public static final List<String> CALLS = new CopyOnWriteArrayList<>();

	public static class RecordingPostProcessor implements PostProcessor {
		@Override
		public void run(Config config, int postpIndex) {
			// Records the case, or - when there is none, followed by the index, e.g. -5 or b2,
			// then logs a warning that the final log statistics count.
			CALLS.add(config.getProperty("case", "-") + postpIndex);
			config.getLog().warn("recorded " + postpIndex);
		}
	}

	public static class FailingPostProcessor implements PostProcessor {
		@Override
		public void run(Config config, int postpIndex) {
			// Always throws; the message carries a non-ASCII character.
			throw new IllegalStateException("failed " + postpIndex + " \u00e4");
		}
	}

	/** Runs Main with the given arguments and returns what it printed to stdout and stderr. */
	public static String runMain(String... args) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A single UTF-8 stream with autoflush takes both outputs, so their lines stay in printed
		// order.
		PrintStream ps = new PrintStream(baos, true, StandardCharsets.UTF_8);
		System.setOut(ps);
		System.setErr(ps);
		try {
			Main.main(args);
		} finally {
			// The streams are restored even when main throws, so later tests print normally.
			System.setOut(out);
			System.setErr(err);
		}
		return baos.toString(StandardCharsets.UTF_8);
	}

	@Test
	void helpIsPrintedAfterTheHeaderAndEndsTheStart() {
		for (String arg : new String[] {"-h", "--help", "HELP"}) {
			// A log writer class that does not exist must not keep the help from printing, and the
			// run itself must not start.
			String printed = runMain("cmd=p", arg, "log.0.class=no.such.Writer");
			assertTrue(printed.startsWith("osm2po 5.5.14 "), printed);
			assertTrue(printed.contains("Copyright (c) 2024."), printed);
			assertTrue(printed.contains("COMMANDS (cmd=<letters>"), printed);
			assertFalse(printed.contains("Running osm2po"), printed);
		}
	}

	@Test
	void postProcessorsRunNegativeFirstAndFailOnErrorDecides(@TempDir File dir) throws Exception {
		CALLS.clear();
		String rec = RecordingPostProcessor.class.getName(), fail = FailingPostProcessor.class.getName();
		// Indexes -3, -1, 2 and 5; the failing 2 has failOnError=false.
		String printed = runMain("cmd=p", "workDir=" + dir, "postp.5.class=" + rec, "postp.-3.class=" + rec,
				"postp.2.class=" + fail, "postp.2.failOnError=false", "postp.-1.class=" + rec);
		// Negative indexes run first in ascending order, then the positive ones; 2 failed without
		// recording anything, and the run went on to 5.
		assertEquals(List.of("--3", "--1", "-5"), CALLS);
		assertTrue(printed.contains("failed 2"), printed);

		// By default the failing one ends the whole run with exit code -1; that needs its own JVM.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName(), "cmd=p", "workDir=" + dir,
				"postp.2.class=" + fail, "postp.3.class=" + rec).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// An exit code of -1 shows up as 255 in the process status, its low eight bits.
		assertEquals(255, p.waitFor(), out);
		assertTrue(out.contains("FATAL") && out.contains("failed 2"), out);
		// postp.3 never ran after the failure.
		assertFalse(out.contains("recorded 3"), out);
	}
}
