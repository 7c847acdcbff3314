/*
 * Entry point that prints a licence header, answers help requests, builds a Config from the
 * arguments and runs a command string of single letters that selects processing stages. Without a
 * jobs property there is one run. With one, a Threader hands each job command to run with its own
 * Config that carries an extra case=<command> argument. Each run executes the selected stages in a
 * fixed order, whatever the letter order, then may start long-lived servers that are registered
 * for shutdown. Warning counts from each run are summed into a static array so the jobs path can
 * report totals, and a failure in a run logs and exits with -1.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.Compressor;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.Joiner;
import de.cm.osm2po.converter.Merger;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.converter.Segmenter;
import de.cm.osm2po.converter.Tiler;
import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.converter.parser.OsmParserHandler;
import de.cm.osm2po.converter.parser.OsmXmlParser;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Debug;
import de.cm.osm2po.misc.Threader;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.service.Osm2poService;
import de.cm.osm2po.service.RateLimitServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.Map;

public class Main {

	/**
	 * Running totals per log level, one slot per Log.Level, added to after each run and printed by
	 * the jobs path and the failure path.
	 */
	private static long[] logCounters = new long[Log.Level.values().length];

	/**
	 * Adds this log's counters slot by slot; the log's array must have at least one entry per
	 * Log.Level.
	 */
	private static void cumulateLogCounters(Log log) {
		long[] lc = log.getCounters();
		for (int i = 0; i < logCounters.length; i++) {
			logCounters[i] = logCounters[i] + lc[i];
		}
	}
	
	public static void main(String[] args) {
		// Delegates with a null extra-argument array.
		main(args,(String[]) null);
	}
	
	public static void main(String[] mainArgs, String... extraArgs) {

		String[] args = ArrayUtils.stringArrayConcat(mainArgs, extraArgs); 

		printLicenceHeader(System.err);
		System.err.println();

		for (int i=0; i<args.length; i++) {
			String arg = args[i].toLowerCase();
			// Any argument of up to six characters that contains -h, or equals help after
			// lowercasing, prints help and stops before any Config exists; --help (six characters)
			// and -H match, --helpme does not.
			if (arg.length() <= 6 && (arg.contains("-h") || arg.equals("help"))) {
				printHelp(System.out);
				return;
			}
		}

		final Config config = new Config(args);
		config.logInfoJarUrls(config.getLog());

		final String strJobs = config.getProperty("jobs");
		if (null == strJobs) {
			run(config);
		}
		else {
			// Each job command becomes a separate run with its own Config, built from the same
			// arguments plus case=<command>.
			final Threader threader = new Threader(strJobs, new Threader.Executor() {
				public void execute(String command) {
					run(new Config(args, "case=" + command));
				}
			});

			Log log = config.getLog();
			
			log.info("Executing " + threader + " at " + new Date());
			threader.run();
			
			// Only this path logs the summed counters and closes the parent config here; a single
			// run leaves closing to its shutdown hook.
			log.logWarnCounters(logCounters);
			config.close();
		}
	}
	
	private static void run(Config config) {
		Log log = config.getLog();
		// Each run registers its own JVM shutdown hook; the config goes last so servers added with
		// addFirst are shut down before it.
		ShutdownHookSequence onShutdown = new ShutdownHookSequence(log);
		onShutdown.addLast(config);
		try {
			String cmd = config.getCommand();

			if (null == cmd) {
				// No command means the default full sequence of letters.
				cmd = "tjsgpr";
			}
			
			// The letter c is shorthand: it is removed and tjsp is appended, so cg becomes gtjsp;
			// letter order does not matter because each stage is tested below in a fixed order.
			if (cmd.indexOf('c') != -1) {
				cmd = cmd.replace("c", "");
				cmd = cmd + "tjsp";
			}
			
			// Only the exact command d dumps and returns; a d inside a longer command selects no
			// stage.
			if ("d".equals(cmd)) {
				Debug.dump2poFile(config);
				return;
			}
			
			System.gc();
			log.info("Running osm2po " + Version.getVersion() + " with cmd=" + cmd + " - " + Utils.MB());
			log.info(Utils.getJavaInfo());

			double javaSpecVersion = Utils.getJavaSpecVersion();
			if (javaSpecVersion < 1.7d) {
				log.warn("JAVA " + javaSpecVersion + " detected but some features require 1.7 or higher");
			}
			
			String caseInfo = config.getProperty("caseInfo");
			if (caseInfo != null) {
				log.note(caseInfo);
			}
			
			log.debug("Final Properties are:\n" + config.getProps());

			// Only warns; with no injected post-processors, both p passes below do nothing.
			if (cmd.indexOf('p') != -1 && config.getPostProcessorClassMap().isEmpty()) {
				log.warn("cmd 'p' set but no postprocessors injected");
			}
				
			// This exception is caught at the end of run, logged as fatal, and exits with -1
			// before any stage runs.
			if (cmd.indexOf('m') != -1 && cmd.contains("j")) {
				throw new RuntimeException("cmd=m (Merger) cannot be combined with cmd=j (Joiner)");
			}

			// Negative-keyed post-processors run first, before the tiler, as pre-processors.
			if (cmd.indexOf('p') != -1) {
				runPostProcessors(config, true);
			}
			
			if (cmd.indexOf('t') != -1) {
				runTiler(config);
			}

			if (cmd.indexOf('z') != -1) {
				runProcessor(config, new Compressor());
			}

			if (cmd.indexOf('m') != -1) {
				runProcessor(config, new Merger());
			}

			if (cmd.indexOf('j') != -1) {
				runProcessor(config, new Joiner());
			}

			if (cmd.indexOf('s') != -1) {
				runProcessor(config, new Segmenter());
			}

			if (cmd.indexOf('g') != -1) {
				runProcessor(config, new GraphBuilder());
			}

			if (cmd.indexOf('p') != -1) {
				runPostProcessors(config, false);
			}

			// Counters are logged and summed before servers start, so messages logged while
			// servers run are not in the totals.
			log.logWarnCounters();
			cumulateLogCounters(log);
			
			if (cmd.indexOf('l') != -1) {
				log.info("Starting " + RateLimitServer.class.getSimpleName() + " at " + (new Date()).toString());
				try {
					RateLimitServer rateLimitServer = new RateLimitServer(config);
					onShutdown.addFirst(rateLimitServer);
				}
				catch (Exception e) {
					log.fatal(RateLimitServer.class.getSimpleName() + " not started.");
					// System.exit starts the shutdown hooks, so items already registered still get
					// their shutDown calls.
					log.info("Calling System.exit(-1)");
					System.exit(-1);
				}
			}

			if (cmd.indexOf('r') != -1) {
				log.info("Starting " + Osm2poService.class.getSimpleName() + " at " + (new Date()).toString());
				Osm2poService osm2poService = new Osm2poService();
				if (osm2poService.startService(config)) {
					if (Boolean.valueOf(config.getProperty("desktop", "false"))) {
						Utils.beep(1);
						Utils.openBrowser(osm2poService.getHttpUrl());
					}
					// If both l and r are given, the service is added first after the rate-limit
					// server, so it shuts down before that server.
					onShutdown.addFirst(osm2poService);
				}
				else {
					log.info("Calling System.exit(-1)");
					System.exit(-1);
				}
			}
		}
		catch (Throwable t) {
			// Adds this run's counts, logs the totals from all runs so far, then exits with -1.
			if (log != null) {
				log.fatal(t);
				cumulateLogCounters(log);
				log.logWarnCounters(logCounters);
			}
			else {
				t.printStackTrace();
			}
			System.exit(-1);
		}
	}
	
	/**
	 * Picks a parser class and an input stream, then streams the input through the parser into a
	 * handler, which is Tiler by default. A configured parser.class takes precedence; otherwise
	 * the class is chosen from the source's file name, and with neither a source nor parser.class
	 * the XML parser reads stdin.
	 */
	@SuppressWarnings("unchecked")
	private static void runTiler(Config config) throws Throwable {
		
		final Log log = config.getLog();
		log.info("Starting Tiler at " + (new Date().toString()));
		
		Class<? extends OsmParser> parserClass = null;
		InputStream osmIn = null;
		
		String parserClassName = config.getProperty("parser.class");
		if (parserClassName != null) {
			Class<?> clazz = Config.loadClass(parserClassName);
			parserClass = (Class<? extends OsmParser>) clazz;  // TODO: Check before cast
		}
		
		URL sourceFile = config.getSourceFile();
		if (null == sourceFile) {
			if (null == parserClass) {
				parserClass = OsmXmlParser.class;
				log.info("Reading XML from STDIN");
				osmIn = System.in;
			}
		}
		else {
			log.info("Reading from " + sourceFile);
			
			if (null == parserClass) {
				// Chosen from the URL's file part; the local-file branch below retries with the
				// bare file name if this yields null.
				parserClass = config.getOsmParserClass(sourceFile.getFile());
			}
			
			if ("file".equals(sourceFile.getProtocol())) {
				File localFile = new File(sourceFile.getPath());
				log.info("File last modified at " + new Date(localFile.lastModified()));
				// Local files are read through a 64 KiB buffer; other protocols use the URL's own
				// stream.
				osmIn = new BufferedInputStream(new FileInputStream(localFile), 64 * 1024);
				if (null == parserClass) {
					parserClass = config.getOsmParserClass(localFile.getName());
				}	
			}
			else {
				osmIn = sourceFile.openStream();
			}
		}
		
		log.info("Using parser " + parserClass.getName());
		// Parser and handler classes need an accessible no-argument constructor.
		OsmParser parser = parserClass.getDeclaredConstructor().newInstance();
		
		String handlerClass = config.getProperty("parser.handler.class", Tiler.class.getName());
		log.debug("With handler " + handlerClass);
		OsmParserHandler handler = (OsmParserHandler) Config.loadClass(handlerClass).getDeclaredConstructor().newInstance();
		
		// The handler is opened before the parser, which receives it, and is closed after the
		// parser.
		handler.open(config);
		parser.open(osmIn, handler, config);
		
		parser.parse();
		
		parser.close();
		handler.close();
		
		log.info("Tiler finished at " + (new Date().toString()));
	}

	private static void runProcessor(Config config, Processor processor) throws Throwable {
		Log log = config.getLog();
		String processorName = processor.getClass().getSimpleName();
		log.info("Starting " + processorName + " at " + (new Date().toString()));
		// Each processor goes through init, run and close in that order on the same Config.
		processor.init(config);
		processor.run();
		processor.close();
		log.info(processorName + " finished at " + (new Date().toString()));
	}

	private static void runPostProcessors(Config config, boolean asPreProcessor) {
		Log log = config.getLog();
		for (Map.Entry<Integer, Class<? extends PostProcessor>> postpEntry : config.getPostProcessorClassMap().entrySet()) {
			// The XOR keeps negative keys in the pre pass and the rest in the post pass: key -1
			// with asPreProcessor true gives true ^ true = false and runs, while key 2 gives true
			// ^ false = true and is skipped.
			if (asPreProcessor ^ (postpEntry.getKey() < 0)) {
				continue;
			}
			log.info("Starting PostProccessor[" + postpEntry.getKey() + "] at " + new Date() + '\n' + postpEntry.getValue().getName());

			Class<? extends PostProcessor> ppClass = postpEntry.getValue();
			try {
				PostProcessor pp = ppClass.getDeclaredConstructor().newInstance();
				pp.run(config, postpEntry.getKey());
				log.info("PostProcessor finished at " + (new Date().toString()));
			} catch (Throwable t) {
				// TODO clean-up inconsistent exception handling
				if (t instanceof InstantiationException) {
					log.error("Could not instantiate " + ppClass.getName());
				}
				else {
					log.error(t);
				}
				// failOnError defaults to true; the wrapped rethrow reaches the catch in run and
				// exits with -1, while false logs and moves on to the next entry.
				String key = Config.POSTP(postpEntry.getKey()) + ".failOnError";
				boolean failOnError = Boolean.valueOf(config.getProperty(key, "true"));
				if (failOnError) {
					throw new RuntimeException(t);
				}
				else {
					log.info("Tip! Set '" + key + '=' + "true' to exit on this error");
				}
			}
		}
	}
	
	private static void printHelp(PrintStream ps) {
		try {
			// The resource is looked up relative to Main's package; any failure is rethrown
			// unchecked.
			InputStream is = Main.class.getResourceAsStream("osm2po-help.txt");
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			
			String line;
			
			ps.println();
			
			while((line = br.readLine()) != null) {
				ps.println(line);
			}
			
			br.close();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void printLicenceHeader(PrintStream ps) {
		try {
			String prgVersion = Version.getVersion();
			String prgCreated = Version.getCreated();
			// The year is the first four characters of the creation stamp.
			String prgYear = prgCreated.substring(0, 4);

			InputStream is = Main.class.getResourceAsStream("header.txt");
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
			for (int b = is.read(); b != -1; b = is.read()) {
				baos.write(b);
			}

			// The header resource is a format string in which the version fills the first
			// placeholder and the year the second; it is decoded with the platform default
			// charset.
			String header = String.format(new String(baos.toByteArray()), prgVersion, prgYear);
			ps.write(header.getBytes());
			ps.write("\n".getBytes());
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
}
