/*
 * Answers the fp command by resolving the one pos parameter twice through
 * ServiceHelpers.parseNode: once with the flags that give the closest vertex and once with those
 * that give a point snapped onto an edge. Both results go into a single JSON object, and every
 * other cmd gets null.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;

import java.util.Properties;

/**
 * cmd=fp&amp;pos=lat:lon: the closest vertex and the point snapped onto the closest edge, as
 * {"vertex":{"id","lat","lon"},"snapped":{"lat","lon","edge","fraction"}}; edge is -1 when the
 * point snaps onto a vertex.
 */
public class PositionHandler implements ServiceHandler {

    @Override
    public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker resourcesChecker) throws Exception {
        // null tells the caller this handler does not take the command; nothing is read from the
        // request before this check.
        if (!"fp".equals(cmd)) {
            return null;
        }
        String pos = request.getProperty("pos");
        // Both lookups parse the same pos string with opposite flag pairs, (false, true) here and
        // (true, false) below. RouteHandler uses the same (true, false) pair for its snapped
        // source and target.
        OverlayNode vertex = ServiceHelpers.parseNode(graph, pos, false, true);
        OverlayNode snapped = ServiceHelpers.parseNode(graph, pos, true, false);
        // Numbers are concatenated with Java's default formatting, so a double appears as e.g.
        // 52.0, and an edge of -1, for a point snapped onto a vertex, stays -1.
        String json = "{\"vertex\":{\"id\":" + vertex.vertexId + ",\"lat\":" + vertex.lat + ",\"lon\":" + vertex.lon
                + "},\"snapped\":{\"lat\":" + snapped.lat + ",\"lon\":" + snapped.lon + ",\"edge\":" + snapped.edgeId
                + ",\"fraction\":" + snapped.fraction + "}}";
        return new ServiceResponse(200, "application/json; charset=utf-8", json.getBytes());
    }
}
