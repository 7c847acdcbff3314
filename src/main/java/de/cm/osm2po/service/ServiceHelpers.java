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
        if (null == value || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, key, value);
        }
    }

    public static OverlayNode parseNode(Graph graph, String node, boolean snapToEdge, boolean snapToVertex) throws ServiceException {
        throw new UnsupportedOperationException("Placeholder until issue 4 (routing service) lands");
    }
}
