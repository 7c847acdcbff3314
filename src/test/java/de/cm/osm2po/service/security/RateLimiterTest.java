/*
 * Checks that RateLimiter's per-key counters, written to its backup file on close, read back as
 * equal key and RateLimit pairs and are picked up by a new limiter on that file, and that a
 * keystore file that fails to parse is closed after each failed refresh.
 */
package de.cm.osm2po.service.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RateLimiterTest {

	@Test
	void backupIsReadBackEqual(@TempDir File dir) throws Exception {
		File backup = new File(dir, "rl.bak");
		Props keystore = new Props(true);
		keystore.setProperty("k", "2,60");
		RateLimiter limiter = new RateLimiter(Log.empty(), backup, 60_000L, 10, 60_000L, keystore).start();
		Thread.sleep(300); // the refresh thread loads the keystore first
		// Against the limit of 2 in the keystore entry, the third call is the first one over it,
		// hence a counter of 3 and one over-limit count in the asserts below.
		for (int i = 0; i < 3; i++) {
			limiter.validate("1.2.3.4;k;route");
		}
		limiter.close();

		Map<String, RateLimit> restored = new HashMap<>();
		InStreamDisk in = new InStreamDisk(backup);
		// The backup is a run of VarString key and RateLimit pairs, read until end of file.
		while (!in.isEof()) {
			restored.put(new VarString().readFromStream(in).toString(), new RateLimit().readFromStream(in));
		}
		in.close();
		RateLimit k = restored.get("k");
		assertEquals(RateLimit.Status.RATELIMIT, k.getStatus());
		assertEquals(3L, k.getLimitCounter());
		assertEquals(1L, k.getMalCounter());
		assertEquals("RATELIMIT [2|60|2100-01-01]", k.toString());

		RateLimiter again = new RateLimiter(Log.empty(), backup, 60_000L, 10, 60_000L, keystore).start();
		// Refused at once, so the counters were restored from the backup rather than started
		// afresh.
		assertEquals(RateLimit.Status.RATELIMIT.name(), again.validate("1.2.3.4;k;route"));
		again.close();

		// negative times (before 1970) take the full ten bytes and read back equal
		RateLimit old = new RateLimit(true, 5, 1000L, -86_400_000L);
		OutStreamDisk out = new OutStreamDisk(backup);
		old.writeToStream(out);
		out.close();
		InStreamDisk in2 = new InStreamDisk(backup);
		RateLimit back = new RateLimit().readFromStream(in2);
		assertEquals(-86_400_000L, back.getExpires());
		assertEquals(old.getIntervalEnd(), back.getIntervalEnd());
		assertEquals(RateLimit.Status.INITIAL, back.getStatus());
		assertEquals(true, in2.isEof());
		in2.close();
	}

	@Test
	void aMalformedKeystoreIsClosedAfterEachFailedRead(@TempDir File dir) throws Exception {
		File keys = new File(dir, "apikeys.txt");
		Files.writeString(keys.toPath(), "k=\\uZZZZ\n");
		RateLimiter limiter = new RateLimiter(Log.empty(), null, 20L, 10, 60_000L, keys).start();
		Thread.sleep(300); // some failed refresh cycles
		limiter.close();
		assertEquals(0, openFds(keys.getCanonicalFile().toPath()));
	}

	/** Counts the file descriptors of this process that are open on path. */
	public static int openFds(Path path) {
		int open = 0;
		// Link targets under /proc/self/fd, which Linux provides, are resolved paths, hence the
		// caller passes the canonical path.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				open += path.equals(Files.readSymbolicLink(fd.toPath())) ? 1 : 0;
			} catch (Exception e) {
				// closed meanwhile
			}
		}
		return open;
	}
}
