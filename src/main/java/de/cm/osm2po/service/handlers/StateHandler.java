package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;

import java.util.Properties;

public class StateHandler implements ServiceHandler {

    @Override
    public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker lttc) {
        throw new UnsupportedOperationException("Placeholder until issue 4 (routing service) lands");
    }
}
