package de.cm.osm2po.postp;

import de.cm.osm2po.Config;

/**
 * A plug-in named by postp.[n].class. Negative n run before the Tiler, the rest after the
 * GraphBuilder, in the order of n.
 */
public interface PostProcessor {

	void run(Config config, int postpIndex) throws Exception;
}
