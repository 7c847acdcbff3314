package de.cm.osm2po.routing;

public abstract class AbstractRouter<T extends AbstractGraph> {
}
