/*
 * Runs a socket service that answers rate-limit queries. It reads settings under
 * "service.ratelimiter." from Config and starts a RateLimiter. It then opens a Sockets.Server
 * whose callback hands each received key to RateLimiter.validate and returns that reply. shutDown,
 * called through ShutdownAware, closes the socket server first and the limiter second.
 */
package de.cm.osm2po.service;

import de.cm.osm2po.Config;
import de.cm.osm2po.ShutdownHookSequence;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.service.security.RateLimit;
import de.cm.osm2po.service.security.RateLimiter;

import java.io.File;
import java.util.Optional;

public final class RateLimitServer implements ShutdownHookSequence.ShutdownAware {

    public static final int DEFAULT_PORT = 9999;

    private Sockets.Server socketServer;
    private RateLimiter rateLimiter;

    public RateLimitServer(Config config) throws Exception {
        String prefix = "service.ratelimiter.";
        // Falls back to a stderr log when the config supplies none.
        Log log = Optional.ofNullable(config.getLog()).orElse(Log.stderr());

        File keystoreFile = null;
        String keystorePath = config.getProperty(prefix + "keystore");
        if (keystorePath != null) {
            keystoreFile = new File(keystorePath);
        }

        File backupFile = null;
        String backupPath = config.getProperty(prefix + "backup");
        if (backupPath != null) {
            backupFile = new File(backupPath);
        }

        // Both settings are given in minutes and converted to milliseconds, e.g. refresh 1 becomes
        // 60000 and ttl 5 becomes 300000. A non-numeric value throws NumberFormatException before
        // anything is started.
        long refreshInterval = 60000 * Long.parseLong(config.getProperty(prefix + "refresh", "1"));
        long maxIdle = 60_000 * Long.parseLong(config.getProperty(prefix + "ttl", "5"));

        int port = Integer.parseInt(config.getProperty(prefix + "port", String.valueOf(DEFAULT_PORT)));
        String apiKey = config.getProperty(prefix + "apikey");
        // A missing property gives false; only "true", in any case, turns dev mode on.
        boolean devMode = Boolean.valueOf(config.getProperty(prefix + "devmode"));
        rateLimiter = new RateLimiter(log, backupFile, refreshInterval, 10, maxIdle, keystoreFile).start();

        try {
            socketServer = new Sockets.Server(port, log, apiKey, key -> {
                // In dev mode the key "<EXIT>" ends the JVM. The exit runs on its own thread so
                // the callback can still return SERVICEDOWN to the client.
                if (devMode && "<EXIT>".equals(key)) {
                    log.info(getClass().getSimpleName() + " calling System.exit(-1)");
                    new Thread(() -> {
                        System.exit(-1);
                    }).start();
                    return RateLimit.Status.SERVICEDOWN.name();
                } else {
                    return rateLimiter.validate(key);
                }
            });
        } catch (Exception e) {
            rateLimiter.close(); // shutDown is never reached for an unconstructed server
            throw e;
        }
    }

    @Override
    public final void shutDown() {
        // Each field is checked for null before it is closed.
        if (socketServer != null)
            socketServer.close();

        if (rateLimiter != null) {
            rateLimiter.close();
        }
    }

}
