/*
 * Serves the "ft" command by solving a travelling-salesman tour over the nodes in the
 * comma-separated "tsp" parameter and returning the routed tour as CSV or GeoJSON. Nodes are
 * inserted into an OverlayGraph, so positions off graph vertices become overlay nodes. A cost
 * matrix is built between them, Tsp2po.solve orders them, and the matrix supplies the path for
 * each leg. The legs are joined, translated to edges and written out, while per-leg and total
 * length and time go to the log.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.routing.AbstractGraph;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayGraph;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultWriter;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.tsp.Tsp2po;
import de.cm.osm2po.tsp.TspUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Properties;

public class TspHandler implements ServiceHandler {

	@Override
	public ServiceResponse handle(String cmd, Config config, Graph graph, Properties request, ServiceResourcesChecker resourcesChecker) throws Exception {

		byte[] response = null;
		boolean isGeoJson = "geojson".equals(request.getProperty("format"));
		Log log = config.getLog();

		if ("ft".equals(cmd)) {

			resourcesChecker.checkResources();
			// The output buffer is preallocated at 4 MiB for GeoJSON and 256 KiB for CSV, and
			// grows if needed.
			int baosSize = isGeoJson ? 1024 * 1024 * 4 : 256 * 1024 ;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(baosSize);

			float maxCost = (float) ServiceHelpers.parseDoubleProperty(request, "maxCost", 0.0D);
			// A missing or zero maxCost means the cost is unbounded.
			if (maxCost==0.0f) maxCost = Float.MAX_VALUE;
			
			double tolerance = ServiceHelpers.parseDoubleProperty(request, "heuristicFactor", 0.0);
			String tspChain = request.getProperty("tspChain");
			
			OverlayGraph overlayGraph = new OverlayGraph(graph);

			// A missing "tsp" property splits into one empty string, which is still passed to
			// parseNode.
			String[] strNodes = request.getProperty("tsp", "").split(",");
			int nVertices = strNodes.length;
            int[] vertexIds = new int[strNodes.length];

			boolean ovlMode = false;
			for (int i = 0; i < strNodes.length; i++) {
				OverlayNode overlayNode = overlayGraph.insertNode(ServiceHelpers.parseNode(graph, strNodes[i].trim(), true, false));
				// ovlMode becomes true once any node lies off a graph vertex; the matrix is then
				// built on the overlay graph instead of the base graph.
				ovlMode |= !overlayNode.isOnVertex();
		        vertexIds[i] = overlayNode.getId(); 
			}
            
			if (ovlMode) log.debug("OverlayNodes present");

            // Equal first and last ids mark a round trip, and the repeated end is dropped: ids
            // [5,9,7,5] become [5,9,7]. A single node also counts as a ring.
            boolean isRing = (vertexIds[0] == vertexIds[nVertices-1]);
			if (isRing) vertexIds = Arrays.copyOf(vertexIds, nVertices-1);

			// N is the node count minus two and only labels log lines; five given nodes log as
			// "TSP [3]".
			int N = nVertices - 2;
			log.info("TSP [" + N + "] Creating Matrix " + Utils.TS());
			
			AbstractGraph ag = ovlMode ? overlayGraph : graph;
			int dbl2LongFactor = 100_000;
			Tsp2po.Matrix mx = Tsp2po.createMatrix(ag, vertexIds, maxCost, log, request, dbl2LongFactor);

			// The level checks avoid building the symmetry and matrix strings when they would not
			// be logged.
			if (log.isEnabled(Log.Level.NOTE)) {
				log.note("TSP [" + N + "] Symmetry given: " + TspUtils.isSymmetryGiven(mx.costs));
			}
			
			if (log.isEnabled(Log.Level.DEBUG)) {
			    log.debug("TSP [" + N + "]\n" + TspUtils.prettyPrintMatrix(mx.costs));
			}

			log.info("TSP [" + N + "] Solving Tour - " + Utils.TS());
			long tspTime = System.currentTimeMillis();
			int[] iTable = Tsp2po.solve(mx, log, isRing, tolerance, tspChain);
			
			// A null result from solve means no tour was found.
			if (null == iTable) throw new ServiceException(ErrorEnum.ERR_TSP_NOT_FOUND);
			
			tspTime = System.currentTimeMillis() - tspTime;
			log.info("TSP [" + N + "] Tour solved in " + Utils.msToDhms(tspTime) + " - " + Utils.TS());
			
			// vector of routing result(paths)
			int[][] paths = mx.getTourPaths(iTable);

            double sumLength	= 0d;
            double sumTime		= 0d;

            // Leg t runs from iTable[t] to iTable[t+1], both indexes into vertexIds, so the loop
            // relies on iTable having one more entry than paths.
            for (int t = 0; t < paths.length; t++) {

                int sourceId = vertexIds[iTable[t]];
                int targetId = vertexIds[iTable[t+1]];

                double length = overlayGraph.calcPathLength(paths[t]);
                double time		= overlayGraph.calcPathTime(paths[t]);

                sumLength		+= length;
                sumTime			+= time;

                log.debug("P[" + t+ "] from "+ sourceId+ " to "+ targetId+ " : "+ Utils.DF4(length) + "km " + Utils.DF4(time) + "h");
            }

            // The legs are joined into one path so that the writer emits a single route.
            int[] path = ArrayUtils.intArrayConcat(paths);
            OverlayEdge[] route = overlayGraph.translatePath(path);

	        if (isGeoJson) {
	            RoutingResultWriter.writePathAsFeatureCollection(baos, graph, route);
	        } else {
	            RoutingResultWriter.writePathAsCsv(baos, graph, route);
	        }

	        log.note("TSP ["+ N+ "] Order : "+ Arrays.toString(iTable));
            log.note("TSP ["+ N+ "] Total : "+ Utils.DF4(sumLength) + "km " + Utils.DF4(sumTime) + "h");

            response = baos.toByteArray();
            
            return new ServiceResponse(200, isGeoJson?"application/json; charset=utf-8":"text/plain; charset=utf-8", response);
		} 
		// Commands other than "ft" yield null.
		return null;
	}
}
