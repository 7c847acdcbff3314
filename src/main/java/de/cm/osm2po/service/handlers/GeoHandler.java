package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;

import java.util.Properties;

public class GeoHandler implements ServiceHandler {

    @Override
    public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker lttc) {
        if (!"geo".equals(cmd)) {
            return null;
        }
        throw new UnsupportedOperationException("Placeholder until issue 6 (boundaries) lands");
    }
}
