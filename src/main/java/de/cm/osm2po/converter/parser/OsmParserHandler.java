package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

public interface OsmParserHandler {

	void open(Config config) throws Exception;

	void close() throws Exception;
}
