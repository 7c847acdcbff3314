/*
 * Answers the geo command with the boundaries that contain a point. The position and the optional
 * class list are parsed into a point and a ClazzFlagPredicate; BndExtension.findByCoordinate finds
 * the matches, and each match is written as a small JSON object.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.reflection.JsonBuilder;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.util.Properties;

/**
 * cmd=geo&amp;pos=lat:lon[&amp;clazz=4,6]: the boundaries that contain the point, optionally only
 * those of the classes (admin_level) given, as [{"id","name","clazz"}]. Needs
 * graph.support.extensions=true.
 */
public class GeoHandler implements ServiceHandler {

    @Override
    public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker resourcesChecker) throws Exception {
        if (!"geo".equals(cmd)) {
            return null;
        }
        // The extension exists only if the Graph was opened with supports bit 0x80.
        BndExtension bnd = graph.getBndExtension();
        if (null == bnd) {
            // Reported as an invalid parameter value of false for the setting.
            throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, "graph.support.extensions", "false");
        }
        String pos = request.getProperty("pos");
        double lat, lon;
        ClazzFlagPredicate filter = null;
        try {
            // A missing pos causes a NullPointerException and a single part an index error, and
            // both are caught below; parts after the second are ignored.
            String[] latLon = pos.trim().split("[\\s:]+");
            lat = Double.parseDouble(latLon[0]);
            lon = Double.parseDouble(latLon[1]);
        } catch (RuntimeException e) {
            throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, "pos", pos);
        }
        String clazzCsv = request.getProperty("clazz");
        // Without clazz the filter stays null, and null is passed on to findByCoordinate.
        if (clazzCsv != null) {
            try {
                String[] parts = clazzCsv.split(",");
                int[] clazzes = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    // Each entry is trimmed, so "4, 6" parses.
                    clazzes[i] = Integer.parseInt(parts[i].trim());
                }
                filter = new ClazzFlagPredicate(clazzes);
            } catch (NumberFormatException e) {
                throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, "clazz", clazzCsv);
            }
        }
        StringBuilder sb = new StringBuilder("[");
        for (OsmPolygon p : bnd.findByCoordinate(lat, lon, filter)) {
            // The opening "[" has length 1, so a comma is added only after the first object.
            sb.append(sb.length() > 1 ? "," : "").append("{\"id\":").append(p.getId()).append(",\"name\":")
                    .append(JsonBuilder.build(p.getName())).append(",\"clazz\":").append(p.getClazz()).append('}');
        }
        return new ServiceResponse(200, "application/json; charset=utf-8", sb.append(']').toString().getBytes());
    }
}
