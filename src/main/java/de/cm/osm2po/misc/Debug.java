package de.cm.osm2po.misc;

import de.cm.osm2po.Config;

public final class Debug {

  private Debug() {
  }

  public static void dump2poFile(Config config) {
    throw new UnsupportedOperationException("Placeholder until issue 3 (conversion) lands");
  }
}
