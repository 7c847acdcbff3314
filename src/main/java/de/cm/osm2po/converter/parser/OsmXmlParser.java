package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

import java.io.InputStream;

public class OsmXmlParser implements OsmParser {

	@Override
	public void open(InputStream in, OsmParserHandler handler, Config config) {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}

	@Override
	public void parse() {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}
}
