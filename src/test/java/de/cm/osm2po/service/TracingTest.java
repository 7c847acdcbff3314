/*
 * Runs the service in a child JVM with the OpenTelemetry Java agent attached and checks that a
 * request produces a span named after its cmd. The child's output is read line by line. Once the
 * service reports it has started, one cmd=state request is sent. The test passes when the logging
 * exporter prints a span named 'state' from the osm2po tracer that carries the request URI, and
 * the child is destroyed in every case.
 */
package de.cm.osm2po.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm2po.Main;
import de.cm.osm2po.converter.ConversionTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class TracingTest {

	@Test
	@Timeout(120)
	void aRequestMakesASpanNamedByItsCmdWhenTheAgentIsAttached(@TempDir File dir) throws Exception {
		File graph = ConversionTest.convert(dir, ConversionTest.OSM);
		// the agent jar is on the test class path (scope provided); it is attached, not loaded
		String agent = new File(io.opentelemetry.javaagent.shaded.io.opentelemetry.api.GlobalOpenTelemetry.class
				.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The jar is removed from the child's class path, so it is loaded only through -javaagent.
		String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(e -> !e.equals(agent)).collect(Collectors.joining(File.pathSeparator));
		int port = ServiceTest.freePort();
		// The logging exporter writes spans to the output read below, and the 100 ms batch delay
		// makes the span appear soon; metrics and logs are not exported.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-javaagent:" + agent,
				"-Dotel.traces.exporter=logging", "-Dotel.metrics.exporter=none", "-Dotel.logs.exporter=none",
				"-Dotel.bsp.schedule.delay=100", "-cp", classPath, Main.class.getName(), "cmd=r", "service.port=" + port,
				"service.port.ssl=" + ServiceTest.freePort(), "service.webdir=" + dir, graph.getPath())
				.redirectErrorStream(true).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			StringBuilder seen = new StringBuilder();
			// Every line is kept for the failure message.
			for (String line = out.readLine(); line != null; line = out.readLine()) {
				seen.append(line).append('\n');
				if (line.contains("Osm2poService STARTED")) {
					HttpResponse<String> r = ServiceTest.HTTP.send(HttpRequest.newBuilder(
							URI.create("http://localhost:" + port + "/Osm2poService/?cmd=state")).build(), HttpResponse.BodyHandlers.ofString());
					assertTrue(r.body().contains("\"vertices\":5"), r.body());
				}
				if (line.contains("LoggingSpanExporter - 'state'")) {
					assertTrue(line.contains("[tracer: osm2po:]") && line.contains("request_uri=/Osm2poService/?cmd=state"), line);
					return;
				}
			}
			// Reached only if the output ended without the expected span.
			throw new AssertionError("no span for cmd=state in\n" + seen);
		} finally {
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
