package de.cm.osm2po.misc;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.RelationRecord;
import de.cm.osm2po.converter.WayRecord;
import de.cm.osm2po.converter.WorkFiles;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.routing.Graph;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

public final class Debug {

  private Debug() {
  }

  /**
   * Prints the records of the work file, graph file or boundary file given as source to STDOUT.
   */
  public static void dump2poFile(Config config) throws Exception {
    File file = new File(config.getSourceFile().toURI());
    PrintStream out = System.out;
    InStream in = new InStreamDisk(file);
    String type = WorkFiles.readType(in, file);
    out.println("# " + file + " (" + type + ")");
    if (WorkFiles.GRAPH.equals(type)) {
      in.close();
      Graph g = new Graph(file, config.getLog(), 1, false, config.getProps());
      out.println("bounds " + g.getMinLat() + " " + g.getMinLon() + " " + g.getMaxLat() + " " + g.getMaxLon());
      for (int v = 0; v < g.getVertexCount(); v++) {
        out.println("vertex " + v + " osm=" + g.getVertexOsmId(v) + " " + g.getVertexLat(v) + " " + g.getVertexLon(v));
      }
      for (int e = 0; e < g.getEdgeCount(); e++) {
        out.println("edge " + e + " " + g.getEdgeSourceId(e) + "->" + g.getEdgeTargetId(e) + " km=" + g.getEdgeLength(e)
            + " cost=" + g.getEdgeCost(e) + " reverseCost=" + g.getEdgeReverseCost(e) + " clazz=" + g.getEdgeClazz(e)
            + " way=" + g.getEdgeWayId(e) + " '" + g.getEdgeName(e) + "' coords=" + Arrays.toString(g.getEdgeCoords(e)));
      }
      return;
    }
    if (WorkFiles.BOUNDARIES.equals(type)) {
      in.close();
      BndExtension bnd = new BndExtension();
      bnd.open(file, config.getLog());
      for (int i = 0; i < bnd.getItemCount(); i++) {
        OsmPolygon p = bnd.findByIndex(i, new OsmPolygon());
        double[] b = p.getBounds();
        out.println("boundary " + p.getId() + " '" + p.getName() + "' clazz=" + p.getClazz() + " bounds=" + b[0] + " " + b[1] + " " + b[2] + " " + b[3]);
      }
      return;
    }
    while (!in.isEof()) {
      if (WorkFiles.RELATIONS.equals(type)) {
        out.println(new RelationRecord().readFromStream(in));
      } else if (WorkFiles.TILE.equals(type)) {
        out.println("node " + VarNum.readUnsigned(in) + " " + in.readDouble() + " " + in.readDouble());
      } else {
        out.println(new WayRecord().readFromStream(in));
      }
    }
    in.close();
  }
}
