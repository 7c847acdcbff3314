/*
 * Adds init(Config) to the Authenticator contract, so a subclass can read its settings from the
 * Config.
 */
package de.cm.osm2po.service.security;

import com.sun.net.httpserver.Authenticator;

import de.cm.osm2po.Config;

/**
 * Base of the authenticator named by service.auth.class. Its authenticate may hand a Principal2po
 * with an error, which the service answers instead of the request.
 */
public abstract class Auth extends Authenticator {

    public abstract void init(Config config);
}
