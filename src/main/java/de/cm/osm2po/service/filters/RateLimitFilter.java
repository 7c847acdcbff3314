/*
 * Asks an external rate-limit server over a socket whether each request may proceed. init reads
 * the command lists, host, port and API key from properties prefixed "service.filter.<index>." and
 * creates the client socket. preHandle identifies the caller, sends ip, caller and command, and
 * turns any answer other than VALID into a ServiceException. For resume commands it stores a key
 * as an exchange attribute. postHandle reads that key back and logs an error when the request did
 * not end in a 200 response.
 */
package de.cm.osm2po.service.filters;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.service.Osm2poService;
import de.cm.osm2po.service.RateLimitServer;
import de.cm.osm2po.service.ServiceFilter;
import de.cm.osm2po.service.ServiceRequest;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.Sockets;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.service.security.RateLimit;
import de.cm.osm2po.service.security.RateLimiter;

import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Check RateLimit through RemoteSocketClient
 */
public class RateLimitFilter implements ServiceFilter {

    /**
     * Attribute name under which the resume key is passed from preHandle to postHandle.
     */
    private final static String HTX_RLC_RESUME = "HTX_RLC_RESUME_KEY";

    /**
     * Commands that skip the rate check. A request with no command is matched as "NULL", so
     * listing NULL exempts such requests.
     */
    private Set<String> ignoreCmdSet;
    /**
     * Commands for which a successful validation records a resume key for postHandle.
     */
    private Set<String> resumeCmdSet;

    private Log log;

    private Sockets.Client clientSocket;

    @Override
    public void init(Config config, int filterIndex) {

        log = config.getLog();
        if (null == log) {
            log = Log.stderr();
        }

        // With filterIndex 2, properties are read as "service.filter.2.ignoreCmds",
        // "service.filter.2.host", "service.filter.2.port" and so on.
        String prefix = "service.filter." + filterIndex + ".";

        ignoreCmdSet = new HashSet<>(32);
        String ignoreCmdCsv = config.getProperty(prefix + "ignoreCmds");
        if (ignoreCmdCsv != null) {
            // Entries are trimmed, so "a, b" yields "a" and "b"; an empty property value adds the
            // empty string.
            for (String cmd : ignoreCmdCsv.split(",")) {
                ignoreCmdSet.add(cmd.trim());
            }
        }

        resumeCmdSet = new HashSet<>(32);
        String resumeCmdCsv = config.getProperty(prefix + "resumeCmds");
        if (resumeCmdCsv != null) {
            for (String cmd : resumeCmdCsv.split(",")) {
                resumeCmdSet.add(cmd.trim());
            }
        }

        String host = config.getProperty(prefix + "host", "localhost");
        // Integer.valueOf throws NumberFormatException for a non-numeric port, so init fails.
        int port = Integer.valueOf(config.getProperty(prefix + "port", String.valueOf(RateLimitServer.DEFAULT_PORT)));
        String apiKey = config.getProperty(prefix + "apikey");

        log.info("Starting " + getClass().getSimpleName() + " at " + new Date().toString());

        clientSocket = new Sockets.Client(host, port, apiKey, log);
    }

    @Override
    public boolean preHandle(ServiceRequest sr) throws Exception {

        // Clear out ResumeKey in HTX just in case
        sr.htx.getHttpContext().getAttributes().remove(HTX_RLC_RESUME);

        // This check comes before the ignore list, so an offline client rejects even ignored
        // commands.
        if (clientSocket.isOffline()) {
            throw new ServiceException(ErrorEnum.ERR_DOWN_MAINTENANCE);
        }

        String cmd = sr.cmd;
        if (null == cmd) {
            cmd = "NULL"; // no command given
        }

        if (ignoreCmdSet.contains(cmd)) {
            return false;
        }

        // The caller is identified first by principal name@realm, then by the x-api-key header,
        // then by the "xak" parameter. It stays null if none of these is present.
        String userKey = Optional.ofNullable(sr.htx.getPrincipal())
                .map(p -> p.getName() + "@" + p.getRealm()).orElse(null);

        if (null == userKey) {
            userKey = Osm2poService.getHeaderValue(sr.htx.getRequestHeaders(), "x-api-key");
            if (null == userKey) {
                userKey = sr.params.getProperty("xak");
            }
        }

        String request = RateLimiter.validationParamsToString(sr.ip, userKey, sr.cmd);
        String response = clientSocket.sendMessage(request);

        RateLimit.Status status = RateLimit.Status.UNKNOWN;
        // No reply from the server is treated as the service being down.
        if (null == response) {
            status = RateLimit.Status.SERVICEDOWN;
        } else {
            // Status.valueOf throws IllegalArgumentException for a reply that matches no status
            // name.
            status = RateLimit.Status.valueOf(response);
        }

        if (status != RateLimit.Status.VALID) {
            switch (status) {
            case RATELIMIT:
                throw new ServiceException(ErrorEnum.ERR_RATELIMIT_EXCEEDED);
            case EXPIRED:
                throw new ServiceException(ErrorEnum.ERR_ACCOUNT_EXPIRED);
            case SERVICEDOWN:
                throw new ServiceException(ErrorEnum.ERR_DOWN_MAINTENANCE);
            // Any other status, including UNKNOWN, is reported as unauthorized.
            default:
                throw new ServiceException(ErrorEnum.ERR_UNAUTHORIZED);
            }
        }

        // A resume key needs a caller identity: caller "user@realm" with command "route" gives
        // "user@realm,route".
        if (userKey != null && resumeCmdSet.contains(sr.cmd)) {
            String resumeKey = userKey + "," + sr.cmd;
            sr.htx.setAttribute(HTX_RLC_RESUME, resumeKey);
        }

        return false;
    }

    @Override
    public void shutDown() {
        clientSocket.close();
    }

    @Override
    public void postHandle(ServiceRequest req, ServiceResponse resp, boolean handled) {

        if (clientSocket.isOffline()) {
            return;
        }

        // The error is logged only for a validated resume command whose request went unhandled,
        // had no response, or returned a code other than 200.
        if (!handled || (null == resp) || (resp.httpCode != 200)) {
            String resumeKey = (String) req.htx.getAttribute(HTX_RLC_RESUME);
            if (resumeKey != null) {
                log.error(getClass().getSimpleName() + resumeKey + " counter must be decremented");
            }
        }
    }
}
