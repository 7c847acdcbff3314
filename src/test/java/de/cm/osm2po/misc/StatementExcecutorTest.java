/*
 * Checks against a live PostgreSQL database that StatementExcecutor logs each statement and the
 * server's notices at the given level while the statement runs. A failing statement must be logged
 * as ERROR and make execute return false, after which the executor still works. The recording
 * writer stores each line with its arrival time. It drops PROGRESS lines and strips the timestamp
 * from DB lines so the text compares exactly.
 */
package de.cm.osm2po.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.logging.LogWriterAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Needs PostgreSQL at the JDBC URL in OSM2PO_TEST_JDBC, which .ci/run sets.
 */
class StatementExcecutorTest {

	@Test
	void logsTheServersNoticesAsTheyArriveAndErrors() throws Exception {
		String url = System.getenv("OSM2PO_TEST_JDBC");
		// Without the variable the test is skipped, not failed.
		Assumptions.assumeTrue(url != null, "OSM2PO_TEST_JDBC not set");
		List<String> lines = new CopyOnWriteArrayList<>();
		List<Long> times = new CopyOnWriteArrayList<>();
		Log log = new Log(Log.Level.DEBUG).addLogWriter(new LogWriterAdapter() {
			@Override
			public void log(String message, Log.Level level) {
				if (level != Log.Level.PROGRESS) {
					times.add(System.currentTimeMillis());
					// Removes the date and time after "DB " so the expected strings stay fixed.
					lines.add(level + " " + message.replaceFirst("DB \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ", "DB "));
				}
			}
		});
		try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
			StatementExcecutor executor = new StatementExcecutor(st, log, Log.Level.NOTE);
			// The two notices are raised 2.5 s apart, so their arrival times show whether notices
			// are logged during execution or only afterwards.
			String sql = "DO $$ BEGIN RAISE NOTICE 'first'; PERFORM pg_sleep(2.5); RAISE NOTICE 'second'; END $$";
			assertTrue(executor.execute(sql)); // ran, though without a result set
			assertEquals(List.of("NOTE DB " + sql, "NOTE DB first", "NOTE DB second"), lines);
			// the first was logged while the statement still slept
			assertTrue(times.get(2) - times.get(1) >= 1000L, times.toString());

			lines.clear();
			// A missing table makes execute return false and log the exception instead of
			// throwing.
			assertFalse(executor.execute("SELECT * FROM no_such_table"));
			assertEquals("NOTE DB SELECT * FROM no_such_table", lines.get(0));
			assertTrue(lines.get(1).startsWith("ERROR Exception at"), lines.stream().collect(Collectors.joining("\n")));
			assertTrue(lines.get(1).contains("no_such_table"), lines.get(1));

			// The same executor and statement still run a query after the error.
			assertTrue(executor.execute("SELECT 1"));
		}
	}
}
