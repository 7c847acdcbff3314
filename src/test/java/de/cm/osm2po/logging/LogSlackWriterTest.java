/*
 * Checks end to end that the Slack log writer posts its collected error lines when the program
 * shuts down. The test makes a self-signed PKCS12 key for the webhook host and a hosts file that
 * maps that host to loopback. It then starts the webhook stub as a separate JVM and waits for its
 * ready line. Main runs in another JVM that resolves and trusts the stub through system
 * properties. Once that run has logged its statistics it is terminated, and the stub's next output
 * line is the request it received.
 */
package de.cm.osm2po.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.Main;
import de.cm.osm2po.MainTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs stubs/SlackWebhookStub.java on port 443 (as root) and the program with hooks.slack.com
 * pointed at this machine.
 */
class LogSlackWriterTest {

	@Test
	@Timeout(120)
	void postsWhatItHoldsToTheWebhookOnClose(@TempDir File dir) throws Exception {
		// Tools come from the running JDK, so keytool and both child JVMs match the Java that runs
		// the test.
		String bin = new File(System.getProperty("java.home"), "bin").getPath();
		File keystore = new File(dir, "slack.p12");
		assertEquals(0, new ProcessBuilder(bin + "/keytool", "-genkeypair", "-alias", "slack", "-keyalg", "RSA",
				"-dname", "CN=hooks.slack.com", "-ext", "SAN=dns:hooks.slack.com", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor());
		File hosts = new File(dir, "hosts");
		// Only the program's JVM reads this file, through jdk.net.hosts.file, so only its webhook
		// traffic goes to 127.0.0.1.
		Files.writeString(hosts.toPath(), "127.0.0.1 hooks.slack.com\n");

		Process stub = new ProcessBuilder(bin + "/java", "-Dfile.encoding=UTF-8", "stubs/SlackWebhookStub.java", keystore.getPath(), "secret")
				.redirectErrorStream(true).start();
		try (BufferedReader stubOut = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8))) {
			// Blocks until the stub reports it is listening, so the program's post finds a server.
			assertTrue(stubOut.readLine().startsWith("SlackWebhookStub listening"));

			// the text is posted as UTF-8 whatever the program's default charset
			Process run = new ProcessBuilder(bin + "/java", "-Dfile.encoding=ISO-8859-1", "-Djdk.net.hosts.file=" + hosts,
					"-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=secret",
					"-cp", System.getProperty("java.class.path"), Main.class.getName(), "cmd=p", "workDir=" + dir,
					"postp.1.class=" + MainTest.FailingPostProcessor.class.getName(), "postp.1.failOnError=false",
					"log.0.class=" + LogConsoleWriter.class.getName(),
					"log.1.class=" + LogSlackWriter.class.getName(), "log.1.channel=T000/B000/XXX", "log.1.level=error")
					.redirectErrorStream(true).start();
			try (BufferedReader runOut = new BufferedReader(new InputStreamReader(run.getInputStream()))) {
				// Drains output up to the statistics line, which shows the processing ran; reading
				// also keeps the child from blocking on a full pipe.
				for (String line = runOut.readLine(); line != null && !line.contains("Log statistics"); line = runOut.readLine()) {
				}
				run.destroy(); // TERM: the shutdown sequence closes the writers
				assertTrue(run.waitFor(30, TimeUnit.SECONDS));
			}
			String post = stubOut.readLine();
			// The stub prints one line per request, with method, path and body; the channel
			// setting becomes the path after /services/.
			assertTrue(post.startsWith("POST /services/T000/B000/XXX {\"text\":\"ERROR Exception at "), post);
			assertTrue(post.contains("Message: failed 1 \u00e4\\n"), post);
			// With level=error, INFO and WARN lines must stay out of the post.
			assertTrue(!post.contains("INFO") && !post.contains("WARN"), post);
		} finally {
			stub.destroy();
			stub.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
