/*
 * Answers the state command with one JSON object built from the graph's vertex and edge counts and
 * bounding box, the version string and the number of heavy requests reported by the
 * ServiceResourcesChecker. It reads nothing from the request and returns null for any other cmd.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.Version;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;

import java.util.Properties;

/**
 * cmd=state: version, graph size and bounds, and the heavy requests running.
 */
public class StateHandler implements ServiceHandler {

    @Override
    public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker resourcesChecker) {
        if (!"state".equals(cmd)) {
            return null;
        }
        // bounds are ordered minLat, minLon, maxLat, maxLon; only the version is quoted, the rest
        // are bare numbers.
        String json = "{\"version\":\"" + Version.getVersion() + "\",\"vertices\":" + graph.getVertexCount() + ",\"edges\":"
                + graph.getEdgeCount() + ",\"bounds\":[" + graph.getMinLat() + "," + graph.getMinLon() + "," + graph.getMaxLat()
                + "," + graph.getMaxLon() + "],\"heavyRequests\":" + resourcesChecker.countHeavyRequests() + "}";
        return new ServiceResponse(200, "application/json; charset=utf-8", json.getBytes());
    }
}
