/*
 * Runs the routing web service: startService opens the graph, binds an HTTPS server and, unless
 * SSL-only, an HTTP server on the same context, and loads filters, handlers, MIME types and
 * path-to-command mappings from the config. Every request enters handle, which normalizes the path
 * and resolves a command from the 'cmd' query parameter or a path mapping. It then offers the
 * request to the filters, the built-in 'init' reply, the proxy handlers and the legacy GET
 * handlers, and finally falls back to the index page, a static resource or a 404. Failures become
 * JSON or plain-text error replies in the client's language. A per-thread set caps concurrent
 * heavy computations: handlers claim a slot through checkResources, and handle releases it after
 * each request.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.cm.osm2po.Config;
import de.cm.osm2po.ShutdownHookSequence;
import de.cm.osm2po.Version;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.OtelAgentWrapper;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.reflection.JsonBuilder;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.LangEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.service.handlers.DebugHandler;
import de.cm.osm2po.service.handlers.GeoHandler;
import de.cm.osm2po.service.handlers.PositionHandler;
import de.cm.osm2po.service.handlers.RouteHandler;
import de.cm.osm2po.service.handlers.StateHandler;
import de.cm.osm2po.service.handlers.TspHandler;
import de.cm.osm2po.service.security.Auth;
import de.cm.osm2po.service.security.Principal2po;
import de.cm.osm2po.service.security.SecurityHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Core class of the osm2po webservice.
 */
public class Osm2poService implements ShutdownHookSequence.ShutdownAware, HttpHandler, ServiceResourcesChecker {

  /**
   * Gauge reporting the current size of heavyThreadIdSet; it is updated on every slot claim and
   * release and closed only in shutDown.
   */
  private OtelAgentWrapper.LongMeter heavyThreadsMeter = OtelAgentWrapper.createMaxGauge("osm2po.workload");
  private HttpServer httpServer;
  private HttpsServer httpsServer;
  private Config config;
  private Graph graph;
  private Log log;
  private File webDir;
  /**
   * Maps a file extension including its leading dot, e.g. '.html', to a MIME type; it stays empty
   * until initMimeAndMappings runs.
   */
  private Map<String, String> mimeTypeMap = new HashMap<>();
  /**
   * Maps a request path such as '/route' to a command name; proxy mappings are put first and
   * config mappings afterwards overwrite equal paths.
   */
  private Map<String, String> cmdMappingMap = new HashMap<>();
  /**
   * Legacy handlers, asked in list order and only for GET requests; configured ones precede the
   * defaults.
   */
  private List<ServiceHandler> handlerList = new ArrayList<>();
  /**
   * Filters in ascending config index order, which is also the order preHandle and postHandle are
   * called in.
   */
  private List<ServiceFilter> filterList = new ArrayList<>();
  /**
   * Every pool created by newThreadPool, kept so stopService can shut all of them down.
   */
  private List<ExecutorService> threadPoolList = new ArrayList<>();
  /**
   * IDs of the threads currently holding a heavy-computation slot; only touched inside
   * synchronized methods, so its size is the live count compared against nMaxHeavyThreads.
   */
  private Set<Long> heavyThreadIdSet = new HashSet<>();
  private int nMaxHeavyThreads;
  /**
   * Index page loaded once at start; requests for '/' reuse these bytes, so later edits to the
   * file are not seen until restart.
   */
  private ServiceResponse indexHtmlResponse;
  private ServiceHandlerProxy handlerProxy;
  /**
   * Selects plain-text instead of JSON error bodies; a missing property parses as false.
   */
  private boolean errorsAsText;
  /**
   * Public base URLs built in startService, always ending with '/', and also published as
   * 'service.url.http' and 'service.url.https' in the config.
   */
  private String httpUrl = null;
  private String httpsUrl = null;

  /**
   * @return the httpUrl
   */
  public final String getHttpUrl() {
    return httpUrl;
  }

  /**
   * @return the httpsUrl
   */
  public final String getHttpsUrl() {
    return httpsUrl;
  }

  /**
   * @return the graph
   */
  public final Graph getGraph() {
    return graph;
  }

  /**
   * @return the webDir
   */
  public final File getWebDir() {
    return webDir;
  }

  /**
   * @return the log
   */
  public final Log getLog() {
    return log;
  }

  /**
   * @return the config
   */
  public final Config getConfig() {
    return config;
  }

  /**
   * Returns only the first value of a possibly repeated header, or null when absent; Headers
   * normalizes key case, so 'Accept-language' also finds 'Accept-Language'.
   */
  public static final String getHeaderValue(Headers headers, String name) {
    List<String> values = headers.get(name);
    if (values != null && values.size() > 0) {
      // we only want one value...
      return values.get(0);
    }
    return null;
  }

  /**
   * Strips leading and trailing slashes and collapses repeated slashes in place.
   */
  private static String cleanPath(String s) {
    if (null == s) {
      return null;
    }
    // Works on one char array, writing kept chars back at index n, which never passes the read
    // index z, so no second buffer is needed.
    char[] carr = s.toCharArray();

    int x = 0;
    int y = carr.length - 1;

    // x and y skip leading and trailing slashes; for an all-slash input like '///' they cross and
    // the result is the empty string.
    for (; x <= y && '/' == carr[x]; x++);
    for (; y >= x && '/' == carr[y]; y--);

    int n = 0;

    for (int z = x; z <= y; z++) {
      if (z > x && '/' == carr[z]) {
        if ('/' == carr[z - 1]) {
          if (z > x + 1 && ':' == carr[z - 2]) { // e.g. allow https://
            carr[n++] = carr[z];
          }
          continue;
        }
      }
      carr[n++] = carr[z];
    }
    return new String(carr, 0, n);
  }

  /**
   * Opens the graph, starts the servers and loads the extensions; returns true on success, while a
   * failure after the graph is open is logged, undone by stopService and reported as false.
   */
  public final boolean startService(final Config config) {

    // Read from the argument before this.config is assigned.
    errorsAsText = Boolean.valueOf(config.getProperty("service.errors.astext"));

    File graphFile = config.findGraphFile(true);
    if (null == graphFile) {
      throw new IllegalStateException("Cannot start " + getClass().getSimpleName() + " without Graph.\n" +
          "USAGE EXAMPLE:\njava -jar osm2po.jar cmd=r path/to/graphFile.gph");
    }

    // Opened outside the try, so an exception from openGraph propagates to the caller instead of
    // producing false.
    graph = openGraph(graphFile, config);

    try {

      this.config = config;
      this.log = config.getLog();
      OtelAgentWrapper.init(config);
      // The heavy slot limit defaults to 5; each server gets its own pool of 'service.threads'
      // threads, 50 by default.
      this.nMaxHeavyThreads = Integer.parseInt(config.getProperty("service.threads.heavy", "5"));
      int nThreadPoolThreads = Integer.parseInt(config.getProperty("service.threads", "50"));

      webDir = findOrCreateWebDir(config);

      String strDomain = config.getProperty("service.domain", "localhost");
      String strHost = config.getProperty("service.host", strDomain);
      
      String strPort = config.getProperty("service.port", "8888");
      String strPortSsl =  config.getProperty("service.port.ssl");
      
      int intPort = Integer
          .parseInt(strPort);
      // Without 'service.port.ssl' HTTPS listens one above the HTTP port, e.g. 8888 and 8889.
      int intPortSsl =  null == strPortSsl ? intPort + 1 : Integer.parseInt(strPortSsl);

      // The context defaults to the class name; cleaning plus a leading slash turns 'a//b/' into
      // '/a/b', and an empty or all-slash value into '/'.
      String webContext = config.getProperty("service.context", this.getClass().getSimpleName());
      webContext = "/" + cleanPath(webContext);

      httpUrl = "http://" + strDomain + (intPort == 80 ? "" : ":" + intPort) + webContext;
      httpUrl = httpUrl.endsWith("/") ? httpUrl : httpUrl + "/";
      config.getProps().setProperty("service.url.http", httpUrl);

      httpsUrl = "https://" + strDomain + (intPortSsl == 443 ? "" : ":" + intPortSsl) + webContext;
      httpsUrl = httpsUrl.endsWith("/") ? httpsUrl : httpsUrl + "/";
      config.getProps().setProperty("service.url.https", httpsUrl);
      
      // Null when no auth class is configured or it fails to load; the same instance is set on
      // both servers.
      Authenticator auth = initAuthenticator();

      // Server ----------------------------------------------------------

      log.progress("Starting Services");

      String ksPath = this.config.getProperty("service.ssl.keystore.path");
      String ksPass = this.config.getProperty("service.ssl.keystore.pass", "osm2po");
      
      // The keystore defaults to a resource bundled beside SecurityHelpers;
      // 'service.ssl.keystore.path' replaces it with a file on disk.
      URL ksUrl = SecurityHelpers.class.getResource("osm2po.int");
      if (ksPath != null) {
         ksUrl = new File(ksPath).toURI().toURL();
      }

      // HTTPS is always started; both servers send every request under the context to handle on
      // this object.
      httpsServer = HttpsServer.create();
      httpsServer.bind(new InetSocketAddress(strHost, intPortSsl), 0);
      httpsServer.createContext(webContext, this).setAuthenticator(auth);
      // The executor is wrapped for tracing, and the pool behind it is registered so stopService
      // can shut it down.
      httpsServer.setExecutor(OtelAgentWrapper.wrapExecutor(newThreadPool(nThreadPoolThreads)));
      httpsServer.setHttpsConfigurator(new HttpsConfigurator(SecurityHelpers.createSSLContextTLS(ksUrl, ksPass)));
      httpsServer.start();

      log.info(httpsUrl + " READY - " + Utils.TS() + " - " + Utils.MB());

      // 'service.ssl.only=true' skips the plain HTTP server and leaves httpServer null.
      boolean sslOnly = Boolean.valueOf(config.getProperty("service.ssl.only", "false"));
      if (!sslOnly) {

        httpServer = HttpServer.create();
        httpServer.bind(new InetSocketAddress(strHost, intPort), 0);
        httpServer.createContext(webContext, this).setAuthenticator(auth);
        httpServer.setExecutor(OtelAgentWrapper.wrapExecutor(newThreadPool(nThreadPoolThreads)));
        httpServer.start();

        log.info(httpUrl + " READY - " + Utils.TS() + " - " + Utils.MB());
      }

      // Handler --------------------------------------------------

      log.progress("Initializing Filters and Handlers");

      boolean addDefaultHandlers = Boolean.valueOf(config.getProperty("service.handler.defaults", "true"));
      // Runs after both servers are started; filters, the handler proxy and the handlers are built
      // here.
      initFiltersAndHandlers(addDefaultHandlers);

      // MIME/Mapping --------------------------------------------------
      initMimeAndMappings();

      log.message(getClass().getSimpleName() + " STARTED - " + Utils.TS() + " - " + Utils.MB());

      String indexHtml = config.getProperty("service.index.html", "osm2po.html");
      // A missing index page only logs a warning; '/' then falls through to a resource lookup and,
      // failing that, a 404.
      indexHtmlResponse = createResourceResponse(indexHtml);
      if (null == indexHtmlResponse) {
        log.warn("Could not find 'service.index.html' at " + indexHtml);
      }

      System.gc();
      // Warn counters are logged and reset so later counts cover only the running service.
      log.logWarnCounters();
      log.resetCounters();

      return true;

    } catch (Throwable t) {
      // Any failure, including a non-numeric port or thread property, stops whatever was already
      // started.
      log.fatal(getClass().getSimpleName() + " could not be started! " + t.toString());
      stopService();
    }
    return false;
  }

  /* 
   * (non-Javadoc)
   * @see de.cm.osm2po.ShutdownHookSequence.ShutdownAware#shutDown()
   */
  @Override
  public void shutDown() {
    // Called by the shutdown hook sequence; the meter is closed only here, not in stopService.
    stopService();
    heavyThreadsMeter.close();
  }

  public void stopService() {
    // Releases servers first so no new exchanges arrive, then their pools, the graph, the proxy
    // and the filters, and finally the lookup tables; each part is null- or emptiness-checked, so
    // this also cleans up after a partial start.
    try {
      log.progress("Stopping Services");

      if (httpServer != null) {
        // A delay of 0 closes the listener without waiting for running exchanges to finish.
        httpServer.stop(0);
        httpServer = null;
      }

      if (httpsServer != null) {
        httpsServer.stop(0);
        httpsServer = null;
      }

      for (ExecutorService threadPool : threadPoolList) {
        // shutdown lets queued tasks finish but accepts no new ones.
        threadPool.shutdown();
      }
      threadPoolList.clear();

      if (graph != null) {
        graph.close();
        graph = null;
      }

      if (handlerProxy != null) {
        handlerProxy.shutDown();
      }

      for (ServiceFilter filter : filterList) {
        filter.shutDown();
      }
      filterList.clear();

      mimeTypeMap.clear();

      handlerList.clear();
      cmdMappingMap.clear();

      // Clearing drops any slots of threads that never reached resourcesReleased.
      heavyThreadIdSet.clear();

      log.message("Services stopped at " + Utils.TS());

      log.logWarnCounters();

    } catch (Throwable t) {
      // Errors are only logged, so stopService never throws to its caller.
      log.error(t);
    }
  }

  private ExecutorService newThreadPool(int nThreads) {
    // Each call creates a new fixed-size pool and registers it for later shutdown.
    ExecutorService threadPool = Executors.newFixedThreadPool(nThreads);
    threadPoolList.add(threadPool);
    return threadPool;
  }

  private boolean writeResponse(ServiceResponse response, HttpExchange htx) {

    // Sends one ServiceResponse and always closes the exchange; returns true only when headers and
    // body went out without exception, which handle passes to the filters as 'written'.
    boolean written = false;
    try {
      Headers headers = htx.getResponseHeaders();

      // Without a MIME type the client is told to treat the body as a download.
      if (null == response.mimeType) {
        headers.set("Content-Disposition", "attachment");
      } else {
        headers.set("Content-Type", response.mimeType);
      }

      int responseBodySize = null == response.responseBody ? 0 : response.responseBody.length;

      // HttpExchange reads a length of 0 as chunked transfer; closing the exchange then ends the
      // body with no content.
      htx.sendResponseHeaders(response.httpCode, responseBodySize);

      if (responseBodySize > 0) {
        OutputStream body = htx.getResponseBody();
        body.write(response.responseBody);
        body.flush();
        body.close();
      }

      written = true;

    } catch (IOException e) {
      // IOExceptions are logged only at debug level, other failures as errors; both leave written
      // false.
      log.debug("IOException caught! URI: " + htx.getRequestURI() + "\n" + e.getMessage());
    } catch (Exception e) {
      log.error(e.toString());
    } finally {
      htx.close(); // also on errors, closing the body stream and ending an empty body
    }
    return written;
  }

  /**
   * @param path
   * @return null or ServiceResponse(200, mimeType, bytes)
   * @throws Exception
   */
  public final ServiceResponse createResourceResponse(String path) throws Exception {

    if (null == path) {
      return null;
    }

    // A leading slash is added so 'osm2po.html' and '/osm2po.html' resolve the same way.
    if (!path.startsWith("/")) {
      path = "/" + path;
    }

    byte[] bytes = null;
    if (webDir != null) {
      String filePath = webDir.getAbsolutePath() + path;
      File extFile = new File(filePath);
      // The file must exist and lie under webDir after canonicalization; a path like '/../x' that
      // leaves it is not read from disk, and only the 'webroot' classpath lookup is tried.
      if (extFile.isFile() && isInsideDir(webDir, extFile)) { // prefer file in webDir!
        bytes = Utils.loadFileIntoByteArray(extFile);
      }
    }
    if (null == bytes) {
      String resourcePath = "webroot" + path;
      // Classpath fallback under 'webroot', e.g. 'webroot/osm2po.html'.
      InputStream is = Config.getResourceAsStream(resourcePath);
      if (is != null) { // take from jar!
        bytes = Utils.loadStreamIntoByteArray(is);
        is.close();
      }
    }
    if (bytes != null) {
      String fileExt = null;
      // The extension keeps its dot to match mimeTypeMap keys: '/js/app.min.js' gives '.js'; no
      // dot or an unmapped extension leaves the MIME type null, and the reply becomes an
      // attachment.
      int extDotIdx = path.lastIndexOf('.');
      if (extDotIdx != -1) {
        fileExt = path.substring(extDotIdx);
      }
      String mimeType = mimeTypeMap.get(fileExt);
      return new ServiceResponse(200, mimeType, bytes);
    }

    return null;
  }

  private static boolean isInsideDir(File dir, File file) throws IOException {
    // Compares canonical paths with a trailing separator on the base, so '/srv/web2/a' is not
    // taken as inside '/srv/web'.
    String base = dir.getCanonicalPath();
    String target = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.startsWith(prefix);
  }

  private String resolveLanguage(HttpExchange hx) {

    // Reduces Accept-Language to the primary subtag of its first entry, e.g.
    // 'de-DE,de;q=0.9,en;q=0.8' gives 'de'; the result is null when the header is absent.
    String lang = getHeaderValue(hx.getRequestHeaders(), "Accept-language");

    if (lang != null) {

      // split by comma
      lang = lang.split(",")[0];

      // cut after semicolon
      int qIndex = lang.indexOf(";q=");
      if (qIndex >= 0) {
        lang = lang.substring(0, qIndex);
      }

      lang = lang.split("-")[0];
    }

    return lang;
  }

  /* 
   * (non-Javadoc)
   * @see de.cm.osm2po.service.ServiceResourcesChecker#checkResources()
   */
  @Override
  public synchronized void checkResources() throws Exception {

    // Called by handlers before heavy work; throws ERR_TOO_MANY_HEAVY_REQUESTS once
    // nMaxHeavyThreads threads hold a slot. Slots are keyed by thread ID, so a thread calling
    // twice still holds one, and synchronization keeps the check and the add atomic.
    long threadId = Thread.currentThread().getId();

    // heavy computations -------------------------------

    if (heavyThreadIdSet.size() >= nMaxHeavyThreads) {

      // OUT now! -------------------------
      throw new ServiceException(ErrorEnum.ERR_TOO_MANY_HEAVY_REQUESTS);
    }

    heavyThreadIdSet.add(threadId);
    heavyThreadsMeter.set(heavyThreadIdSet.size());
  }

  /* 
   * (non-Javadoc)
   * @see de.cm.osm2po.service.ServiceResourcesChecker#resourcesReleased()
   */
  @Override
  public synchronized void resourcesReleased() {

    // Removes the calling thread's slot only if it holds one, so handle can call this after every
    // request, heavy or not.
    long threadId = Thread.currentThread().getId();

    if (heavyThreadIdSet.remove(threadId)) {
      heavyThreadsMeter.set(heavyThreadIdSet.size());
    }
  }

  @Override
  public synchronized int countHeavyRequests() {
    // Current number of occupied heavy slots.
    return heavyThreadIdSet.size();
  }

  /*
   * (non-Javadoc)
   * @see com.sun.net.httpserver.HttpHandler#handle(com.sun.net.httpserver.HttpExchange)
   */
  @Override
  public void handle(HttpExchange htx) throws IOException {

    // Resolved before the try so error messages can be localized even when every later step fails.
    final String i18n = resolveLanguage(htx);

    ServiceRequest serviceRequest = null;
    ServiceResponse serviceResponse = null;
    ServiceFilter preFilter = null;

    OtelAgentWrapper.SpanWrapper spanWrapper = OtelAgentWrapper.NOOP_SPAN;

    try {

      // An authenticator may admit the request but attach an error to the principal; throwing it
      // here turns it into a normal error reply.
      Principal2po principal = (Principal2po) htx.getPrincipal();
      if (principal != null && principal.hasError()) {
        throw new ServiceException(principal.error);
      }

      // ---- get context, uri, query and params
      final String ctx = htx.getHttpContext().getPath();
      final URI uri = htx.getRequestURI();

      // An absent query becomes '', which splits into a single empty parameter.
      final String query = Optional.ofNullable(uri.getQuery()).orElse("");
      final String[] strParams = query.split("&");

      // store params to request!
      final Properties request = Utils.readArgsIntoProps(strParams);

      // Slashes are normalized and one leading slash restored, so '/Osm2poService//route/' becomes
      // '/Osm2poService/route'.
      String path = cleanPath(uri.getPath());
      path = "/" + path; // else root would be ctx whithout '/' !?

      // Send redirect to root path with trailing slash
      if (path.startsWith(ctx) && (path.length() == ctx.length())) {
        // A request for the bare context, e.g. '/Osm2poService', gets a 302 to '/Osm2poService/'
        // with its query kept; with the slash already present the path becomes '/'.
        if (!uri.getPath().endsWith("/")) {
          String redirectUrl = uri.getPath() + "/";
          if (!query.isEmpty()) {
            redirectUrl = redirectUrl + '?' + query;
          }
          htx.getResponseHeaders().set("Location", redirectUrl);
          htx.sendResponseHeaders(302, 0);
          htx.close();
          // Returning here still runs the finally block that releases the heavy slot.
          return;
        }
        path = "/";
      } else if (path.startsWith(ctx) && ('/' == path.charAt(ctx.length()))) {
        // Strips the context, so '/Osm2poService/route' becomes '/route'; a path sharing only a
        // prefix, like '/Osm2poServiceX', is left whole.
        path = path.substring(ctx.length());
      }

      // Handlers see the split URL through these request properties.
      request.setProperty("urlContextPath", ctx);
      request.setProperty("urlResourcePath", path);
      request.setProperty("urlQueryString", query);

      // ---- find mapping
      boolean cmdIsQueryParam = true;
      // An explicit 'cmd' parameter wins; path mappings are consulted only without it, and a
      // mapped command no handler answers is not an error but falls through to static content.
      String cmd = request.getProperty("cmd");
      if (null == cmd && !cmdMappingMap.isEmpty()) {
        cmdIsQueryParam = false;
        cmd = findCmdMapping(path, request);
        if (cmd != null) {
          request.setProperty("cmd", cmd);
        }
      }

      serviceRequest = new ServiceRequest(cmd, request, htx);

      if (cmd != null) {
        // A tracing span is opened only for requests with a command; static file requests stay
        // untraced.
        spanWrapper = OtelAgentWrapper.startSpan(cmd, OtelAgentWrapper.SpanKindWrapper.SERVER)
            .setAttribute("request_uri", uri.toString())
            .setAttribute("request_ip", serviceRequest.ip)
            .setAttribute("request_params", serviceRequest.params.toString());
      }

      // The first filter whose preHandle returns true claims the request: preFilter keeps it, and
      // no handler runs and no response is built here.
      for (ServiceFilter filter : filterList) {
        preFilter = filter;
        if (filter.preHandle(serviceRequest)) {
          break;
        }
        preFilter = null;
      }

      // ----- no prefilter handled the request
      if (null == preFilter) {

        // ---- first handle 'init'
        if ("init".equals(cmd)) {
          // 'init' is answered here from config and graph, ahead of any handler.
          serviceResponse = createInitResponse(config, graph);
        }

        // ---- or do something with the service handlers
        if (null == serviceResponse && cmd != null) {
          // Proxy handlers get the first chance regardless of HTTP method; legacy handlers see
          // only GET, and any other method is rejected.
          serviceResponse = handlerProxy.invokeHandler(serviceRequest);
          if (null == serviceResponse) {
            String requestMethod = htx.getRequestMethod();
            if ("GET".equals(requestMethod)) {
              for (ServiceHandler handler : handlerList) {
                serviceResponse = handler.handle(cmd, config, graph, request, this);
                if (null != serviceResponse) {
                  break; // --------------->
                }
              }
            } else {
              throw new ServiceException(ErrorEnum.ERR_HTTP_METHOD_NOT_ALLLOWED, requestMethod);
            }
          }
          if (null == serviceResponse && cmdIsQueryParam) {
            throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, "cmd", cmd);
          }
        }

        // ---- handle index page
        if (null == serviceResponse && "/".equals(path)) {
          serviceResponse = indexHtmlResponse; // index.html or null
        }

        // ---- serve a resource
        if (null == serviceResponse) {
          serviceResponse = createResourceResponse(path); // or null
        }

        // ---- create 404
        if (null == serviceResponse) {
          // Also reached for mapped commands that no handler answered.
          serviceResponse = new ServiceResponse(404, "application/json; charset=utf-8", "{\"http\":404}".getBytes());
        }
      }
    } catch (Throwable t) {
      // Every failure, including handler exceptions and rejected heavy slots, is wrapped in a
      // ServiceException; only those classified as unexpected are logged, the others only shape
      // the reply.
      spanWrapper.setOk(false)
          .recordException(t);
      ServiceException e = new ServiceException(t);
      if (ErrorEnum.ERR_UNEXPECTED_EXCEPTION == e.getError()) {
        log.error(t);
      }
      LangEnum lang = LangEnum.findByCode(i18n);
      // The body follows errorsAsText, either '#Error: <number>' plus the message or
      // {"err":<number>,"http":<code>,"msg":"..."}, and the HTTP status comes from the exception
      // in both forms.
      if (errorsAsText) {
        String err = "#Error: " + e.getNumber() + "\n" + e.getLocalizedMessage(lang);
        serviceResponse = new ServiceResponse(e.getHttpCode(), "text/plain; charset=utf-8", err.getBytes(Utils.UTF8));
      } else {
        String err = "{\"err\":" + e.getNumber() + ",\"http\":" + e.getHttpCode() + ",\"msg\":"
            + JsonBuilder.build(e.getLocalizedMessage(lang)) + "}";
        serviceResponse = new ServiceResponse(e.getHttpCode(), "application/json; charset=utf-8", err.getBytes());
      }
    } finally {
      // always release the heavy-thread slot
      resourcesReleased();
    }

    // ---- out now.
    OtelAgentWrapper.SpanWrapper subSpanWrapper = null == serviceRequest || null == serviceRequest.cmd
      ? OtelAgentWrapper.NOOP_SPAN : 
      OtelAgentWrapper.startSpan("Response", OtelAgentWrapper.SpanKindWrapper.SERVER);
    
    // serviceResponse is null only when a filter claimed the request, and then nothing is written
    // here.
    boolean written = serviceResponse != null && writeResponse(serviceResponse, htx);
    
    subSpanWrapper.setOk(written);
    if (serviceResponse != null) { // null when a filter claimed the request
      subSpanWrapper.setAttribute("response_code", serviceResponse.httpCode)
          .setAttribute("response_type", serviceResponse.mimeType)
          .addEvent("response_size",
              Optional.ofNullable(serviceResponse.responseBody).map(b->b.length).orElse(0));
    }

    // ---- all filters are notified.

    for (ServiceFilter filter : filterList) {
      // postHandle runs in list order and stops after the claiming filter, so filters behind it
      // are not notified; without one, every filter is. serviceRequest is null when the failure
      // came before it was built.
      filter.postHandle(serviceRequest, serviceResponse, written);
      if (filter == preFilter) {
        subSpanWrapper.setOk(false)
            .addEvent("unhandled_filter", filter.getClass().getSimpleName());
        break;
      }
    }
    // The response span is ended before the request span it follows.
    subSpanWrapper.end();
    spanWrapper.end();
  }

  /**
   * Tries to create an authenticator if 'service.auth.class' is set.
   * 
   * @return null if 'service.auth.class' is not set, else an instance of Auth.
   */
  private Authenticator initAuthenticator() {
    // Instantiates the class named by 'service.auth.class' through its no-argument constructor and
    // calls init with the config; any failure is logged and null is returned instead of aborting
    // start.
    Auth auth = null;

    String authClassName = config.getProperty("service.auth.class");
    if (authClassName != null) {
      try {
        log.info("Initializing Authenticator '" + authClassName + "'");
        @SuppressWarnings("unchecked")
        Class<Auth> authClass = (Class<Auth>) Config.loadClass(authClassName);
        auth = authClass.getDeclaredConstructor().newInstance();
        auth.init(config);
      } catch (Exception e) {
        auth = null;
        log.error(e);
      }
    }
    return auth;
  }

  /**
   * Initializes the MimeTypeMap and the cmd mappings.
   * 
   * @throws Exception
   */
  private void initMimeAndMappings() throws Exception {

    // The prefix has no trailing dot, so 'service.mime.css' is stored under '.css', matching the
    // dotted extensions createResourceResponse looks up.
    String mimeKeyPrefix = "service.mime";
    int mimeKeyPrefixLen = mimeKeyPrefix.length();

    for (String key : config) {
      if (key.startsWith(mimeKeyPrefix)) {
        String val = config.getProperty(key);
        key = key.substring(mimeKeyPrefixLen);
        mimeTypeMap.put(key, val);
      }
    }

    // Each value is a comma list of paths for the command named by the key: 'service.mapping.route
    // = /route, /r' maps both '/route' and '/r' to 'route'; blank entries are skipped.
    String cmdKeyPrefix = "service.mapping.";
    int cmdKeyPrefixLen = cmdKeyPrefix.length();

    for (String key : config) {
      if (key.startsWith(cmdKeyPrefix)) {
        String[] mappings = config.getProperty(key).split(",");
        key = key.substring(cmdKeyPrefixLen);
        for (String mapping : mappings) {
          mapping = mapping.trim();
          if (!"".equals(mapping)) {
            cmdMappingMap.put(mapping, key);
          }
        }
      }
    }

  }

  private String findCmdMapping(String path, Properties request) {
    // Finds the longest mapped prefix of the path by dropping one trailing segment at a time and
    // keeping each dropped segment; with '/route' mapped, '/route/12/34' yields its command plus
    // urlPathParam1='12' and urlPathParam2='34'. It stops at the first segment with null, and the
    // parameters are stored even then.
    String cmd = null, params[] = new String[128];
    int nParams = 0, idx;
    while (null == (cmd = cmdMappingMap.get(path))) {
      idx = path.lastIndexOf('/');
      if (idx <= 0) {
        break;
      }
      params[nParams++] = path.substring(idx + 1);
      path = path.substring(0, idx);
    }
    for (int i = 0; i < nParams; i++) {
      // Segments were collected right to left, so nParams - i numbers them from the left starting
      // at 1.
      request.setProperty("urlPathParam" + (nParams - i), params[i]);
    }
    return cmd;
  }

  private void initFiltersAndHandlers(boolean addDefaultHandlers) throws Exception {

    // Slots 0 to 127 are scanned without stopping at gaps, so configured indexes need not be
    // contiguous.
    String key, val;
    Class<?> clazz;

    // ---- filter -------------------------------------------
    for (int i = 0; i <= 127; i++) {
      key = "service.filter." + i + ".class";
      val = config.getProperty(key);
      // Empty values and values starting with '#' leave the slot unused; each filter receives its
      // slot index in init, and a failing one is logged and skipped.
      if ((val != null) && (val.length() != 0) && !val.startsWith("#")) {
        try {
          clazz = Config.loadClass(val);
          ServiceFilter filter = (ServiceFilter) clazz.getDeclaredConstructor().newInstance();
          filterList.add(filter);
          filter.init(config, i);
        } catch (Exception e) {
          log.error("Could not load service filter: " + val);
          log.debug(Log.translateError(e, 5));
        }
      }
    }

    // The proxy is created after the filters and before the handler classes it receives.
    handlerProxy = new ServiceHandlerProxy(this, config, graph);

    // ---- handler -----------------------------------------------
    for (int i = 0; i <= 127; i++) {
      key = "service.handler." + i + ".class";
      val = config.getProperty(key);
      if (val != null) {
        try {
          clazz = Config.loadClass(val);
          // Classes implementing ServiceHandler become legacy handlers; any other class is handed
          // to the proxy.
          if (ServiceHandler.class.isAssignableFrom(clazz)) {
            handlerList.add((ServiceHandler) clazz.getDeclaredConstructor().newInstance());
          } else {
            handlerProxy.registerHandlerClass(clazz);
          }
        } catch (Exception e) {
          log.error("Could not load service handler: " + val);
          log.debug(Log.translateError(e, 5));
        }
      }
    }

    // ---- cmd mapping -----------------------------------------------
    Map<String, String> cmdMapping = handlerProxy.getCmdMapping();
    // Proxy-declared paths go in first; initMimeAndMappings later overwrites them with config
    // mappings for the same path.
    cmdMappingMap.putAll(cmdMapping);

    // ---- default handler --------------------------------
    if (addDefaultHandlers) {
      // Defaults are appended last, so configured legacy handlers are asked before them.
      handlerList.add(new PositionHandler());
      handlerList.add(new RouteHandler());
      handlerList.add(new GeoHandler());
      handlerList.add(new TspHandler());
      handlerList.add(new StateHandler());
      handlerList.add(new DebugHandler());
    }

    // The handler listing is built only when debug logging is on.
    if (log.isEnabled(Log.Level.DEBUG)) {
      String s;
      if (!handlerList.isEmpty()) {
        s = "Registered legacy handlers:";
        for (ServiceHandler sh : handlerList) {
          s += "\n" + sh.getClass().getName();
        }
        log.debug(s);
      }

      String ps = handlerProxy.toString();
      if (ps != null) {
        log.debug("Registered proxy handlers:\n" + ps);
      }
    }
  }

  private static Graph openGraph(File graphFile, Config cfg) {

    // Builds a bit set of graph features from boolean properties, always with in-file bit 1:
    // edgeflags 2, inmemory 4, reverse 8, edge raster 0x10, vertex raster 0x20, barriers 0x40,
    // extensions 0x80. 'graph.support.raster' sets both raster bits, so inmemory plus raster gives
    // 1|4|0x30 = 0x35.
    int graphSupports = 1; // in file

    if (Boolean.valueOf(cfg.getProperty("graph.support.inmemory", "false"))) {
      graphSupports |= 4;
    }

    if (Boolean.valueOf(cfg.getProperty("graph.support.edgeflags", "false"))) {
      graphSupports |= 2;
    }

    if (Boolean.valueOf(cfg.getProperty("graph.support.reverse", "false"))) {
      graphSupports |= 8;
    }

    if (Boolean.valueOf(cfg.getProperty("graph.support.raster", "false"))) {
      graphSupports |= 0x30; // edge and vertex raster
    }

    if (Boolean.valueOf(cfg.getProperty("graph.support.raster.e", "false"))) {
      graphSupports |= 0x10;
    }

    if (Boolean.valueOf(cfg.getProperty("graph.support.raster.v", "false"))) {
      graphSupports |= 0x20;
    }

    if (Boolean.valueOf(cfg.getProperty("graph.support.barriers", "false"))) {
      graphSupports |= 0x40;
    }

    if (Boolean.valueOf(cfg.getProperty("graph.support.extensions", "false"))) {
      graphSupports |= 0x80;
    }

    return new Graph(graphFile, cfg.getLog(), graphSupports, false, cfg.getProps());
  }

  private static ServiceResponse createInitResponse(Config config, Graph graph) {

    // Builds the 'init' JSON by string concatenation: version, graph bounds as
    // [minLat,minLon,maxLat,maxLon], routers, POI classes and tile layers.
    String key, val;

    String poiClazzes = "[";
    // Every byte value from -128 to 127 is a possible class; only those with a
    // 'nodeClazz.<i>.name' property appear.
    for (int i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; i++) {
      key = "nodeClazz." + i + ".name";
      val = config.getProperty(key);
      if (val != null) {
        // A length above 1 means an entry already follows the '[', so a comma separator is needed.
        if (poiClazzes.length() > 1) {
          poiClazzes += ",";
        }
        poiClazzes += "{\"clazz\":" + i + ",\"name\":\"" + val + "\"}";
      }
    }
    poiClazzes += "]";

    String tmsLayers = "[";
    for (int i = 1; i < 128; i++) {
      key = "service.tmsLayer." + i;
      val = config.getProperty(key);
      if (val != null) {
        String[] kv = val.split(",");
        // A layer value is 'url[,name[,levels[,base]]]' with defaults 'tmsLayer<i>', 20 and false;
        // 'tiles/{z}/{x}/{y}.png, Streets' gives name 'Streets', levels 20, base false, and fields
        // beyond four are ignored.
        String[] params = new String[] { kv[0].trim(), "tmsLayer" + i, "20", "false" };
        for (int p = 1; p < params.length && p < kv.length; p++) {
          params[p] = kv[p].trim();
        }
        if (tmsLayers.length() > 1) {
          tmsLayers += ",";
        }
        tmsLayers += "{\"url\":\"" + params[0];
        tmsLayers += "\",\"name\":\"" + params[1];
        tmsLayers += "\",\"levels\":" + params[2];
        tmsLayers += ",\"base\":" + params[3] + "}";
      }
    }
    tmsLayers += "]";

    List<Map.Entry<Integer, Class<? extends AbstractRouter<?>>>> routerClassList =
        new ArrayList<>(config.getRouterClasses().entrySet());

    // Routers are listed by ascending numeric ID, whatever the map's iteration order.
    Collections.sort(routerClassList, new Comparator<Map.Entry<Integer, Class<? extends AbstractRouter<?>>>>() {
      @Override
      public int compare(Map.Entry<Integer, Class<? extends AbstractRouter<?>>> o1,
          Map.Entry<Integer, Class<? extends AbstractRouter<?>>> o2) {
        return o1.getKey().compareTo(o2.getKey());
      }
    });

    String routers = "[";
    for (Map.Entry<Integer, Class<? extends AbstractRouter<?>>> entry : routerClassList) {
      if (routers.length() > 1) {
        routers += ",";
      }
      routers += "{\"id\":" + entry.getKey() + ",\"name\":\"" + entry.getValue().getSimpleName() + "\"}";
    }
    routers += "]";

    String json =
        "{\"version\":\"" + Version.getVersion() + "\",\"bounds\":[" + graph.getMinLat() + "," + graph.getMinLon()
            + "," + graph.getMaxLat() + "," + graph.getMaxLon() + "],\"routers\":" + routers + ",\"poiClazzes\":"
            + poiClazzes + ",\"tmsLayers\":" + tmsLayers + "}";

    return new ServiceResponse(200, "application/json; charset=utf-8", json.getBytes());
  }

  private static File findOrCreateWebDir(Config config) {

    // Prefers 'service.webdir', else searches with Utils.findFileOrDir for 'osm2po-web'; a result
    // that is not a directory is dropped. The fallback is 'osm2po-web' beside the graph file, or
    // under the working directory without one, created if absent, so the returned file is never
    // null.
    Log log = config.getLog();
    File webDir = null;

    // property 'service.webdir' may be set -----
    // else default 'osm2po-web' may be near by jar or Graph.
    String webDirPath = config.getProperty("service.webdir");
    if (webDirPath != null) {
      webDir = new File(webDirPath);
    } else {
      webDir = Utils.findFileOrDir("osm2po-web", false);
    }

    if (webDir != null) {
      if (!webDir.isDirectory()) {
        webDir = null;
      }
    }

    if (null == webDir) {
      // not found. choose Graph-dir
      File graphFile = config.findGraphFile(true);
      File parentDir = graphFile == null ? new File(".") : graphFile.getParentFile();
      webDir = new File(parentDir, "osm2po-web");

      if (!webDir.exists()) {
        log.warn("WebDir does not exist! Creating default.");
        webDir.mkdirs();
      }
    }
    log.info("WebDir is " + webDir.getAbsolutePath());

    return webDir;
  }
}
