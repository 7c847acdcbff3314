/*
 * Checks how Config merges a config file with command-line arguments and cases, and how Props
 * expands keys, refuses non-String keys and handles a failed file read.
 */
package de.cm.osm2po;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.cm.osm2po.misc.Props;
import de.cm.osm2po.service.security.RateLimiterTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

	@Test
	void argumentsOverrideTheConfigFileAndACaseWinsOnlyWhenChosen(@TempDir File dir) throws Exception {
		File file = new File(dir, "my.config");
		// In this file, .x.b applies only under case x, ref refers to b and a in brackets, and
		// x.[p|q] expands to x.p and x.q.
		Files.writeString(file.toPath(), "a=file\nb=file\n.x.b=case\nref=[b]-[a]\nx.[p|q]=1\n");
		// a=arg overrides the file's a, and the lone some.osm argument becomes the source file.
		String[] args = {"config=" + file, "a=arg", "some.osm"};

		Config plain = new Config(args);
		assertEquals("arg", plain.getProperty("a"));
		assertEquals("file", plain.getProperty("b"));
		// ref resolves to file-arg: the referenced values are taken after the override, b from the
		// file and a from the argument.
		assertEquals("file-arg", plain.getProperty("ref"));
		assertNull(plain.getProperty(".x.b"));
		assertEquals("1", plain.getProperty("x.q"));
		assertEquals("some.osm", new File(plain.getSourceFile().getPath()).getName());

		// With case=x the case key replaces b, and ref follows it to case-arg.
		Config withCase = new Config(args, "case=x");
		assertEquals("case", withCase.getProperty("b"));
		assertEquals("case-arg", withCase.getProperty("ref"));

		Config unresolved = new Config(new String[] {"r=[missing]"});
		// A reference to an unknown key fails when the property is read, not when the Config is
		// built.
		assertThrows(IllegalArgumentException.class, () -> unresolved.getProperty("r"));
	}

	@Test
	void propsExpandNonStringValuesRefuseNonStringKeysAndCloseAFailedRead() throws Exception {
		Props props = new Props();
		props.put("n.[a|b]", 5);
		assertEquals(5, props.expandKeys().get("n.b"));
		// A non-String key is refused and not stored.
		assertThrows(IllegalArgumentException.class, () -> props.put(7, "seven"));
		assertFalse(props.containsKey(7));

		// /proc reports a length of 0, so reading its files fails
		assertNull(props.getProperty("/proc/self/stat"));
		// Checks that no descriptor on the file remains open after the failed read.
		assertEquals(0, RateLimiterTest.openFds(Path.of("/proc/self/stat").toRealPath()));
	}
}
