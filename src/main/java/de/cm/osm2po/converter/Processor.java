/*
 * Implementations set state in init that run uses, so init comes first and close last.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

/**
 * One conversion step: reads what the step before it wrote to the work directory.
 */
public interface Processor {

	void init(Config config) throws Exception;

	void run() throws Exception;

	void close() throws Exception;
}
