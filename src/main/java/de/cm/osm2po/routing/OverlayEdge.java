package de.cm.osm2po.routing;

public class OverlayEdge {
}
