package de.cm.osm2po.routing;

import java.util.Properties;

/**
 * A router finds the cheapest path between two vertices of a graph. A new instance serves one
 * request.
 */
public abstract class AbstractRouter<T extends AbstractGraph> {

	/**
	 * @param maxCost  paths costing more are not searched
	 * @param params   the request's parameters, for routers that read options
	 * @return the path (see AbstractGraph) or null if none is found within maxCost
	 */
	public abstract int[] findPath(T graph, int sourceId, int targetId, double maxCost, Properties params);
}
