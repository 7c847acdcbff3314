/*
 * Collects the settings of one run from three sources into one Props and builds the Log from them.
 * The constructor loads the bundled defaults, then the file given by config=, then the key=value
 * arguments, so each later source overrides the one before. The merged set is then expanded and
 * copied for the case= selection. From then on every getter reads the same final props. Paths such
 * as the work directory and the graph file are rebuilt from prefix and workDir on each call.
 * close, which also runs as a shutdown hook, closes the log writers.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.converter.parser.OsmXmlParser;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.logging.LogConsoleWriter;
import de.cm.osm2po.logging.LogWriter;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.DijkstraRouter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings of one run: the defaults resource osm2po.config beside this class, then the file
 * named by config=, then the key=value arguments. A bare argument is the source or the graph file.
 */
public class Config implements ShutdownHookSequence.ShutdownAware, Iterable<String> {

	/**
	 * Post-processor keys allow a negative number, e.g. postp.-1.class, while router keys accept
	 * digits only.
	 */
	private static final Pattern POSTP_KEY = Pattern.compile("postp\\.(-?\\d+)\\.class");
	private static final Pattern ROUTER_KEY = Pattern.compile("router\\.(\\d+)\\.class");

	private final Props props;
	private final Log log;
	private final String source;

	/**
	 * Builds the key prefix of post-processor n, e.g. POSTP(2) gives "postp.2".
	 */
	public static String POSTP(int n) {
		return "postp." + n;
	}

	public Config(String[] args, String... extraArgs) {
		String[] allArgs = ArrayUtils.stringArrayConcat(args, extraArgs);
		String src = null;
		Props argProps = new Props();
		// An argument without '=' or with '://' is taken as the source. When several qualify, the
		// last one wins, e.g. "a.osm b.osm" keeps b.osm.
		for (String arg : allArgs) {
			if (arg.indexOf('=') == -1 || arg.contains("://")) {
				src = arg;
			}
		}
		argProps.putAll(Utils.readArgsIntoProps(allArgs));
		this.source = src;

		Props raw = new Props();
		// A missing defaults resource is tolerated. A config= file that cannot be opened or read
		// aborts construction with a RuntimeException.
		try {
			InputStream is = getResourceAsStream("osm2po.config");
			if (is != null) {
				raw.load(is);
				is.close();
			}
			String configFile = argProps.getProperty("config");
			if (configFile != null) {
				InputStream fis = new FileInputStream(configFile);
				raw.load(fis);
				fis.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Arguments go in last so that they override both the defaults and the config file.
		raw.putAll(argProps);

		Props expanded = raw.expandKeys();
		String caseName = expanded.getProperty("case");
		this.props = null == caseName ? expanded.copyCase() : expanded.copyCase(caseName);

		// props is already assigned at this point. That matters because getProperty and each
		// writer's open(this, i) read it.
		this.log = new Log();
		Log.Level minLevel = Log.Level.FATAL;
		// Writer slots log.0.class to log.127.class are tried in order. A slot whose class fails
		// to load or open aborts the whole constructor.
		for (int i = 0; i <= 127; i++) {
			String className = getProperty("log." + i + ".class");
			if (className != null) {
				try {
					LogWriter writer = (LogWriter) loadClass(className).getDeclaredConstructor().newInstance();
					writer.open(this, i);
					log.addLogWriter(writer);
					// The log level ends at the lowest severity asked for by any writer, starting
					// from FATAL.
					minLevel = writer.getLogLevel().severity < minLevel.severity ? writer.getLogLevel() : minLevel;
				} catch (Exception e) {
					throw new RuntimeException("Could not open log." + i + ".class=" + className, e);
				}
			}
		}
		// With no configured writer, a console writer in slot 0 is used and its level becomes the
		// log level.
		if (!log.iterator().hasNext()) {
			LogWriter writer = new LogConsoleWriter().open(this, 0);
			log.addLogWriter(writer);
			minLevel = writer.getLogLevel();
		}
		log.setLogLevel(minLevel);
	}

	public final Log getLog() {
		return log;
	}

	public final Props getProps() {
		return props;
	}

	public final String getProperty(String key) {
		return props.getProperty(key);
	}

	public final String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public final String getCommand() {
		return getProperty("cmd");
	}

	@Override
	public final Iterator<String> iterator() {
		return props.iterator();
	}

	/**
	 * @return the bare argument as URL (a plain path becomes a file URL), or null for STDIN.
	 */
	public final URL getSourceFile() {
		if (null == source) {
			return null;
		}
		try {
			// A string with a scheme is used as given. Anything else is a path resolved against
			// the current directory and turned into a file URL.
			if (source.contains("://")) {
				return new URL(source);
			}
			return new File(source).getAbsoluteFile().toURI().toURL();
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid source " + source, e);
		}
	}

	/**
	 * Work files, the log file and the graph go to workDir (default: the prefix as a directory
	 * in the current one).
	 */
	public final File getWorkDir() {
		return new File(getProperty("workDir", getPrefix()));
	}

	public final String getPrefix() {
		return getProperty("prefix", "osm");
	}

	/**
	 * @param mustExist if true, null is returned unless the file exists
	 * @return the bare argument if it ends with .gph, else [workDir]/[prefix]_2po.gph
	 */
	public final File findGraphFile(boolean mustExist) {
		// With the defaults, workDir osm and prefix osm give osm/osm_2po.gph. A bare argument
		// ending in .gph replaces that path regardless of workDir.
		File graphFile = new File(getWorkDir(), getPrefix() + "_2po.gph");
		if (source != null && source.endsWith(".gph")) {
			graphFile = new File(source);
		}
		return mustExist && !graphFile.isFile() ? null : graphFile;
	}

	public final Class<? extends OsmParser> getOsmParserClass(String fileName) {
		// The extension check ignores case, so map.OSM and map.xml both get OsmXmlParser; any
		// other ending throws.
		String name = fileName.toLowerCase();
		if (name.endsWith(".osm") || name.endsWith(".xml")) {
			return OsmXmlParser.class;
		}
		throw new IllegalArgumentException("No parser for '" + fileName + "'. Set parser.class");
	}

	@SuppressWarnings("unchecked")
	public final Map<Integer, Class<? extends PostProcessor>> getPostProcessorClassMap() {
		// The TreeMap orders entries by number, so postp.-1 comes before postp.0 and postp.10.
		// Keys that parse to the same number, such as postp.01 and postp.1, keep only the one
		// iterated last.
		Map<Integer, Class<? extends PostProcessor>> map = new TreeMap<>();
		for (String key : this) {
			Matcher m = POSTP_KEY.matcher(key);
			if (m.matches()) {
				map.put(Integer.valueOf(m.group(1)), (Class<? extends PostProcessor>) loadClass(getProperty(key)));
			}
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	public final Map<Integer, Class<? extends AbstractRouter<?>>> getRouterClasses() {
		Map<Integer, Class<? extends AbstractRouter<?>>> map = new TreeMap<>();
		for (String key : this) {
			Matcher m = ROUTER_KEY.matcher(key);
			if (m.matches()) {
				map.put(Integer.valueOf(m.group(1)), (Class<? extends AbstractRouter<?>>) loadClass(getProperty(key)));
			}
		}
		// With no router configured, DijkstraRouter becomes the single entry under 0.
		if (map.isEmpty()) {
			map.put(0, DijkstraRouter.class);
		}
		return map;
	}

	public final void logInfoJarUrls(Log log) {
		// Only class path entries ending in .jar are logged, as absolute file URIs. They go to the
		// log passed in, not to this config's own log.
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			if (entry.endsWith(".jar")) {
				log.info("Jar " + new File(entry).getAbsoluteFile().toURI());
			}
		}
	}

	public static Class<?> loadClass(String className) {
		try {
			// The name is trimmed of surrounding spaces, and the class is initialised through the
			// loader that loaded Config.
			return Class.forName(className.trim(), true, Config.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Class not found: " + className, e);
		}
	}

	/**
	 * @param name a resource path relative to this class's package
	 */
	public static InputStream getResourceAsStream(String name) {
		return Config.class.getResourceAsStream(name);
	}

	/**
	 * Called directly or through shutDown.
	 */
	public void close() {
		log.closeAllWriters();
	}

	@Override
	public void shutDown() {
		close();
	}
}
