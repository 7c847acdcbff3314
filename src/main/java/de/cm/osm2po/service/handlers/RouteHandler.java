/*
 * Answers the fr command. It checks resources, reads the output format, the cost limit and the
 * router id, and inserts source and target into an OverlayGraph around the Graph. A newly built
 * router then searches between them, and the translated edges are written as GeoJSON or CSV. The
 * OverlayGraph and the router are both built anew for each request, and the router class is looked
 * up in the Config by router id.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

/**
 * cmd=fr: the route from source to target (vertex ids or lat:lon points, which snap onto the
 * closest edge), as CSV or, with format=geojson, GeoJSON. router=[id] (default 0) chooses the
 * router, maxCost (hours) limits the search.
 */
public class RouteHandler implements ServiceHandler {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker resourcesChecker) throws Exception {
        if (!"fr".equals(cmd)) {
            return null;
        }
        // Runs before any parameter is parsed or any routing starts, so every fr request passes
        // the resource check, even one with bad parameters.
        resourcesChecker.checkResources();
        boolean isGeoJson = "geojson".equals(request.getProperty("format"));
        // Without maxCost the limit is Double.MAX_VALUE, so the search is not cut off by cost.
        double maxCost = ServiceHelpers.parseDoubleProperty(request, "maxCost", Double.MAX_VALUE);
        String routerId = request.getProperty("router", "0");
        Class<? extends AbstractRouter<?>> routerClass = null;
        try {
            // A router id that is not an integer, e.g. router=x, throws here and leaves
            // routerClass null. It then ends in the same ERR_PARAMETER_INVALID as an id with no
            // class.
            routerClass = config.getRouterClasses().get(Integer.valueOf(routerId));
        } catch (NumberFormatException e) {
            // ERR_PARAMETER_INVALID below
        }
        if (null == routerClass) {
            throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, "router", routerId);
        }

        // The router is handed the overlay ids returned by insertNode, not Graph vertex ids. The
        // (true, false) flags give the snapped point, as in PositionHandler.
        OverlayGraph overlayGraph = new OverlayGraph(graph);
        int sourceId = overlayGraph.insertNode(ServiceHelpers.parseNode(graph, request.getProperty("source"), true, false)).getId();
        int targetId = overlayGraph.insertNode(ServiceHelpers.parseNode(graph, request.getProperty("target"), true, false)).getId();
        // A raw AbstractRouter is built by reflection through its no-argument constructor, which
        // is why the unchecked and rawtypes warnings are suppressed.
        AbstractRouter router = routerClass.getDeclaredConstructor().newInstance();
        int[] path = router.findPath(overlayGraph, sourceId, targetId, maxCost, request);
        // A null path becomes ERR_ROUTE_NOT_FOUND instead of an empty body.
        if (null == path) {
            throw new ServiceException(ErrorEnum.ERR_ROUTE_NOT_FOUND);
        }
        // translatePath turns the overlay path into the edges that the writers below take together
        // with the base graph. The debug line measures the same path in km and hours.
        OverlayEdge[] route = overlayGraph.translatePath(path);
        config.getLog().debug("Route " + sourceId + " to " + targetId + ": " + overlayGraph.calcPathLength(path) + " km, "
                + overlayGraph.calcPathTime(path) + " h");

        // 64 KiB is only the starting size; the buffer grows for longer routes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(64 * 1024);
        if (isGeoJson) {
            RoutingResultWriter.writePathAsFeatureCollection(baos, graph, route);
        } else {
            RoutingResultWriter.writePathAsCsv(baos, graph, route);
        }
        return new ServiceResponse(200, isGeoJson ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", baos.toByteArray());
    }
}
