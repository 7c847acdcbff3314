package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

import java.io.InputStream;

/**
 * Reads OSM data and hands each element to the OsmParserHandler.
 */
public interface OsmParser {

	void open(InputStream in, OsmParserHandler handler, Config config) throws Exception;

	void parse() throws Exception;

	void close() throws Exception;
}
