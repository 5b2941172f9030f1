/*
 * Starts and runs an HTTP server built from static fields and methods. main calls init, which
 * reads config/iws.ini under a base directory, starts a logger daemon, loads the lookup tables
 * from the other .ini files, creates a pool of idle RequestHandler threads and opens the listening
 * socket. main then accepts sockets in a loop and hands each one to an idle handler, or to a new
 * handler when none is waiting. The loop runs until shutdown is set or an exception ends it. The
 * static fields hold the shared server state and are visible across the package through protected
 * access. destroy releases servlets, filters, services and connection pools, then stops the logger
 * before the process exits.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpUtils;

import stec.lang.DString;
import stec.sql.ConnectionPoolManager;

public class iws {

  private final static String copyright =
    "Copyright (c) 1998-1999 Jane Example. All rights reserved.";
  private final static String syntax =
    "Syntax: iws {options}\noptions:   path";
  private final static String version = "1.0.0 01/26/99";
  /**
   * Printed by main at startup and returned unchanged by getServerVersion.
   */
  private final static String logo =
    "Examplesoft (R) iWS Web Server Version " + version +
    "\nCopyright (C) Examplesoft 1998-1999. All rights reserved.\n";
    
  // lookup tables

  protected static Hashtable mimetypes;
  /**
   * Each table below is filled by load, so its keys are lower-cased; the aliases, servlets and
   * resources tables also have backslashes in their keys turned into forward slashes.
   */
  protected static Hashtable errorMessages;
  protected static Hashtable aliases;
  protected static Hashtable servlets;
  protected static Hashtable filters;
  protected static boolean security;
  protected static Hashtable services;
  /**
   * Loaded only when security is enabled in iws.ini, so it stays null otherwise.
   */
  protected static Hashtable resources;

  // servlet manager instance

  protected static ServletManager servletManager;

  // logger instance

  protected static Logger logger;

  // session manager instance

  protected static SessionManager sessionManager;

  // server settings and state

  protected static Vector threads;
  /**
   * Directory that every config and html path is resolved against: the single command-line
   * argument, or "." when there is none or more than one.
   */
  protected static String basedir;
  protected static File root;
  protected static String rootPath;
  /**
   * On Windows this is the drive or UNC host prefix of rootPath, and it is empty on every other
   * platform; loadServerConfig shows how it is derived.
   */
  protected static String rootDrive;
  protected static String adminID;
  protected static String adminPW;
  protected static int port;
  /**
   * Connection inactivity timeout in milliseconds: 5000 by default and never below 1000.
   */
  protected static int timeout;
  protected static int connections;
  protected static int maxConnections;
  protected static boolean keepAlive;
  protected static int keepAliveTimeout;
  /**
   * Derived from keepAliveTimeout in seconds, so the default of 15 gives 15000.
   */
  protected static int keepAliveTimeoutMillis;
  protected static int keepAliveRequests;
  protected static ServerSocket serverSocket;
  protected static String defaultFile;
  protected static boolean shell;
  protected static boolean displayDirectory;
  protected static SessionContext sessionContext;
  /**
   * Entries of the form name=value read from the file named by the env system property; the array
   * is empty when that property or file is absent.
   */
  protected static String[] envs;
  protected static String[] args;
  protected static String preloadServlets;
  protected static String preloadFilters;
  protected static String messagesTemplate;
  protected static boolean logErrors;
  protected static boolean logEvents;
  protected static boolean logAccess;
  /**
   * Milliseconds, although iws.ini gives it in minutes. A value of zero or less means init starts
   * no session manager.
   */
  protected static int sessionTimeout;
  protected static int sessionManagerInterval;
  /**
   * Read by the accept loop in main and set to true by destroy.
   */
  protected static boolean shutdown;
  protected static boolean connectionPools;
  protected static FileCache fileCache;
  protected static int cacheSize;
    
  /**
   * Usage: java iws [basedir]
   */

  public static void main(String[] args) throws Exception {
    // Stays null unless the logger was never created; only then is the root cause printed to the
    // console.
    Exception e = null;
    try {
      iws.args = args;

      // display logo

      System.out.println(logo);

      // initialize lookup tables and variables

      init();

      // main loop

      RequestHandler handler;
      Socket socket;
      // Each pass blocks in accept. The flag is tested only between accepted connections, so
      // setting it takes effect after the next socket arrives.
      while (!shutdown) {
        socket = serverSocket.accept();
        // The idle-handler list is examined and changed inside a lock on the list itself, so the
        // size check and the removal happen as one step.
        synchronized (threads) {
          if (threads.size() == 0) {
            // With no idle handler waiting, a new handler gets its own thread. It is not added to
            // threads here.
            handler = new RequestHandler();
            handler.setSocket(socket);
            new Thread(handler).start();
          }
          else {
            // Takes the oldest idle handler, which init already started on its own thread, and
            // gives it the socket.
            handler = (RequestHandler)threads.elementAt(0);
            threads.removeElementAt(0);
            handler.setSocket(socket);
          }
        }
      }
    }
    catch (Exception ee) {
      if (logger == null) {
        e = ee;

        // print first detected exception to console

        while (e instanceof InvocationTargetException) {
          // Unwraps reflective wrappers until the real exception is reached, so the console shows
          // where startup actually failed.
          e = (Exception)((InvocationTargetException)e).getTargetException();
        }
        e.printStackTrace(System.err);
      }
      else {
        logger.log(2, ee, "");
      }
    }
    finally {
      // Runs on a normal end as well as on failure. The exit status is 0 in both cases.
      destroy();
      System.exit(0);
    }
  }
    
  /**
   * Called from main's finally block. servletManager is created in init before any config is read,
   * so it exists whenever init has started.
   */
  protected static void destroy() {
    shutdown = true;
    servletManager.destroyServlets();
    servletManager.destroyFilters();
    servletManager.destroyServices();
    ConnectionPoolManager.destroyAllConnectionPools();
    if (logger != null) {
      logger.log(3, "server was stopped");
      logger.stop();
    }
  }
    
  /**
   * The order of steps matters. Settings must be loaded before the logger, because the logger
   * needs basedir. security must be read before resources.ini is loaded. The logger must be
   * running before preload, which logs its failures. The handler threads must exist before main
   * starts accepting connections.
   */
  protected static void init() throws Exception {
            
    shutdown = false;
        
    // base directory from the command line, or the current directory
        
    if (args.length == 1) {
      basedir = args[0];
    }
    else {
      basedir = ".";
    }
    servletManager = new ServletManager();
    threads = new Vector();
    root = null;
    rootPath = null;
    rootDrive = null;
    adminID = "";
    adminPW = "";
    preloadServlets = null;
    preloadFilters = null;
    // Defaults are set before loadServerConfig, which overrides them and then raises any value
    // that falls below its minimum.
    port = 8080;
    timeout = 5000;
    sessionTimeout = 1800000;
    sessionManagerInterval = 300000;
    connections = 25;
    // Copies the default, not any configured value. If iws.ini sets connections=40 but no
    // max_connections, this stays 25 until the minimum check raises it to 40.
    maxConnections = connections;
    cacheSize = 4;
    keepAlive = true;
    keepAliveTimeout = 15;
    keepAliveRequests = 5;
    serverSocket = null;
    defaultFile = null;
    shell = false;
    displayDirectory = false;
    security = false;
    connectionPools = false;
    envs = new String[0];
    sessionContext = new SessionContext();
    logErrors = false;
    logEvents = false;
    logAccess = false;

    // load the server configuration
        
    loadServerConfig();
        
    // start logger daemon
        
    logger = new Logger(basedir);
    Thread loggerThread = new Thread(logger);
    loggerThread.setDaemon(true);
    loggerThread.start();
        
    // load config files
        
    mimetypes = load("./config/mimetypes.ini");
    errorMessages = load("./config/messages.ini");
    aliases = load("./config/aliases.ini");
    servlets = load("./config/servlets.ini");
    filters = load("./config/filters.ini");
    if (security) {
      resources = load("./config/resources.ini");
    }

    // load server environment variables
            
    loadEnv();
        
    // set up the messages template

    messagesTemplate = getItem("./html/messages.html");
        
    // create the connection threads
    
    RequestHandler handler;
    // Pre-starts connections handler threads and queues each one as idle for main to hand sockets
    // to.
    for (int i = 0; i < connections; i++) {
      handler = new RequestHandler();
      new Thread(handler).start();
      threads.addElement(handler);
    }
        
    // establish server socket
        
    serverSocket = new ServerSocket(port, maxConnections);
        
    logger.log(3, "server was started");

    // preload servlets and filters

    preload();

    // initialize the connection pool

    if (connectionPools) {
      initConnectionPool();
    }

    // start session manager daemon
    
    if (sessionTimeout > 0) {
      sessionManager = new SessionManager();
      Thread sessionManagerThread = new Thread(sessionManager);
      sessionManagerThread.setDaemon(true);
      sessionManagerThread.start();
    }
  }

  /**
   * Each property key names a pool, and its value is written like a URL query string. For example,
   * driver=a.B&url=jdbc:x&init_size=5 creates a pool with 5 initial and 5 maximum connections. A
   * missing driver or url throws and aborts startup.
   */
  private static void initConnectionPool() throws Exception {
    File file = new File(basedir, "./config/dbpools.ini");
    if (!file.exists()) {
      throw new FileNotFoundException("./config/dbpools.ini was not found");
    }
    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      Properties props = new Properties();
      props.load(in);
      Enumeration keys = props.keys();
      String key;
      String config;
      while (keys.hasMoreElements()) {
        key = (String)keys.nextElement();
        config = (String)props.get(key);
        // parseQueryString maps each parameter to a String array, so only the first value of a
        // repeated parameter is used.
        Hashtable entries = HttpUtils.parseQueryString(config);
        String driver;
        String url;
        String username;
        String password;
        int initSize;
        int maxSize;

        Object o = entries.get("driver");
        if (o == null) {
          throw new Exception("Invalid connection pool entry: " +
            "Driver was not specified: " + key);
        }
        driver = ((String[])o)[0];
        o = entries.get("url");
        if (o == null) {
          throw new Exception("Invalid connection pool entry: " +
            "URL was not specified: " + key);
        }
        url = ((String[])o)[0];
        username = null;
        o = entries.get("username");
        if (o != null) {
          username = ((String[])o)[0];
        }
        password = null;
        o = entries.get("password");
        if (o != null) {
          password = ((String[])o)[0];
        }
        initSize = 10;
        o = entries.get("init_size");
        if (o != null) {
          initSize = Integer.parseInt(((String[])o)[0]);
        }
        // When max_size is absent, the pool maximum equals its initial size.
        maxSize = initSize;
        o = entries.get("max_size");
        if (o != null) {
          maxSize = Integer.parseInt(((String[])o)[0]);
        }

        // create the connection pool

        ConnectionPoolManager.createConnectionPool(key, driver, url,
          username, password, initSize, maxSize);
      }
    }
    finally {
      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * Keys are already lower-cased by load. A yes/no flag becomes true only for "y", in any case;
   * any other value leaves the default. A non-numeric number throws NumberFormatException and
   * stops startup.
   */
  private static void loadServerConfig() throws IOException, Exception {
    Hashtable serverConfig = load("./config/iws.ini");
    Object o = serverConfig.get("root");
    if (o == null) {
      o = "./wwwroot";
    }
    // A relative root is resolved against basedir, and startup fails if the directory is missing.
    root = new File(basedir, (String)o);
    if (!root.exists()) {
      throw new Exception(root + " does not exist");
    }

    // default filename

    o = serverConfig.get("default");
    if (o != null) {
      defaultFile = (String)o;
    }

    // allow shell commands
        
    o = serverConfig.get("shell");
    if (o != null) {
      if (((String)o).equalsIgnoreCase("y")) {
        shell = true;
      }
    }
        
    // allow directory listings
        
    o = serverConfig.get("directory");
    if (o != null) {
      if (((String)o).equalsIgnoreCase("y")) {
        displayDirectory = true;
      }
    }
        
    // allow security
        
    o = serverConfig.get("security");
    if (o != null) {
      if (((String)o).equalsIgnoreCase("y")) {
        security = true;
      }
    }
    
    // allow connection pools
    
    o = serverConfig.get("connection_pools");
    if (o != null) {
      if (((String)o).equalsIgnoreCase("y")) {
        connectionPools = true;
      }
    }

    // log errors
        
    o = serverConfig.get("log_errors");
    if (o != null) {
      if (((String)o).equalsIgnoreCase("y")) {
        logErrors = true;
      }
    }

    // log events
        
    o = serverConfig.get("log_events");
    if (o != null) {
      if (((String)o).equalsIgnoreCase("y")) {
        logEvents = true;
      }
    }

    // log access
        
    o = serverConfig.get("log_access");
    if (o != null) {
      if (((String)o).equalsIgnoreCase("y")) {
        logAccess = true;
      }
    }

    // connection inactivity timeout
        
    o = serverConfig.get("timeout");
    if (o != null) {
      timeout = Integer.parseInt((String)o);
    }

    // session inactivity timeout (in mins)
        
    o = serverConfig.get("session_timeout");
    if (o != null) {
      sessionTimeout = 60000*Integer.parseInt((String)o);
    }

    // session manager interval (in mins)
        
    o = serverConfig.get("session_manager_interval");
    if (o != null) {
      sessionManagerInterval = 60000*Integer.parseInt((String)o);
    }

    // connection port
        
    o = serverConfig.get("port");
    if (o != null) {
      port = Integer.parseInt((String)o);
    }

    // connection threads
        
    o = serverConfig.get("connections");
    if (o != null) {
      connections = Integer.parseInt((String)o);
    }

    // max connections
        
    o = serverConfig.get("max_connections");
    if (o != null) {
      maxConnections = Integer.parseInt((String)o);
    }

    // allow persistent connections
        
    o = serverConfig.get("keep_alive");
    if (o != null) {
      if (((String)o).equalsIgnoreCase("y")) {
        keepAlive = true;
      }
      else if (((String)o).equalsIgnoreCase("n")) {
        keepAlive = false;
      }
    }
        
    // persistent connections timeout (in secs)
        
    o = serverConfig.get("keep_alive_timeout");
    if (o != null) {
      keepAliveTimeout = Integer.parseInt((String)o);
    }
        
    // persistent connection max sequential requests
        
    o = serverConfig.get("keep_alive_requests");
    if (o != null) {
      keepAliveRequests = Integer.parseInt((String)o);
    }

    // admin id

    o = serverConfig.get("username");
    if (o != null) {
      adminID = (String)o;
    }

    // admin password

    o = serverConfig.get("password");
    if (o != null) {
      adminPW = (String)o;
    }

    // cache size (in megabytes)

    o = serverConfig.get("cache_size");
    if (o != null) {
      cacheSize = Integer.parseInt((String)o);
    }

    // root path and drive
        
    rootPath = root.getCanonicalPath();
        
    // On Windows the canonical path yields a drive prefix. C:\www gives "C:", and a UNC path
    // \\host\share\www gives "\\host" because the search for the next backslash starts after the
    // leading pair.
    if (File.separatorChar == '\\') {
      if (rootPath.charAt(0) == '\\') {
        int i = rootPath.indexOf('\\', 2);
        // A UNC path with no backslash after the host keeps the whole path as the prefix.
        if (i == -1) {
          rootDrive = rootPath;
        }
        else {
          rootDrive = rootPath.substring(0, i);
        }
      }
      else {
        rootDrive = rootPath.substring(0, 2);
      }
    }
    else {
      rootDrive = "";
    }

    // minimums

    if (timeout < 1000) {
      timeout = 1000;
    }
    // Only an exact zero is raised to one minute. A negative value stays negative, and init then
    // skips the session manager.
    if (sessionTimeout == 0) {
      sessionTimeout = 60000;
    }
    if (sessionManagerInterval < 60000) {
      sessionManagerInterval = 60000;
    }
    if (port == 0) {
      port = 8080;
    }
    if (connections < 5) {
      connections = 5;
    }
    if (maxConnections < connections) {
      maxConnections = connections;
    }
    if (cacheSize < 0) {
      cacheSize = 0;
    }
    if (cacheSize > 0) {
      // The size is given in megabytes, so the default of 4 gives a cache of 4194304 bytes. A size
      // of 0 creates no cache.
      fileCache = new FileCache(1048576*cacheSize);
    }
    if (keepAliveTimeout < 15) {
      keepAliveTimeout = 15;
    }
    keepAliveTimeoutMillis = keepAliveTimeout*1000;
    if (keepAliveRequests < 5) {
      keepAliveRequests = 5;
    }

    // preload servlets

    o = serverConfig.get("preload_servlets");
    if (o != null) {
      // A blank list counts as absent, leaving the field null so that preload skips it.
      String s = DString.trim((String)o);
      if (s.length() > 0) {
        preloadServlets = s;
      }
    }

    // preload filters

    o = serverConfig.get("preload_filters");
    if (o != null) {
      String s = DString.trim((String)o);
      if (s.length() > 0) {
        preloadFilters = s;
      }
    }
  }
    
  /**
   * Keys are matched case-insensitively by lower-casing them. The == tests compare references, so
   * a branch matches only when the caller passes the same interned literal, as each call in this
   * class does. Any other name falls through to the plain lower-casing branch.
   */
  protected static Hashtable load(String fname) throws IOException {
        
    File file = new File(basedir, fname);
        
    if (!file.exists()) {
      throw new FileNotFoundException(fname + " was not found");
    }

    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file));
      Properties props = new Properties();
      props.load(in);
      Hashtable hash = new Hashtable();
      Enumeration keys = props.keys();
      String key;
      String value;
      if (fname == "./config/mimetypes.ini" ||
        fname == "./config/messages.ini" ||
        fname == "./config/filters.ini" ||
        fname == "./config/iws.ini") {
        while (keys.hasMoreElements()) {
          key = (String)keys.nextElement();
          value = (String)props.get(key);
          hash.put(key.toLowerCase(), value);
        }
      }
      else if (fname == "./config/aliases.ini" ||
        fname == "./config/servlets.ini" ||
        fname == "./config/resources.ini") {
        while (keys.hasMoreElements()) {
          key = (String)keys.nextElement();
          value = (String)props.get(key);
          // Path-style keys use forward slashes, so a key such as \docs\a.html is stored as
          // /docs/a.html.
          hash.put(key.replace('\\', '/').toLowerCase(), value);
        }
      }
      else {
        while (keys.hasMoreElements()) {
          key = (String)keys.nextElement();
          value = (String)props.get(key);
          hash.put(key.toLowerCase(), value);
        }
      }
      return hash;
    }
    finally {
      if (in != null) {
        in.close();
      }
    }
  }
    
  /**
   * Looks up the extension including its dot, so /a/Page.HTML maps through ".html". A missing
   * extension or an unknown one falls back to the "*" entry, and the result is null if that entry
   * is also absent.
   */
  protected static String getMimeType(String uri) {
    String mimetype = null;
    int i = uri.lastIndexOf('.');
    if (i != -1) {
      mimetype = (String)mimetypes.get(uri.substring(i).toLowerCase());
    }
    if (mimetype == null) {
      mimetype = (String)mimetypes.get("*");
    }
    return mimetype;
  }
    
  protected static String getServerVersion() {
    return logo;
  }
    
  private static void loadEnv() throws Exception {
        
    // load environment ONLY if property was defined at startup
        
    String fname = System.getProperty("env");
    if (fname == null) {
      return;
    }
    File file = new File(fname);
    if (!file.exists()) {
      return;
    }
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      String s;
      Vector envV = new Vector();
      while ((s = in.readLine()) != null) {
        // Keeps only lines with a name before the first "=", so lines such as "=x" or lines
        // without "=" are dropped.
        if (s.indexOf("=") > 0) {
          envV.addElement(s);
        }
      }
      envs = new String[envV.size()];
      envV.copyInto(envs);
    }
    finally {
      if (in != null) in.close();
    }
  }
    
  protected static String getItem(String fname) throws IOException {
    // Reads the whole file relative to basedir into memory. toString decodes the bytes with the
    // platform default charset.
    byte[] buf = new byte[8192];
    ByteArrayOutputStream strBuf = new ByteArrayOutputStream();
    FilterInputStream in = new BufferedInputStream(new FileInputStream(
      new File(basedir, fname)));
    try {
      int bytesRead;
      while ((bytesRead = in.read(buf)) > 0) {
        strBuf.write(buf, 0, bytesRead);
      }
      return strBuf.toString();
    }
    finally {
      in.close();
    }
  }

  /**
   * Filters are loaded before servlets. A missing or failing item is logged and skipped, so one
   * bad name does not stop the others or startup.
   */
  private static void preload() {

    // preload all filters

    if (preloadFilters != null) {
      String item;
      String filter;
      String filterClass;
      // Walks the comma-separated list by index until DString.extract returns null.
      for (int i = 0; (item = DString.extract(preloadFilters, ",", i++))
        != null; ) {

        // find matching filter

        try {
          filter = DString.trim(item);
          // A name that resolves to no filter class is logged at level 2 and skipped.
          filterClass = Utils.findFilter(filter);
          if (filterClass == null) {
            logger.log(2, "unable to find filter [" +
              item + "]\n");
            continue;
          }

          // preload filter

          servletManager.loadFilter(filterClass);
        }
        catch (Exception e) {
          logger.log(2, e, "unable to load filter [" +
            item + "]");
        }
      }
    }

    // preload all servlets

    if (preloadServlets != null) {
      String item;
      String servlet;
      String servletClass;
      for (int i = 0; (item = DString.extract(preloadServlets, ",", i++))
        != null; ) {

        // find matching servlet

        try {
          servlet = DString.trim(item);
          // A name that resolves to no servlet class is logged at level 2 and skipped.
          servletClass = Utils.findServlet(servlet);
          if (servletClass == null) {
            logger.log(2, "unable to find servlet [" +
              item + "]\n");
            continue;
          }

          // preload servlet

          servletManager.loadServlet(servletClass);
        }
        catch (Exception e) {
          logger.log(2, e, "unable to load servlet [" +
            item + "]");
        }
      }
    }
  }
}
