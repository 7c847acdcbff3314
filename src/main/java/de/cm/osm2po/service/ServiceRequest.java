/*
 * Holds one request's command, its parsed parameters and its exchange. The caller's IP text is
 * resolved once, at construction.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.HttpExchange;

import java.util.Properties;

public final class ServiceRequest {

    public final String cmd;
    public final Properties params;
    public final HttpExchange htx;
    /** The caller's address. */
    public final String ip;

    public ServiceRequest(String cmd, Properties params, HttpExchange htx) {
        this.cmd = cmd;
        this.params = params;
        this.htx = htx;
        // The text form of the remote socket's IP address.
        this.ip = htx.getRemoteAddress().getAddress().getHostAddress();
    }
}
