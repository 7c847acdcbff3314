package de.cm.osm2po;

import static de.cm.osm2po.MainTest.CALLS;
import static de.cm.osm2po.MainTest.runMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.MainTest.RecordingPostProcessor;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Apart from MainTest: Main sums the counters of all runs of its JVM.
 */
class JobsTest {

	@Test
	void jobsRunOnePerNameWithItsCaseAndLogTheSummedCounters(@TempDir File dir) {
		CALLS.clear();
		String printed = runMain("jobs=a,(b|c)", "cmd=p", "workDir=" + dir,
				"postp.1.class=" + RecordingPostProcessor.class.getName(), ".b.postp.2.class=" + RecordingPostProcessor.class.getName());
		assertEquals("a1", CALLS.get(0));
		assertEquals(List.of("a1", "b1", "b2", "c1"), CALLS.stream().sorted().toList());
		assertTrue(printed.contains("Executing [a]>[[b, c]]"), printed);
		assertTrue(printed.trim().endsWith("Log statistics: WARNs:4"), printed);
	}
}
