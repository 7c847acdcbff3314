/*
 * Builds one debug log record for every incoming request before it is handled. The record holds
 * the client address and a timestamp, the method and URI, and the authenticated principal with its
 * roles when there is one. It then lists each header, with credential headers masked. The filter
 * keeps no per-request state and never ends the chain. init must run first so that the Log is set.
 */
package de.cm.osm2po.service.filters;

import com.sun.net.httpserver.HttpPrincipal;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.service.ServiceFilter;
import de.cm.osm2po.service.ServiceRequest;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.security.Principal2po;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Logs the REQUEST (ip, method, uri, principal and headers)
 * on its way down the FILTER chain.
 */
public class HttpLogFilter implements ServiceFilter {

    /**
     * Set only by init; preHandle uses it without a null check.
     */
    private Log log;

    @Override
    public void init(Config config, int filterIndex) {
        log = config.getLog();
    }

    @Override
    public void shutDown() {
    }

    @Override
    public void postHandle(ServiceRequest req, ServiceResponse resp, boolean handled) {
    }

    @Override
    @SuppressWarnings("restriction")
    public boolean preHandle(ServiceRequest sr) throws Exception {

        // This is only the initial capacity; the builder grows when many or long headers exceed
        // it.
        StringBuilder sb = new StringBuilder(1024);

        sb.append('[').append(sr.ip).append("] ").append(Utils.TS());
        sb.append('\n').append(sr.htx.getRequestMethod());
        sb.append(' ').append(sr.htx.getRequestURI());

        HttpPrincipal prince = sr.htx.getPrincipal();
        if (prince != null) {
            sb.append("\nPrincipal: " + prince.getUsername() + "@" + prince.getRealm());
            // Roles are known only for Principal2po; other principal types log just user and
            // realm. A null role set is written as " [<NoRoles>]", which keeps it apart from an
            // empty set printed as "[]".
            if (prince instanceof Principal2po) {
                Set<String> roles = ((Principal2po) prince).roles;
                if (null == roles) {
                    sb.append(" [<NoRoles>]");
                } else {
                    sb.append(" " + roles.toString());
                }
            }
        }

        sb.append("\nHEADERS:");
        for (Map.Entry<String, List<String>> headers : sr.htx.getRequestHeaders().entrySet()) {
            String hkey = headers.getKey();
            // The value list is printed with List.toString, so a header sent twice appears as "[a,
            // b]".
            String hval = headers.getValue().toString();
            // Credentials are not written to the log
            if ("Authorization".equalsIgnoreCase(hkey) || "x-api-key".equalsIgnoreCase(hkey)) {
                hval = "[***]";
            }
            sb.append('\n').append(hkey).append("=").append(hval);
        }

        log.debug(sb.toString());

        // The result is false in every case, so the request always continues down the chain.
        return false;
    }
}
