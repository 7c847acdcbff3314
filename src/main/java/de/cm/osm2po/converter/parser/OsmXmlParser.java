package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Streams OSM XML (node, way, relation with their tag, nd and member children) with StAX.
 */
public class OsmXmlParser implements OsmParser {

	private XMLStreamReader reader;
	private OsmParserHandler handler;
	private Log log;

	@Override
	public void open(InputStream in, OsmParserHandler handler, Config config) throws Exception {
		this.handler = handler;
		this.log = config.getLog();
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		this.reader = factory.createXMLStreamReader(in);
	}

	@Override
	public void parse() throws Exception {
		long id = 0L;
		double lat = 0d, lon = 0d;
		Map<String, String> tags = new HashMap<>();
		List<Long> refs = new ArrayList<>();
		List<String> types = new ArrayList<>(), roles = new ArrayList<>();
		long nNodes = 0L, nWays = 0L, nRelations = 0L;

		while (reader.hasNext()) {
			int event = reader.next();
			if (XMLStreamConstants.START_ELEMENT == event) {
				switch (reader.getLocalName()) {
				case "node":
				case "way":
				case "relation":
					id = Long.parseLong(reader.getAttributeValue(null, "id"));
					if ("node".equals(reader.getLocalName())) {
						lat = Double.parseDouble(reader.getAttributeValue(null, "lat"));
						lon = Double.parseDouble(reader.getAttributeValue(null, "lon"));
					}
					tags.clear();
					refs.clear();
					types.clear();
					roles.clear();
					break;
				case "tag":
					tags.put(reader.getAttributeValue(null, "k"), reader.getAttributeValue(null, "v"));
					break;
				case "nd":
					refs.add(Long.parseLong(reader.getAttributeValue(null, "ref")));
					break;
				case "member":
					types.add(reader.getAttributeValue(null, "type"));
					refs.add(Long.parseLong(reader.getAttributeValue(null, "ref")));
					roles.add(String.valueOf(reader.getAttributeValue(null, "role")));
					break;
				default:
					break;
				}
			} else if (XMLStreamConstants.END_ELEMENT == event) {
				switch (reader.getLocalName()) {
				case "node":
					handler.node(id, lat, lon, new HashMap<>(tags));
					nNodes++;
					break;
				case "way":
					handler.way(id, refs.stream().mapToLong(Long::longValue).toArray(), new HashMap<>(tags));
					nWays++;
					break;
				case "relation":
					handler.relation(id, types.toArray(new String[0]), refs.stream().mapToLong(Long::longValue).toArray(),
							roles.toArray(new String[0]), new HashMap<>(tags));
					nRelations++;
					break;
				default:
					break;
				}
			}
		}
		log.info("Parsed " + nNodes + " nodes, " + nWays + " ways, " + nRelations + " relations");
	}

	@Override
	public void close() throws Exception {
		reader.close();
	}
}
