/*
 * Base for conversion steps: init stores the Config and caches its Log for run to use, and close
 * does nothing unless a subclass overrides it.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;

/**
 * Holds the Config and the Log of a conversion step.
 */
public abstract class AbstractProcessor implements Processor {

	protected Config config;
	protected Log log;

	@Override
	public void init(Config config) throws Exception {
		this.config = config;
		this.log = config.getLog();
	}

	@Override
	public void close() throws Exception {
	}
}
