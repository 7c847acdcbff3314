/*
 * Starts the routing HTTP service on a converted test graph and checks its commands, static files,
 * redirects, handler plug-ins and heavy-request limit. It also covers localized errors, HTTPS,
 * authentication, rate limiting, filters and shutdown. Most tests convert ConversionTest.OSM into
 * their temp dir, run Main with cmd=r on free ports, and call the service with the shared client
 * through get. The nested classes are plug-ins named in the service arguments; RELEASE and
 * ClaimingFilter.SEEN are static state that they share with the tests.
 */
package de.cm.osm2po.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;

import de.cm.osm2po.Config;
import de.cm.osm2po.MainTest;
import de.cm.osm2po.annotations.HandlerMethod;
import de.cm.osm2po.converter.ConversionTest;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.security.Auth;
import de.cm.osm2po.service.security.Principal2po;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServiceTest {

	/**
	 * One client for all requests; TracingTest uses it as well.
	 */
	static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Holds Plugin.block until the test counts it down, keeping the heavy slot busy; once counted
	 * down it stays open, so later awaits return at once.
	 */
	static final CountDownLatch RELEASE = new CountDownLatch(1);

	/** A proxy handler plug-in, created with the service's Config and Graph. */
	public static class Plugin {
		private final Graph graph;

		/**
		 * Only the graph is kept; greet reports its vertex count.
		 */
		public Plugin(Config config, Graph graph) {
			this.graph = graph;
		}

		/**
		 * Reached by cmd=hello and the /hi mapping. method=POST makes a GET answer 405, and
		 * urlPathParam1 is the first path part after /hi, e.g. "you" for /hi/you.
		 */
		@HandlerMethod(cmd = "hello", mapping = "/hi", method = "POST", heavy = true)
		public ServiceResponse greet(ServiceRequest request) {
			String body = "hello " + request.params.getProperty("urlPathParam1") + " " + graph.getVertexCount();
			return new ServiceResponse(200, "text/plain", body.getBytes());
		}

		/**
		 * With no cmd in the annotation the method answers ?cmd=block; it waits on RELEASE for up
		 * to 10 s and returns the cmd as its body.
		 */
		@HandlerMethod(heavy = true)
		public ServiceResponse block(String cmd, Properties params) throws Exception {
			RELEASE.await(10, TimeUnit.SECONDS);
			return new ServiceResponse(200, "text/plain", cmd.getBytes());
		}
	}

	/** Accepts everyone, but with an expired account. */
	public static class ExpiredAuth extends Auth {
		@Override
		public void init(Config config) {
		}

		@Override
		public Result authenticate(HttpExchange exch) {
			// Authentication succeeds, but the principal carries ERR_ACCOUNT_EXPIRED, which the
			// service turns into a 403 answer.
			return new Success(new Principal2po("u", "r", null, ErrorEnum.ERR_ACCOUNT_EXPIRED));
		}
	}

	/** Claims every request and answers it itself; records the pool thread and what postHandle gets. */
	public static class ClaimingFilter implements ServiceFilter {
		/**
		 * Static because the service creates the filter itself; it receives the thread from
		 * preHandle, then the handled flag from postHandle.
		 */
		static final List<Object> SEEN = new CopyOnWriteArrayList<>();

		@Override
		public void init(Config config, int filterIndex) {
		}

		@Override
		public boolean preHandle(ServiceRequest sr) throws Exception {
			SEEN.add(Thread.currentThread());
			sr.htx.sendResponseHeaders(204, -1);
			sr.htx.close();
			return true;
		}

		@Override
		public void postHandle(ServiceRequest sr, ServiceResponse response, boolean handled) {
			SEEN.add(handled);
		}

		@Override
		public void shutDown() {
		}
	}

	/**
	 * Binding port 0 lets the OS pick a free port, which is released again for the service to use.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Converts the test OSM file and starts the service on it as Main does; returns the HTTP port. */
	static int startService(File dir, String... extra) throws Exception {
		return startServiceOn(dir, ConversionTest.OSM, extra);
	}

	/**
	 * Main runs in this JVM through MainTest.runMain. Extra arguments come after the defaults and
	 * take their place; the HTTPS test overrides service.port.ssl this way.
	 */
	public static int startServiceOn(File dir, String osm, String... extra) throws Exception {
		dir.mkdirs();
		File graph = ConversionTest.convert(dir, osm);
		int port = freePort();
		String[] args = {"cmd=r", "service.port=" + port, "service.port.ssl=" + freePort(), "workDir=" + dir,
				"service.webdir=" + dir, graph.getPath()};
		MainTest.runMain(ArrayUtils.stringArrayConcat(args, extra));
		return port;
	}

	public static HttpResponse<String> get(int port, String pathAndQuery, String... headers) throws Exception {
		// Every path is below the /Osm2poService context; headers are given as alternating names
		// and values.
		HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/Osm2poService" + pathAndQuery));
		if (headers.length > 0) {
			rb.headers(headers);
		}
		return HTTP.send(rb.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void routesPositionStateDebugAndInit(@TempDir File dir) throws Exception {
		int port = startService(dir);
		String init = get(port, "/?cmd=init").body();
		// init reports the graph bounds and the routers that are available.
		assertTrue(init.startsWith("{\"version\":\"5.5.14\",\"bounds\":[52.0,13.0,52.01,13.02],\"routers\":[{\"id\":0,\"name\":\"DijkstraRouter\"}]"), init);

		// vertex 0 (node 1) to 3 (node 4): the reverse oneway 103, 1.112 km at 30 km/h
		String csv = get(port, "/?cmd=fr&source=0&target=3").body();
		assertTrue(csv.startsWith("seq,edge,way,source,target,km,hours,clazz,name\n0,3,103,0,3,1.11194"), csv);
		// back from 3 to 0 only around the square: 102, then 101 is a oneway the wrong way
		assertEquals(404, get(port, "/?cmd=fr&source=3&target=0").statusCode());

		// points halfway on way 100 and on way 102: A (0.342 km), the oneway 101, then half of 102
		String geo = get(port, "/?cmd=fr&source=52.0001:13.005&target=52.0099:13.005&format=geojson").body();
		// Query positions are lat:lon and are snapped onto edges, so the route starts and ends at
		// the new vertices 5 and 6; GeoJSON coordinates are lon,lat.
		assertTrue(geo.startsWith("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":"
				+ "{\"type\":\"LineString\",\"coordinates\":[[13.005,52.0],[13.01,52.0]]},\"properties\":{\"seq\":0,\"edge\":0,\"way\":100,\"source\":5,\"target\":1,\"km\":0.342"), geo);
		assertTrue(geo.contains("\"coordinates\":[[13.01,52.01],[13.005,52.01]]},\"properties\":{\"seq\":2,\"edge\":2,\"way\":102,\"source\":2,\"target\":6,\"km\":0.342"), geo);
		// %20, a space, separates lat and lon as well as the colon does.
		String pointsCsv = get(port, "/?cmd=fr&source=52.0001%2013.005&target=52.0099:13.005").body();
		double km = 0, hours = 0;
		for (String line : pointsCsv.split("\n")) {
			if (!line.startsWith("seq")) {
				km += Double.parseDouble(line.split(",")[5]);
				hours += Double.parseDouble(line.split(",")[6]);
			}
		}
		// Sums the km and hours columns: 0.3423 + 1.1119 + 0.3422 ≈ 1.796 km, and 0.3423/40 +
		// 1.1119/40 + 0.3422/80 ≈ 0.0406 h.
		assertEquals(0.3423 + 1.1119 + 0.3422, km, 1e-3);
		assertEquals(0.3423 / 40 + 1.1119 / 40 + 0.3422 / 80, hours, 1e-5);

		// fp returns the nearest vertex and the snapped point on an edge; the fraction is read
		// between the prefix and the two closing braces.
		String pos = get(port, "/?cmd=fp&pos=52.004:13.009").body();
		String prefix = "{\"vertex\":{\"id\":1,\"lat\":52.0,\"lon\":13.01},\"snapped\":{\"lat\":52.004,\"lon\":13.01,\"edge\":1,\"fraction\":";
		assertTrue(pos.startsWith(prefix), pos);
		assertEquals(0.4, Double.parseDouble(pos.substring(prefix.length(), pos.length() - 2)), 1e-9);
		// state reports graph size and bounds; heavyRequests is 0 with nothing running.
		assertEquals("{\"version\":\"5.5.14\",\"vertices\":5,\"edges\":5,\"bounds\":[52.0,13.0,52.01,13.02],\"heavyRequests\":0}",
				get(port, "/?cmd=state").body());
		// debug echoes the decoded parameters, together with those the service derives from the
		// URL.
		assertEquals("{\"cmd\":\"debug\",\"params\":{\"a\":\"b c\",\"cmd\":\"debug\",\"urlContextPath\":\"/Osm2poService\","
				+ "\"urlQueryString\":\"cmd=debug&a=b c\",\"urlResourcePath\":\"/\"}}", get(port, "/?cmd=debug&a=b%20c").body());
		// A source that is neither a number nor a position is answered 400.
		assertEquals(400, get(port, "/?cmd=fr&source=x&target=0").statusCode());
	}

	@Test
	void staticFilesIndexRedirectMappingsAndProxyHandlers(@TempDir File dir) throws Exception {
		Files.writeString(new File(dir, "hello.txt").toPath(), "static");
		// service.mapping.debug maps /dbg to the debug cmd, handler.0 loads Plugin, and
		// threads.heavy=1 allows one heavy request at a time.
		int port = startService(dir, "service.mapping.debug=/dbg", "service.handler.0.class=" + Plugin.class.getName(),
				"service.threads.heavy=1");
		HttpResponse<String> file = get(port, "/hello.txt");
		assertEquals("static", file.body());
		// A .txt file is served as UTF-8 text.
		assertEquals("text/plain; charset=utf-8", file.headers().firstValue("Content-Type").get());
		assertTrue(get(port, "/").body().contains("<title>osm2po</title>"));
		// Without the slash after the context the service redirects 302 to it and keeps the query.
		HttpResponse<String> redirect = get(port, "?cmd=init");
		assertEquals(302, redirect.statusCode());
		assertEquals("/Osm2poService/?cmd=init", redirect.headers().firstValue("Location").get());
		// Path parts after a mapping become urlPathParam1, urlPathParam2 and so on.
		assertTrue(get(port, "/dbg/x/y").body().contains("\"urlPathParam1\":\"x\",\"urlPathParam2\":\"y\""));

		HttpRequest post = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/Osm2poService/hi/you"))
				.POST(HttpRequest.BodyPublishers.noBody()).build();
		// 5 is the vertex count of the test graph.
		assertEquals("hello you 5", HTTP.send(post, HttpResponse.BodyHandlers.ofString()).body());
		assertEquals(405, get(port, "/hi/you").statusCode());

		// one heavy request at a time: the blocked one holds the only slot
		CompletableFuture<HttpResponse<String>> blocked = HTTP.sendAsync(HttpRequest.newBuilder(
				URI.create("http://localhost:" + port + "/Osm2poService/?cmd=block")).build(), HttpResponse.BodyHandlers.ofString());
		HttpResponse<String> tooMany = null;
		// Polls up to 50 times, 50 ms apart, until the blocked request holds the slot and a route
		// request, also heavy, gets 503.
		for (int i = 0; i < 50 && (null == tooMany || tooMany.statusCode() != 503); i++) {
			Thread.sleep(50);
			tooMany = get(port, "/?cmd=fr&source=0&target=1");
		}
		assertEquals("{\"err\":4,\"http\":503,\"msg\":\"Too many heavy requests. Please try again later\"}", tooMany.body());
		RELEASE.countDown();
		// After the release the blocked request completes and frees the slot, so the next route
		// succeeds.
		assertEquals("block", blocked.get().body());
		assertEquals(200, get(port, "/?cmd=fr&source=0&target=1").statusCode());
	}

	@Test
	void errorsInTheCallersLanguageAsJsonOrText(@TempDir File dir) throws Exception {
		int port = startService(dir);
		// Errors are JSON carrying an error number, the HTTP status and a message.
		assertEquals("{\"err\":2,\"http\":400,\"msg\":\"Parameter 'cmd' is invalid: nope\"}", get(port, "/?cmd=nope").body());
		// Accept-Language selects the German message; only the message text changes.
		assertEquals("{\"err\":2,\"http\":400,\"msg\":\"Parameter 'cmd' ist ungültig: nope\"}",
				get(port, "/?cmd=nope", "Accept-Language", "de-DE,de;q=0.9,en;q=0.8").body());
		// state does not accept POST, and the 405 comes in the same JSON form.
		HttpRequest post = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/Osm2poService/?cmd=state"))
				.POST(HttpRequest.BodyPublishers.ofString("x")).build();
		HttpResponse<String> notAllowed = HTTP.send(post, HttpResponse.BodyHandlers.ofString());
		assertEquals(405, notAllowed.statusCode());
		assertEquals("{\"err\":3,\"http\":405,\"msg\":\"HTTP method POST not allowed\"}", notAllowed.body());

		// A second service in a subdirectory, with errors.astext, answers with a "#Error: n" line
		// followed by the message.
		int textPort = startService(new File(dir, "t"), "service.errors.astext=true");
		HttpResponse<String> text = get(textPort, "/?cmd=nope");
		assertEquals("#Error: 2\nParameter 'cmd' is invalid: nope", text.body());
		assertEquals("text/plain; charset=utf-8", text.headers().firstValue("Content-Type").get());
	}

	@Test
	void httpsWithTheDefaultAndAGivenKeystore(@TempDir File dir) throws Exception {
		// The client trusts the certificate in the bundled osm2po.int keystore, which the service
		// uses when no keystore is given.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = Config.getResourceAsStream("service/security/osm2po.int")) {
			ks.load(is, "osm2po".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		HttpClient https = HttpClient.newBuilder().sslContext(ssl).build();

		// A file copy of the same keystore, so a service given service.ssl.keystore.path still
		// presents a certificate the client trusts.
		File keystore = new File(dir, "my.p12");
		try (InputStream is = Config.getResourceAsStream("service/security/osm2po.int")) {
			Files.copy(is, keystore.toPath());
		}
		// The first run uses ssl.only with the default keystore, the second a given keystore path;
		// each gets its own dir and SSL port.
		for (String extra : new String[] {"service.ssl.only=true", "service.ssl.keystore.path=" + keystore}) {
			int sslPort = freePort();
			startService(new File(dir, "" + sslPort), "service.port.ssl=" + sslPort, extra);
			HttpResponse<String> state = https.send(HttpRequest.newBuilder(
					URI.create("https://localhost:" + sslPort + "/Osm2poService/?cmd=state")).build(), HttpResponse.BodyHandlers.ofString());
			assertTrue(state.body().contains("\"vertices\":5"), state.body());
		}
	}

	@Test
	void authenticatorErrorIsTheAnswer(@TempDir File dir) throws Exception {
		int port = startService(dir, "service.auth.class=" + ExpiredAuth.class.getName());
		HttpResponse<String> r = get(port, "/?cmd=state");
		// The authenticator's error becomes the whole answer: status 403, error 7.
		assertEquals(403, r.statusCode());
		assertEquals("{\"err\":7,\"http\":403,\"msg\":\"Account expired\"}", r.body());
	}

	@Test
	void rateLimitServerAndFilter(@TempDir File dir) throws Exception {
		File keys = new File(dir, "apikeys.txt");
		// One API key, k, for the limiter to read.
		Files.writeString(keys.toPath(), "k=2,1\n");
		int rlPort = freePort();
		// cmd=l starts the rate-limit server in this JVM on rlPort.
		MainTest.runMain("cmd=l", "service.ratelimiter.port=" + rlPort, "service.ratelimiter.keystore=" + keys,
				"service.ratelimiter.backup=" + new File(dir, "rl.bak"));
		Thread.sleep(500); // the keystore is read by the limiter's refresh thread
		File logFile = new File(dir, "service.log");
		// HttpLogFilter writes each request to the file writer; RateLimitFilter asks the limiter
		// on rlPort.
		int port = startService(dir, "service.filter.0.class=de.cm.osm2po.service.filters.HttpLogFilter",
				"service.filter.1.class=de.cm.osm2po.service.filters.RateLimitFilter", "service.filter.1.port=" + rlPort,
				"log.0.class=de.cm.osm2po.logging.LogFileWriter", "log.0.file=" + logFile);
		Thread.sleep(1000); // a fresh second
		// The key is accepted from the x-api-key header or the xak parameter; the third request in
		// the same second gets 429.
		assertEquals(200, get(port, "/?cmd=state", "x-api-key", "k").statusCode());
		assertEquals(200, get(port, "/?cmd=state&xak=k").statusCode());
		assertEquals("{\"err\":6,\"http\":429,\"msg\":\"Rate limit exceeded\"}", get(port, "/?cmd=state", "x-api-key", "k").body());
		String logged = Files.readString(logFile.toPath());
		assertTrue(logged.contains("GET /Osm2poService/?cmd=state&xak=k | HEADERS:"), logged);
		// The logged headers show the API key masked, never its value.
		assertTrue(logged.contains("| X-api-key=[***]") && !logged.contains("X-api-key=[k]"), logged);

		File bak = new File(dir, "rl2.bak");
		// A second server on the same port fails to bind, and its constructor throws.
		assertThrows(BindException.class, () -> new RateLimitServer(new Config(new String[] {"service.ratelimiter.port=" + rlPort,
				"service.ratelimiter.keystore=" + keys, "service.ratelimiter.backup=" + bak})));
		assertTrue(bak.isFile()); // the limiter of the failed server was closed, which writes its backup

		// A filter pointed at a port with no limiter makes the service answer 503 for maintenance.
		int downPort = startService(new File(dir, "down"), "service.filter.0.class=de.cm.osm2po.service.filters.RateLimitFilter",
				"service.filter.0.port=" + freePort());
		assertEquals("{\"err\":8,\"http\":503,\"msg\":\"Service down for maintenance\"}", get(downPort, "/?cmd=state").body());
	}

	@Test
	void aClaimingFilterIsNotifiedAndStopEndsPoolsAndReconnector(@TempDir File dir) throws Exception {
		// The service is created directly rather than through Main, so the test can stop it.
		File graph = ConversionTest.convert(dir, ConversionTest.OSM);
		int port = freePort();
		Osm2poService service = new Osm2poService();
		assertTrue(service.startService(new Config(new String[] {"service.port=" + port, "service.port.ssl=" + freePort(),
				"service.webdir=" + dir, "service.filter.0.class=" + ClaimingFilter.class.getName(), graph.getPath()})));
		// 204 is the filter's own answer.
		assertEquals(204, get(port, "/?cmd=state").statusCode());
		for (int i = 0; i < 50 && ClaimingFilter.SEEN.size() < 2; i++) {
			Thread.sleep(100); // postHandle may run after the client has its answer
		}
		Thread poolThread = (Thread) ClaimingFilter.SEEN.get(0);
		// SEEN holds the thread that ran preHandle, then handled=false.
		assertEquals(List.of(poolThread, false), ClaimingFilter.SEEN);
		// stopService must end the pool threads; join waits up to 5 s for the one that ran the
		// filter.
		service.stopService();
		poolThread.join(5000);
		assertFalse(poolThread.isAlive());

		// a rate limit client that never reached its server stops reconnecting on close
		Sockets.Client client = new Sockets.Client("localhost", freePort(), null, Log.empty());
		Field field = Sockets.Client.class.getDeclaredField("reconnector");
		field.setAccessible(true);
		Thread reconnector = (Thread) field.get(client);
		// Closing must end that thread.
		client.close();
		reconnector.join(5000);
		assertFalse(reconnector.isAlive());
	}
}
