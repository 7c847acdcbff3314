/*
 * Looks up polygons either by a point or by a set of zone ids. Both methods gather candidate
 * polygon indexes through findIndexesForZone and keep those whose class passes the optional
 * predicate. Each kept index is loaded with findByIndex into a fresh OsmPolygon, and that index is
 * then set on the polygon. A null filter accepts every class.
 */
package de.cm.osm2po.extensions;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.ClazzFlagPredicate;
import de.cm.osm2po.model.OsmPolygon;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BndExtension extends GeoExtensionBase<OsmPolygon> {

	public OsmPolygon[] findByCoordinate(double lat, double lon, ClazzFlagPredicate filter) {
		
		Log log = getLog();
		
		final int[] polyIdxs = findIndexesForZone(lat, lon);
		// The result buffer starts at 8 and doubles when full, so the ninth hit grows it to 16.
		// The final copy trims it to n entries, so a null or empty candidate list yields a
		// zero-length array.
		OsmPolygon[] polygons = new OsmPolygon[8];
		int n = 0;
		if (polyIdxs != null) {
			for (int i = 0; i < polyIdxs.length; i++) {
				final int idx = polyIdxs[i];
				OsmPolygon p = findByIndex(idx, new OsmPolygon());
				p.setIndex(idx);
				// The class check runs first, so a filtered-out polygon skips the point-in-polygon
				// test. Both outcomes are logged only when DATA is enabled, which avoids building
				// the strings otherwise.
				if ((null == filter || filter.matches(p.getClazz())) && p.contains(lat, lon)) {
					if (polygons.length == n) {
						polygons = Arrays.copyOf(polygons, polygons.length * 2);
					}
					polygons[n++] = p;
					if (log.isEnabled(Log.Level.DATA))
						log.data("In poly: " + p.getName() + " (" + p.getClazz() + ") #" + p.getId());
				} else {
					if (log.isEnabled(Log.Level.DATA))
						log.data("Not in poly: " + p.getName() + " (" + p.getClazz() + ") #" + p.getId());
				}
			}
		}
		log.debug(Utils.DF(n) + " MultiPolygons contain (" + Utils.roundE5(lat) + " " + Utils.roundE5(lon) + ")");
		return Arrays.copyOf(polygons, n);
	}
	
	public final OsmPolygon[] findByZones(final int[] zoneIds, final ClazzFlagPredicate filter) {
		// The set drops indexes that appear in several zones, so each polygon is loaded once.
		// Filtering uses findClazzByIndex, so rejected polygons are never fully loaded. HashSet
		// order is unspecified, so the result does not follow zone order.
		Set<Integer> polyIdxSet = new HashSet<Integer>(256);
		if (zoneIds != null) {
			for (int zoneId : zoneIds) {
				int[] idxs = findIndexesForZone(zoneId);
				if (idxs != null) {
					for (int idx : idxs) {
						if (null == filter || filter.matches(findClazzByIndex(idx))) {
							polyIdxSet.add(idx);
						}
					}
				}
			}
		}
		OsmPolygon[] zonePolys = new OsmPolygon[polyIdxSet.size()];
		int n = 0;
		for (final Integer polyIdx : polyIdxSet) {
			OsmPolygon multiPolygon = findByIndex(polyIdx, new OsmPolygon());
			multiPolygon.setIndex(polyIdx);
			zonePolys[n++] = multiPolygon;
		}
		polyIdxSet.clear();
		return zonePolys;
	}

}
