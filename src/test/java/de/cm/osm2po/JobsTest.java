/*
 * Covers job runs: each name in a jobs list runs with its own case and in order, names grouped in
 * brackets run in parallel, and a failure inside a group stops the chain before the next step.
 */
package de.cm.osm2po;

import static de.cm.osm2po.MainTest.CALLS;
import static de.cm.osm2po.MainTest.runMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.MainTest.RecordingPostProcessor;
import de.cm.osm2po.misc.Threader;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Apart from MainTest: Main sums the counters of all runs of its JVM.
 */
class JobsTest {

	@Test
	void jobsRunOnePerNameWithItsCaseAndLogTheSummedCounters(@TempDir File dir) {
		CALLS.clear();
		// postp.1 applies to every job and .b.postp.2 only to case b, which gives a1, b1, b2 and
		// c1.
		String printed = runMain("jobs=a,(b|c)", "cmd=p", "workDir=" + dir,
				"postp.1.class=" + RecordingPostProcessor.class.getName(), ".b.postp.2.class=" + RecordingPostProcessor.class.getName());
		// a runs alone before the group, so it is always first; b and c may finish in either
		// order, hence the sort.
		assertEquals("a1", CALLS.get(0));
		assertEquals(List.of("a1", "b1", "b2", "c1"), CALLS.stream().sorted().toList());
		assertTrue(printed.contains("Executing [a]>[[b, c]]"), printed);
		// Each of the four recorded calls logs one warning.
		assertTrue(printed.trim().endsWith("Log statistics: WARNs:4"), printed);
	}

	@Test
	void aFailingParallelJobFailsTheRunBeforeTheNextStep() {
		List<String> ran = new CopyOnWriteArrayList<>();
		Threader threader = new Threader("a,(b|c),d", name -> {
			ran.add(name);
			if ("b".equals(name)) {
				throw new IllegalStateException("b failed");
			}
		});
		assertThrows(RuntimeException.class, threader::run);
		// c still ran beside b, but d, which follows the failing group, never started.
		assertEquals(List.of("a", "b", "c"), ran.stream().sorted().toList());
	}
}
