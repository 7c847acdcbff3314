// Stand-in for Slack's incoming webhooks (https://hooks.slack.com/services/...), which cannot be
// reached here; it is no part of osm2po. An HTTPS server, JDK only, that takes the POSTs that
// LogSlackWriter sends, prints each one to STDOUT as "POST <path> <body>" and answers 200 "ok".
//
// Usage: java stubs/SlackWebhookStub.java <keystore.p12> <password> [port, default 443]
// The keystore holds the key and certificate for hooks.slack.com; clients trust it with
// -Djavax.net.ssl.trustStore and reach this machine with -Djdk.net.hosts.file (see README).

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SlackWebhookStub {

    public static void main(String[] args) throws Exception {
        char[] pass = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(args[0])) {
            ks.load(is, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Any path under /services/ and any body get 200 "ok" here, whereas Slack answers a
        // malformed payload or an unknown webhook with an error status.
        server.createContext("/services/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post) {
                synchronized (System.out) {
                    System.out.println("POST " + exchange.getRequestURI().getPath() + " " + body);
                    System.out.flush();
                }
            }
            byte[] answer = (post ? "ok" : "POST only").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(post ? 200 : 405, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        System.out.println("SlackWebhookStub listening on port " + port);
        System.out.flush();
    }
}
