/*
 * Serves the HTTP connections handed over by setSocket. run waits for a socket, serve loops over
 * the requests on it, and handle parses each request line and its headers, resets the per-request
 * state, fills the CGI variables and calls dispatch, which runs a security service, a servlet, a
 * filter or the shared file servlet. The handler passes itself as both request and response, so
 * every per-request field is shared with the two inner stream classes. Response headers collect in
 * response_headers until the first body byte or finish, when sendHeaders writes them and decides
 * whether the connection stays open. After each kept request, serve discards any unread body so
 * that the next request line starts at the right byte.
 */
package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import stec.lang.DString;

/**
 * Serves the connections that iws accepts, one at a time: reads each HTTP request, runs the
 * security service, servlet, filter or file servlet for its path, and sends the response. The
 * same object is the servlet's request and response. Idle handlers wait in iws.threads.
 */
class RequestHandler implements Runnable, HttpServletRequest, HttpServletResponse {

  private final static String COPYRIGHT =
    "Copyright (c) 1998-1999 Jane Example. All rights reserved.";

  /**
   * Name of both the session cookie and the query parameter that getRequestedSessionId looks for.
   */
  private final static String SESSION_ID = "iwsSessionID";

  // the file servlet shared by all handlers

  private static ServletContextImpl fileServlet;

  // handler state, read by StatusServlet, Security, FileServlet and Utils

  protected long startTime;
  /**
   * Once true, sendError and reset throw, and later header changes never reach the client.
   */
  protected boolean headersSent;
  /**
   * server_variables maps CGI names to strings. request_headers keeps the spelling of each name's
   * first line. response_headers holds a String, or a Vector of Strings once addHeader repeats a
   * name.
   */
  protected Hashtable server_variables;
  protected Hashtable request_headers;
  protected Hashtable response_headers;

  // connection

  private Socket socket;
  private InputStream in;
  private OutputStream out;
  /**
   * Requests read on the current connection; sendHeaders compares it with iws.keepAliveRequests.
   */
  private int requests;
  /**
   * keepAlive records whether the client asked to keep the connection. keepConnection is whether
   * the server keeps it; handle clears it and only sendHeaders sets it again.
   */
  private boolean keepAlive;
  private boolean keepConnection;
  /**
   * Stops finish from running twice, for example when wrapup ran and handle then calls finish too.
   */
  private boolean finished;

  // request

  private String requestLine;
  private String method;
  private String requestURI;
  private String queryString;
  private String protocol;
  private String path;
  private String servletPath;
  private String pathInfo;
  private Hashtable parameters;
  private Hashtable attributes;
  private BodyInputStream body;
  private BufferedReader reader;
  private Session session;
  private String requestedSessionId;
  private boolean sessionIdFromCookie;

  // response

  private int status;
  private ResponseOutputStream output;
  private PrintWriter writer;

  /**
   * Set once when the handler is created, not for each request.
   */
  public RequestHandler() {
    startTime = System.currentTimeMillis();
  }

  /**
   * Hands a connection to this handler and wakes its thread.
   */
  protected synchronized void setSocket(Socket socket) {
    // Synchronized so that notify holds the same monitor that run waits on.
    this.socket = socket;
    notify();
  }

  /**
   * Waits for a connection, serves it, closes it and goes back to the idle handlers, until the
   * server shuts down.
   */
  public void run() {
    while (!iws.shutdown) {
      synchronized (this) {
        // The loop waits again after an interrupt or a wakeup with no socket, so serve only starts
        // with a connection in hand.
        while (socket == null) {
          try {
            wait();
          }
          catch (InterruptedException e) {
          }
        }
      }
      try {
        serve();
      }
      catch (InterruptedIOException e) {
        // the client sent nothing in time
      }
      catch (IOException e) {
        // the client closed the connection
      }
      catch (Exception e) {
        // Timeouts and client I/O errors end the connection silently; anything else is logged at
        // level 2.
        iws.logger.log(2, e, "");
      }
      finally {
        // The socket is closed and cleared before the handler rejoins the idle list, so the next
        // pass of the loop waits for a new one.
        close();
      }
      // Locks the shared vector so the handler's return does not collide with another thread
      // taking handlers from it.
      synchronized (iws.threads) {
        iws.threads.addElement(this);
      }
    }
  }

  /**
   * Shares the monitor with setSocket. Clearing socket turns ResponseOutputStream writes into
   * no-ops and tells serve that wrapup ended the connection.
   */
  private synchronized void close() {
    try {
      if (socket != null) {
        socket.close();
      }
    }
    catch (IOException e) {
    }
    socket = null;
  }

  /**
   * Serves the requests of one connection: the first waits iws.timeout, the next ones
   * keep_alive_timeout.
   */
  private void serve() throws Exception {
    in = new BufferedInputStream(socket.getInputStream());
    // Output is buffered, so bytes reach the client only when finish flushes or the buffer fills.
    out = new BufferedOutputStream(socket.getOutputStream());
    requests = 0;
    keepConnection = true;
    while (keepConnection && !iws.shutdown) {
      // A timeout here raises InterruptedIOException, which run catches without logging.
      socket.setSoTimeout(requests == 0 ? iws.timeout : iws.keepAliveTimeoutMillis);
      String line;
      // Blank lines before a request line are skipped; null means the client closed the
      // connection.
      do {
        line = readLine();
        if (line == null) {
          return;
        }
      } while (line.length() == 0);
      // Once a request line has arrived, the rest of the request is read under the normal timeout.
      socket.setSoTimeout(iws.timeout);
      requests++;
      handle(line);
      if (socket == null) {
        // wrapup closed the connection
        return;
      }
      if (keepConnection) {
        // Discards the unread body so the next readLine sees the next request. For example, with
        // Content-Length 100 and 40 bytes read by the servlet, skip reads the other 60.
        body.skip(Long.MAX_VALUE);
      }
    }
  }

  /**
   * Reads a line of the request head, without its line end; null at the end of the stream.
   */
  private String readLine() throws IOException {
    // Bytes are decoded as ISO-8859-1, so each byte becomes one char; "GET / HTTP/1.1\r\n" yields
    // "GET / HTTP/1.1". A partial last line is returned, and an empty one at end of stream gives
    // null.
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != '\n') {
      if (c == -1) {
        if (line.size() == 0) {
          return null;
        }
        break;
      }
      line.write(c);
    }
    String s = line.toString("ISO-8859-1");
    if (s.endsWith("\r")) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }

  /**
   * Reads the rest of one request, runs it and ends its response.
   */
  private void handle(String line) throws IOException {
    // Every per-request field is reset because one handler serves many requests in turn.
    requestLine = line;
    method = null;
    requestURI = null;
    queryString = null;
    protocol = "HTTP/1.0";
    path = null;
    servletPath = null;
    pathInfo = null;
    parameters = null;
    attributes = new Hashtable();
    reader = null;
    session = null;
    requestedSessionId = null;
    sessionIdFromCookie = false;
    server_variables = new Hashtable();
    request_headers = new Hashtable();
    response_headers = new Hashtable();
    status = SC_OK;
    headersSent = false;
    finished = false;
    // keepAlive stays false until the request line checks out, so an early error answer closes the
    // connection.
    keepAlive = false;
    keepConnection = false;
    output = new ResponseOutputStream();
    writer = null;
    // An empty body is in place before parsing, so serve's skip works even when the request is
    // rejected.
    body = new BodyInputStream(0);

    // request line: method, target and protocol

    StringTokenizer st = new StringTokenizer(line, " ");
    // Exactly three space-separated tokens are required. "GET /a b HTTP/1.1" has four, so method
    // stays null and the request gets 400.
    if (st.countTokens() == 3) {
      method = st.nextToken();
      requestURI = st.nextToken();
      protocol = st.nextToken();
    }

    // headers

    String header;
    // Headers end at a blank line or end of stream. Lines without a colon after the first
    // character are ignored, and repeats join under the first spelling: "Accept: a" then "accept:
    // b" gives Accept = "a, b".
    while ((header = readLine()) != null && header.length() > 0) {
      int i = header.indexOf(':');
      if (i > 0) {
        String name = header.substring(0, i).trim();
        String value = header.substring(i + 1).trim();
        String key = findKey(request_headers, name);
        if (key != null) {
          value = request_headers.get(key) + ", " + value;
          name = key;
        }
        request_headers.put(name, value);
      }
    }

    try {
      // method is tested first, so a rejected request line never reaches requestURI.charAt.
      if (method == null || !protocol.startsWith("HTTP/") || requestURI.charAt(0) != '/') {
        throw new IllegalArgumentException(line);
      }
      // The query is split off before decoding, so an encoded "%3F" stays part of the path.
      int i = requestURI.indexOf('?');
      if (i != -1) {
        queryString = requestURI.substring(i + 1);
        requestURI = requestURI.substring(0, i);
      }
      path = Utils.normalizeURI(Utils.decodeURL(requestURI));
    }
    catch (RuntimeException e) {
      // a malformed request line or path: answer and end the connection
      sendError(SC_BAD_REQUEST);
      // finish sends the 400 page; with keepAlive still false the connection then closes.
      finish();
      return;
    }
    servletPath = path;
    // A missing or non-numeric Content-Length gives -1, which is clamped to 0, so no body is read.
    body = new BodyInputStream(Math.max(0, getContentLength()));

    // persistent connection asked for

    String connection = getHeader("Connection");
    // HTTP/1.0 keeps the connection only on an explicit keep-alive; any other protocol keeps it
    // unless Connection is close.
    if (iws.keepAlive) {
      if (protocol.equals("HTTP/1.0")) {
        keepAlive = "keep-alive".equalsIgnoreCase(connection);
      }
      else {
        keepAlive = !"close".equalsIgnoreCase(connection);
      }
    }

    try {
      // CGI variables

      server_variables.put("REQUEST_METHOD", method);
      server_variables.put("REQUEST_URI", requestURI);
      // QUERY_STRING is "" when there is no query; CONTENT_TYPE and CONTENT_LENGTH are added only
      // when the request has them.
      server_variables.put("QUERY_STRING", queryString == null ? "" : queryString);
      server_variables.put("SERVER_NAME", getServerName());
      server_variables.put("SERVER_PORT", String.valueOf(iws.port));
      server_variables.put("SERVER_PROTOCOL", protocol);
      server_variables.put("SERVER_SOFTWARE", getFileServlet().getServerInfo());
      server_variables.put("GATEWAY_INTERFACE", "CGI/1.1");
      server_variables.put("REMOTE_ADDR", getRemoteAddr());
      server_variables.put("REMOTE_HOST", getRemoteHost());
      server_variables.put("LOCAL_ADDR", socket.getLocalAddress().getHostAddress());
      if (getContentType() != null) {
        server_variables.put("CONTENT_TYPE", getContentType());
      }
      if (getContentLength() != -1) {
        server_variables.put("CONTENT_LENGTH", String.valueOf(getContentLength()));
      }
      dispatch();
    }
    catch (Exception e) {
      // Errors are logged with the request line. If no headers went out, the headers set so far
      // and the writer's buffered text are dropped, and the 500 page replaces them.
      iws.logger.log(2, e, requestLine + "\n");
      if (!headersSent) {
        response_headers = new Hashtable();
        writer = null;
        sendError(SC_INTERNAL_SERVER_ERROR);
      }
    }
    finish();
  }

  /**
   * Runs the security service for the path, then the first of: a servlet alias, a filter by
   * extension, the file servlet.
   */
  private void dispatch() throws Exception {
    // A null result from the security service ends the request without running any servlet; handle
    // still calls finish.
    if (iws.security) {
      String service = Utils.translateService(path);
      if (service != null) {
        ServletContextImpl context = iws.servletManager.loadService(service);
        if (((Service)context.servlet).run(this, this) == null) {
          return;
        }
      }
    }

    ServletContextImpl context;
    // A servlet alias wins over a filter. Otherwise the file servlet gets the whole path as
    // servletPath, so pathInfo stays null.
    String prefix = Utils.findServlet(path);
    if (prefix != null) {
      context = iws.servletManager.loadServlet(prefix);
    }
    else if ((prefix = Utils.findFilter(path)) != null) {
      context = iws.servletManager.loadFilter(prefix);
    }
    else {
      context = getFileServlet();
      prefix = path;
    }
    servletPath = prefix;
    // pathInfo is what follows the prefix. For prefix "/cgi/x" and path "/cgi/x/a/b" it is "/a/b".
    if (path.length() > prefix.length()) {
      pathInfo = path.substring(prefix.length());
      server_variables.put("PATH_INFO", pathInfo);
    }
    server_variables.put("SCRIPT_NAME", servletPath);
    // When translation fails, getPathTranslated is null and Hashtable.put throws, so handle
    // answers 500.
    server_variables.put("PATH_TRANSLATED", getPathTranslated());
    context.servlet.service(this, this);
  }

  /**
   * Synchronized on the class so concurrent handlers build and init one shared instance, with
   * empty init parameters.
   */
  private static synchronized ServletContextImpl getFileServlet() throws ServletException {
    if (fileServlet == null) {
      fileServlet = new ServletContextImpl(new FileServlet(), new Hashtable());
      fileServlet.servlet.init(fileServlet);
    }
    return fileServlet;
  }

  /**
   * Ends the current response: headers if not sent yet, the last bytes, the access log line.
   */
  private void finish() throws IOException {
    // The writer is flushed first so its text goes through output, which sends the headers. If
    // nothing was written, sendHeaders runs here instead.
    if (finished) {
      return;
    }
    finished = true;
    if (writer != null) {
      writer.flush();
    }
    if (!headersSent) {
      sendHeaders();
    }
    out.flush();

    // Common Log Format

    SimpleDateFormat df = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US);
    // The access log line holds the address, the user or "-", the time, the request line, the
    // status and the body bytes, or "-" when count is 0, as for HEAD.
    String user = (String)server_variables.get("AUTH_USER");
    iws.logger.log(1, getRemoteAddr() + " - " + (user == null ? "-" : user) +
      " [" + df.format(new Date()) + "] \"" + requestLine + "\" " + status + " " +
      (output.count == 0 ? "-" : String.valueOf(output.count)));
  }

  /**
   * Ends the current response now and closes the connection.
   */
  protected void wrapup() {
    // IOExceptions are ignored; close then clears socket, which serve checks after handle returns.
    try {
      finish();
    }
    catch (IOException e) {
    }
    close();
  }

  /**
   * Sends the status line and the response headers; the connection is kept when the client
   * asked for it, the response has a Content-Length and keep_alive_requests is not reached.
   */
  private void sendHeaders() throws IOException {
    headersSent = true;
    // A Content-Type is derived from the path's extension only when none was set.
    if (findKey(response_headers, "Content-Type") == null && path != null) {
      String type = iws.getMimeType(path);
      if (type != null) {
        setContentType(type);
      }
    }
    // Content-Length is looked up under the exact key setContentLength uses. The connection stays
    // open only when the client can find the body's end from that length. For example,
    // keepAliveRequests 5 with requests 2 sends max=3, and at 5 the connection closes.
    keepConnection = keepAlive && response_headers.get("Content-Length") != null &&
      requests < iws.keepAliveRequests;
    if (keepConnection) {
      setHeader("Connection", "Keep-Alive");
      setHeader("Keep-Alive", "timeout=" + iws.keepAliveTimeout + ", max=" +
        (iws.keepAliveRequests - requests));
    }
    else {
      setHeader("Connection", "close");
    }
    // The status line always says HTTP/1.1 whatever the request used; the reason phrase is the
    // messages.ini title, or "" when there is none.
    StringBuffer sb = new StringBuffer("HTTP/1.1 ");
    sb.append(status).append(' ').append(getMessage(status, 0)).append("\r\n");
    Enumeration names = response_headers.keys();
    while (names.hasMoreElements()) {
      String name = (String)names.nextElement();
      Object value = response_headers.get(name);
      Vector values = new Vector();
      // Each value of a Vector from addHeader becomes its own header line.
      if (value instanceof Vector) {
        values = (Vector)value;
      }
      else {
        values.addElement(value);
      }
      for (int i = 0; i < values.size(); i++) {
        sb.append(name).append(": ").append(values.elementAt(i)).append("\r\n");
      }
    }
    sb.append("\r\n");
    out.write(sb.toString().getBytes("ISO-8859-1"));
  }

  /**
   * The title (part 0) or message (part 1) of a status's "Title;Message" entry in messages.ini,
   * or "".
   */
  private static String getMessage(int code, int part) {
    // For the entry "Not Found;Missing page", part 0 is "Not Found" and part 1 is "Missing page".
    // An entry without ';' is all title, with message "".
    String entry = (String)iws.errorMessages.get(String.valueOf(code));
    if (entry == null) {
      return "";
    }
    int i = entry.indexOf(';');
    if (part == 0) {
      return (i == -1) ? entry.trim() : entry.substring(0, i).trim();
    }
    return (i == -1) ? "" : entry.substring(i + 1).trim();
  }

  /**
   * The key of a table that equals name in any case, or null.
   */
  private static String findKey(Hashtable table, String name) {
    // A linear scan with case-insensitive comparison; it returns the key with its stored spelling.
    Enumeration keys = table.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      if (key.equalsIgnoreCase(name)) {
        return key;
      }
    }
    return null;
  }

  private static String formatDate(long date) {
    // A new formatter on each call, so handler threads never share one SimpleDateFormat.
    SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    df.setTimeZone(TimeZone.getTimeZone("GMT"));
    return df.format(new Date(date));
  }

  /**
   * The Host header, else this server's name.
   */
  protected String getHost() {
    // The Host value may carry a port; getServerName strips it.
    String host = getHeader("Host");
    if (host == null) {
      host = socket.getLocalAddress().getHostName();
    }
    return host;
  }

  ///////////////////////////////////////////////////////////////
  // Implementation of HttpServletRequest interface
  ///////////////////////////////////////////////////////////////

  public String getMethod() {
    return method;
  }

  public String getRequestURI() {
    return requestURI;
  }

  public String getQueryString() {
    return queryString;
  }

  public String getServletPath() {
    return servletPath;
  }

  public String getPathInfo() {
    return pathInfo;
  }

  /**
   * Only servletPath is translated; pathInfo is left out.
   */
  public String getPathTranslated() {
    return getRealPath(servletPath);
  }

  public String getRealPath(String path) {
    try {
      return Utils.translatePath(path);
    }
    catch (IOException e) {
      return null;
    }
  }

  public String getContextPath() {
    return "";
  }

  public String getProtocol() {
    return protocol;
  }

  public String getScheme() {
    return "http";
  }

  public String getServerName() {
    String host = getHost();
    // "host:8080" becomes "host".
    int i = host.indexOf(':');
    return (i == -1) ? host : host.substring(0, i);
  }

  public int getServerPort() {
    return iws.port;
  }

  public String getRemoteAddr() {
    return socket.getInetAddress().getHostAddress();
  }

  public String getRemoteHost() {
    // No name lookup is made; the address is returned.
    return getRemoteAddr();
  }

  public String getHeader(String name) {
    String key = findKey(request_headers, name);
    return (key == null) ? null : (String)request_headers.get(key);
  }

  public Enumeration getHeaders(String name) {
    // Holds at most one value, because handle has already joined repeated headers.
    Vector v = new Vector();
    String value = getHeader(name);
    if (value != null) {
      v.addElement(value);
    }
    return v.elements();
  }

  public Enumeration getHeaderNames() {
    return request_headers.keys();
  }

  public int getIntHeader(String name) {
    String value = getHeader(name);
    // A non-numeric value throws NumberFormatException here, while getContentLength returns -1 for
    // the same case.
    return (value == null) ? -1 : Integer.parseInt(value);
  }

  public long getDateHeader(String name) {
    String value = getHeader(name);
    return (value == null) ? -1 : Utils.parseDate(value);
  }

  public Cookie[] getCookies() {
    return Utils.parseCookieHeader(getHeader("Cookie"));
  }

  public String getAuthType() {
    return (String)server_variables.get("AUTH_TYPE");
  }

  public String getRemoteUser() {
    return (String)server_variables.get("AUTH_USER");
  }

  public Principal getUserPrincipal() {
    return null;
  }

  public boolean isUserInRole(String role) {
    return false;
  }

  public String getContentType() {
    return getHeader("Content-Type");
  }

  public int getContentLength() {
    String value = getHeader("Content-Length");
    try {
      return (value == null) ? -1 : Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  public String getCharacterEncoding() {
    return Utils.parseCharacterEncoding(getContentType());
  }

  public ServletInputStream getInputStream() {
    return body;
  }

  public BufferedReader getReader() throws IOException {
    if (reader == null) {
      // Uses the charset from Content-Type and reads the same body stream that getInputStream
      // returns.
      reader = new BufferedReader(new InputStreamReader(body, getCharacterEncoding()));
    }
    return reader;
  }

  /**
   * Parameters of the query string and of a form POST, read when first asked for.
   */
  private Hashtable getParameters() {
    // Parsed once per request. A form POST consumes the body, and its values come after the
    // query's for the same name: "?a=1" with body "a=2" gives a = {"1", "2"}. If parsing throws,
    // whatever was assigned before the failure stays.
    if (parameters == null) {
      parameters = new Hashtable();
      try {
        if (queryString != null && queryString.length() > 0) {
          parameters = HttpUtils.parseQueryString(queryString);
        }
        String type = getContentType();
        if (method.equals("POST") && type != null &&
          type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
          Hashtable post = HttpUtils.parsePostData(Math.max(0, getContentLength()), body);
          Enumeration names = post.keys();
          while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            String[] values = (String[])post.get(name);
            String[] old = (String[])parameters.get(name);
            if (old != null) {
              String[] both = new String[old.length + values.length];
              System.arraycopy(old, 0, both, 0, old.length);
              System.arraycopy(values, 0, both, old.length, values.length);
              values = both;
            }
            parameters.put(name, values);
          }
        }
      }
      catch (IllegalArgumentException e) {
        // a query string or body that is not name=value pairs holds no parameters
      }
    }
    return parameters;
  }

  public String getParameter(String name) {
    String[] values = getParameterValues(name);
    // Only the first value is returned; getParameterValues has them all.
    return (values == null) ? null : values[0];
  }

  public String[] getParameterValues(String name) {
    return (String[])getParameters().get(name);
  }

  public Enumeration getParameterNames() {
    return getParameters().keys();
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public Enumeration getAttributeNames() {
    return attributes.keys();
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  public Locale getLocale() {
    return Locale.getDefault();
  }

  public Enumeration getLocales() {
    Vector v = new Vector();
    v.addElement(Locale.getDefault());
    return v.elements();
  }

  public boolean isSecure() {
    return false;
  }

  public RequestDispatcher getRequestDispatcher(String path) {
    return null;
  }

  // sessions

  public HttpSession getSession() {
    return getSession(true);
  }

  /**
   * The session of the iwsSessionID cookie or query parameter while it is valid, else a new one
   * when create is set.
   */
  public HttpSession getSession(boolean create) {
    // The session found earlier in this request is reused while it stays valid.
    if (session != null && session.isValid()) {
      return session;
    }
    session = null;
    String id = getRequestedSessionId();
    if (id != null) {
      Session s = (Session)iws.sessionContext.getSession(id);
      if (s != null && s.isValid()) {
        // A stored session counts only if still valid; access is called on it before use.
        s.access();
        session = s;
      }
    }
    if (session == null && create) {
      session = iws.sessionContext.createSession(this);
    }
    return session;
  }

  public String getRequestedSessionId() {
    // The cookie wins over the query parameter, and sessionIdFromCookie is set only in that case.
    // When neither has an id, the lookup runs again on each call.
    if (requestedSessionId == null) {
      Cookie cookie = Utils.extractCookie(getCookies(), SESSION_ID);
      if (cookie != null) {
        requestedSessionId = cookie.getValue();
        sessionIdFromCookie = true;
      }
      else if (queryString != null) {
        try {
          String[] values = (String[])HttpUtils.parseQueryString(queryString).get(SESSION_ID);
          if (values != null) {
            requestedSessionId = values[0];
          }
        }
        catch (IllegalArgumentException e) {
        }
      }
    }
    return requestedSessionId;
  }

  public boolean isRequestedSessionIdValid() {
    String id = getRequestedSessionId();
    if (id == null) {
      return false;
    }
    Session s = (Session)iws.sessionContext.getSession(id);
    return (s != null) && s.isValid();
  }

  public boolean isRequestedSessionIdFromCookie() {
    // These tests are only true when an id was found; getSession sets none.
    return (getRequestedSessionId() != null) && sessionIdFromCookie;
  }

  public boolean isRequestedSessionIdFromURL() {
    return (getRequestedSessionId() != null) && !sessionIdFromCookie;
  }

  public boolean isRequestedSessionIdFromUrl() {
    return isRequestedSessionIdFromURL();
  }

  ///////////////////////////////////////////////////////////////
  // Implementation of HttpServletResponse interface
  ///////////////////////////////////////////////////////////////

  public void setStatus(int sc) {
    status = sc;
  }

  public void setStatus(int sc, String sm) {
    setStatus(sc);
  }

  /**
   * Sends html/messages.html filled with the status's messages.ini entry; msg, when given,
   * stands for its message. Headers set before stay.
   */
  public void sendError(int sc, String msg) throws IOException {
    // Once headers have gone out, this throws. Otherwise it replaces the status, keeps the other
    // headers and writes the page through output, which sends the headers, so a second call also
    // throws.
    if (headersSent) {
      throw new IllegalStateException("The response headers were sent.");
    }
    status = sc;
    if (msg == null) {
      msg = getMessage(sc, 1);
    }
    String page = iws.messagesTemplate;
    page = DString.replace(page, "%error_code%", String.valueOf(sc));
    page = DString.replace(page, "%title%", getMessage(sc, 0));
    page = DString.replace(page, "%message%", msg);
    byte[] data = page.getBytes("ISO-8859-1");
    setContentType("text/html");
    // With a Content-Length set, an error answer can keep the connection.
    setContentLength(data.length);
    output.write(data);
  }

  public void sendError(int sc) throws IOException {
    sendError(sc, null);
  }

  public void sendRedirect(String location) throws IOException {
    // The length of 0 lets sendHeaders keep the connection after a redirect.
    setStatus(SC_MOVED_TEMPORARILY);
    setHeader("Location", location);
    setContentLength(0);
  }

  public void setHeader(String name, String value) {
    // Removes the name in any case, then stores it with the spelling given.
    String key = findKey(response_headers, name);
    if (key != null) {
      response_headers.remove(key);
    }
    response_headers.put(name, value);
  }

  public void addHeader(String name, String value) {
    String key = findKey(response_headers, name);
    if (key == null) {
      response_headers.put(name, value);
      return;
    }
    // A single value becomes a Vector so that sendHeaders writes one line for each value.
    Object old = response_headers.get(key);
    Vector values = new Vector();
    if (old instanceof Vector) {
      values = (Vector)old;
    }
    else {
      values.addElement(old);
    }
    values.addElement(value);
    response_headers.put(key, values);
  }

  public void setIntHeader(String name, int value) {
    setHeader(name, String.valueOf(value));
  }

  public void addIntHeader(String name, int value) {
    addHeader(name, String.valueOf(value));
  }

  public void setDateHeader(String name, long date) {
    setHeader(name, formatDate(date));
  }

  public void addDateHeader(String name, long date) {
    addHeader(name, formatDate(date));
  }

  public boolean containsHeader(String name) {
    return findKey(response_headers, name) != null;
  }

  public void addCookie(Cookie cookie) {
    addHeader("Set-Cookie", Utils.encodeCookie(cookie));
  }

  public void setContentType(String type) {
    setHeader("Content-Type", type);
  }

  public void setContentLength(int len) {
    // Put directly under the exact key that sendHeaders checks for keep-alive.
    response_headers.put("Content-Length", String.valueOf(len));
  }

  public ServletOutputStream getOutputStream() {
    return output;
  }

  public PrintWriter getWriter() throws IOException {
    // The charset is fixed when the writer is first made; later Content-Type changes do not change
    // it.
    if (writer == null) {
      String key = findKey(response_headers, "Content-Type");
      String type = (key == null) ? null : (String)response_headers.get(key);
      writer = new PrintWriter(new OutputStreamWriter(output,
        Utils.parseCharacterEncoding(type)));
    }
    return writer;
  }

  /**
   * Adds the session id to a URL when it did not come in a cookie.
   */
  public String encodeUrl(String url) {
    if (session == null || isRequestedSessionIdFromCookie()) {
      return url;
    }
    return Session.encodeUrl(url, session.id);
  }

  public String encodeRedirectUrl(String url) {
    return encodeUrl(url);
  }

  public String encodeURL(String url) {
    return encodeUrl(url);
  }

  public String encodeRedirectURL(String url) {
    return encodeUrl(url);
  }

  public void flushBuffer() throws IOException {
    // Only bytes already written are flushed; headers are not sent.
    output.flush();
  }

  public boolean isCommitted() {
    return headersSent;
  }

  /**
   * Clears headers and status only; the writer and written bytes are kept.
   */
  public void reset() {
    if (headersSent) {
      throw new IllegalStateException("The response headers were sent.");
    }
    response_headers = new Hashtable();
    status = SC_OK;
  }

  public int getBufferSize() {
    // No response buffer exists, so the size is 0 and setBufferSize does nothing.
    return 0;
  }

  public void setBufferSize(int size) {
  }

  public void setLocale(Locale locale) {
  }

  /**
   * The request body: Content-Length bytes of the connection.
   */
  class BodyInputStream extends ServletInputStream {
    /**
     * Body bytes still unread. At 0 reads return -1 without touching the connection, so a servlet
     * never reads into the next request.
     */
    long left;

    BodyInputStream(long length) {
      left = length;
    }

    public int read() throws IOException {
      if (left <= 0) {
        return -1;
      }
      int c = in.read();
      // End of stream zeroes left, so later reads stop at once.
      left = (c == -1) ? 0 : left - 1;
      return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (left <= 0) {
        return -1;
      }
      // The cast is safe because the minimum never exceeds len. With left 10 and len 8192, at most
      // 10 bytes are read.
      int n = in.read(b, off, (int)Math.min(len, left));
      left = (n == -1) ? 0 : left - n;
      return n;
    }

    public long skip(long n) throws IOException {
      long skipped = 0;
      byte[] buf = new byte[8192];
      int read;
      // Stops at n bytes or when read returns -1 or 0.
      while (skipped < n && (read = read(buf, 0, (int)Math.min(buf.length, n - skipped))) > 0) {
        skipped += read;
      }
      return skipped;
    }
  }

  /**
   * The response body: the headers go out before its first byte; a HEAD response drops it.
   */
  class ResponseOutputStream extends ServletOutputStream {
    /**
     * Body bytes sent, for the access log; it stays 0 for HEAD and after the socket closes.
     */
    long count;

    public void write(int b) throws IOException {
      write(new byte[] {(byte)b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      // After wrapup or close the socket is null and writes are dropped.
      if (len == 0 || socket == null) {
        return;
      }
      // The first non-empty write sends the headers, so headers cannot change after it.
      if (!headersSent) {
        sendHeaders();
      }
      // A HEAD response gets headers but no body, and count stays 0.
      if (!"HEAD".equals(method)) {
        out.write(b, off, len);
        count += len;
      }
    }

    public void flush() throws IOException {
      // After the socket is closed, flush does nothing.
      if (socket != null) {
        out.flush();
      }
    }
  }
}
