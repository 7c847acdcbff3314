package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

public class Joiner implements Processor {

	@Override
	public void init(Config config) {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
	}
}
