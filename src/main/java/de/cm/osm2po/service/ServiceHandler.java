/*
 * Contract by which the service offers each command to its handlers. A handler builds a
 * ServiceResponse from the request parameters, the loaded Graph and the resources checker.
 */
package de.cm.osm2po.service;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.Graph;

import java.util.Properties;

/**
 * A handler answers the cmds it knows and returns null for all others.
 */
public interface ServiceHandler {

    ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker resourcesChecker) throws Exception;
}
