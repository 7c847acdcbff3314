/*
 * Answers the debug command with the command and all request parameters as JSON.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.reflection.JsonBuilder;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;

import java.util.Properties;
import java.util.TreeMap;

/**
 * cmd=debug: the request as the service parsed it, {"cmd":..,"params":{..}}, the parameters
 * with the path parameters (urlPathParam1 ...) and urlContextPath, urlResourcePath and
 * urlQueryString.
 */
public class DebugHandler implements ServiceHandler {

    @Override
    public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker resourcesChecker) {
        // null lets another handler take the command.
        if (!"debug".equals(cmd)) {
            return null;
        }
        // The TreeMap sorts the parameters by key, so the output order does not depend on
        // Properties' hash order.
        String json = "{\"cmd\":" + JsonBuilder.build(cmd) + ",\"params\":" + JsonBuilder.build(new TreeMap<>(request)) + "}";
        return new ServiceResponse(200, "application/json; charset=utf-8", json.getBytes());
    }
}
