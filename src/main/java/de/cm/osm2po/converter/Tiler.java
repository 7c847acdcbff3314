package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.parser.OsmParserHandler;

public class Tiler implements OsmParserHandler {

	@Override
	public void open(Config config) {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}
}
