/*
 * Static helpers that turn request text into values: a number with a default, and a node string
 * into an OverlayNode snapped onto the Graph. Every invalid input ends in a ServiceException
 * ERR_PARAMETER_INVALID that carries the parameter name and its value.
 */
package de.cm.osm2po.service;

import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.util.Properties;

public final class ServiceHelpers {

    private ServiceHelpers() {
    }

    /**
     * @return the parameter as double, or defaultValue if absent
     * @throws ServiceException ERR_PARAMETER_INVALID if it is not a number
     */
    public static double parseDoubleProperty(Properties request, String key, double defaultValue) throws ServiceException {
        String value = request.getProperty(key);
        // An empty value counts as absent.
        if (null == value || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, key, value);
        }
    }

    /**
     * @param node         a vertex id, or latitude and longitude separated by ':' or blanks,
     *                     e.g. "52.5:13.4"
     * @param snapToEdge   a point goes onto the closest edge ...
     * @param snapToVertex ... unless this is set; then, as without snapToEdge, onto the closest
     *                     vertex
     * @return the node, for OverlayGraph.insertNode
     * @throws ServiceException ERR_PARAMETER_INVALID for any other text
     */
    public static OverlayNode parseNode(Graph graph, String node, boolean snapToEdge, boolean snapToVertex) throws ServiceException {
        // null gives no parts and falls through to the error; repeated separators merge, so "52.5
        // : 13.4" gives two parts.
        String[] parts = null == node ? new String[0] : node.trim().split("[\\s:]+");
        try {
            if (1 == parts.length) {
                int v = Integer.parseInt(parts[0]);
                // A vertex id out of range falls through to the parameter error instead of failing
                // on an array index.
                if (v >= 0 && v < graph.getVertexCount()) {
                    return new OverlayNode(v, graph.getVertexLat(v), graph.getVertexLon(v));
                }
            } else if (2 == parts.length) {
                double lat = Double.parseDouble(parts[0]);
                double lon = Double.parseDouble(parts[1]);
                // The edge search runs only when snapToEdge is set and snapToVertex is not;
                // otherwise onEdge stays null.
                double[] onEdge = snapToEdge && !snapToVertex ? graph.findClosestEdgePoint(lat, lon) : null;
                // Only a fraction strictly between 0 and 1 becomes an edge node, so the overlay
                // never gets a node at an edge's end.
                if (onEdge != null && onEdge[1] > 0d && onEdge[1] < 1d) {
                    return new OverlayNode((int) onEdge[0], onEdge[1], onEdge[2], onEdge[3]);
                }
                // A fraction of 0 or less picks the edge's source and anything else its target, so
                // 1.0 on edge 5 gives edge 5's target; without an edge hit, the closest vertex is
                // used.
                int v = onEdge != null ? (onEdge[1] <= 0d ? graph.getEdgeSourceId((int) onEdge[0]) : graph.getEdgeTargetId((int) onEdge[0]))
                        : graph.findClosestVertex(lat, lon);
                // v is -1 only for a graph with no vertices.
                if (v >= 0) {
                    return new OverlayNode(v, graph.getVertexLat(v), graph.getVertexLon(v));
                }
            }
        } catch (NumberFormatException e) {
            // ERR_PARAMETER_INVALID below
        }
        // Also reached with three or more parts or with a vertex id out of range.
        throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, "node", node);
    }
}
