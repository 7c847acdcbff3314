/*
 * Extends the JDK's HttpPrincipal with a role set and an optional ErrorEnum. Both fields are fixed
 * at construction, and hasError is true exactly when error is non-null.
 */
package de.cm.osm2po.service.security;

import com.sun.net.httpserver.HttpPrincipal;

import de.cm.osm2po.service.errors.ErrorEnum;

import java.util.Set;

public class Principal2po extends HttpPrincipal {

    /** null for no roles. */
    public final Set<String> roles;
    /** null unless the request must be answered with this error. */
    public final ErrorEnum error;

    public Principal2po(String username, String realm, Set<String> roles, ErrorEnum error) {
        super(username, realm);
        this.roles = roles;
        this.error = error;
    }

    public final boolean hasError() {
        return error != null;
    }
}
