/*
 * Tests request handling against one server started in this JVM, which is set up with an alias, a
 * servlet, a filter, preload lists and test files. Requests go over HTTP through TestServer. Some
 * tests switch static iws fields (displayDirectory, sessionTimeout, shell) and put them back in
 * finally, so later tests see the usual settings. Echo serves both /echo and the .hi extension,
 * with different greetings. Its reply "greeting|servletPath|pathInfo|a|count|encodeUrl" shows how
 * the server mapped a request and whether it tracked the session. Echo's static fields record init
 * and destroy calls, which are checked after startup and at stop.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RequestHandler on one running server: files, conditional and range requests,
 * directories, error pages, aliases, servlets, filters, SSI, sessions, status, logs, keep-alive.
 */
public class RequestHandlerTest {

  /** A servlet and filter that answers with what it was given and counts in its session. */
  public static class Echo extends HttpServlet {
    /**
     * Static, so it counts init calls of both Echo instances, the servlet and the filter.
     */
    static int inits;
    /**
     * Set by whichever instance is destroyed. It is read after iws.destroy().
     */
    static boolean destroyed;

    public void init(ServletConfig config) throws ServletException {
      // super.init keeps the config so that getInitParameter("greeting") works in service.
      super.init(config);
      inits++;
    }

    public void destroy() {
      destroyed = true;
    }

    public void service(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
      // Gives tests a way to make the servlet throw and check the 500 path.
      if (req.getParameter("fail") != null) {
        throw new ServletException("failed on purpose");
      }
      // Creates a session when none matches. n counts the requests in the session: 1 for a new
      // one, then +1 on each later request.
      HttpSession session = req.getSession(true);
      Integer n = (Integer)session.getValue("n");
      n = new Integer((n == null) ? 1 : n.intValue() + 1);
      session.putValue("n", n);
      res.setContentType("text/plain");
      // encodeUrl("/e") shows whether the server adds the session id to URLs.
      res.getWriter().print(getInitParameter("greeting") + "|" + req.getServletPath() + "|" +
        req.getPathInfo() + "|" + req.getParameter("a") + "|" + n + "|" +
        res.encodeUrl("/e"));
    }
  }

  /**
   * A directory outside wwwroot, served through the /files alias.
   */
  static File other;

  @BeforeClass
  public static void start() throws Exception {
    TestServer.copy();
    other = new File(TestServer.base, "other");
    TestServer.file("other/x.txt", "aliased");
    TestServer.set("config/aliases.ini", "/files", other.getPath());
    // The text after '?' supplies the init parameters, so the same class answers "hi" here and
    // "filter" as a filter.
    TestServer.set("config/servlets.ini", "/echo", "stec.iws.RequestHandlerTest$Echo?greeting=hi");
    TestServer.set("config/filters.ini", ".hi",
      "stec.iws.RequestHandlerTest$Echo?greeting=filter");
    // Preloading both means both instances exist before any request. The servlets test expects
    // exactly 2 inits.
    TestServer.set("config/iws.ini", "preload_servlets", "/echo");
    TestServer.set("config/iws.ini", "preload_filters", ".hi");
    TestServer.file("wwwroot/a.txt", "0123456789");
    TestServer.file("wwwroot/sub/index.html", "<p>sub</p>");
    TestServer.file("wwwroot/list/b.txt", "b");
    TestServer.start();
  }

  @AfterClass
  public static void stop() {
    // Shuts the in-process server down, which must call destroy on the loaded servlets.
    iws.destroy();
    assertTrue("servlets are destroyed at stop", Echo.destroyed);
  }

  @Test
  public void servesFilesByGetHeadAndPost() throws Exception {
    String r = TestServer.get("/a.txt");
    assertEquals(200, TestServer.status(r));
    assertEquals("text/plain", TestServer.header(r, "Content-Type"));
    assertEquals("10", TestServer.header(r, "Content-Length"));
    assertNotNull(TestServer.header(r, "Last-Modified"));
    assertNotNull(TestServer.header(r, "ETag"));
    assertEquals("0123456789", TestServer.body(r));

    // HEAD answers 200 but sends no body.
    r = TestServer.http("HEAD", "/a.txt", "");
    assertEquals(200, TestServer.status(r));
    assertEquals("", TestServer.body(r));

    // A POST to a static file is answered with the file, and its body is ignored.
    r = TestServer.http("POST", "/a.txt", "Content-Length: 3\n\nxyz");
    assertEquals("0123456789", TestServer.body(r));

    assertEquals(405, TestServer.status(TestServer.http("DELETE", "/a.txt", "")));
  }

  @Test
  public void errorPagesComeFromMessagesIni() throws Exception {
    String r = TestServer.get("/missing.txt");
    assertTrue(r.startsWith("HTTP/1.1 404 Not Found\r\n"));
    assertEquals("text/html", TestServer.header(r, "Content-Type"));
    assertTrue(TestServer.body(r).indexOf("<h1>404 Not Found</h1>") != -1);
    assertTrue(TestServer.body(r).indexOf("was not found on this server") != -1);

    // a malformed request line or path
    assertEquals(400, TestServer.status(TestServer.http("NONSENSE\n\n")));
    // "%zz" is not hex and "%4" is a cut-off escape, so both are refused with 400.
    assertEquals(400, TestServer.status(TestServer.get("/%zz")));
    assertEquals(400, TestServer.status(TestServer.get("/%4")));
  }

  @Test
  public void conditionalAndRangeRequests() throws Exception {
    String r = TestServer.get("/a.txt");
    String lastModified = TestServer.header(r, "Last-Modified");
    String etag = TestServer.header(r, "ETag");

    r = TestServer.http("GET", "/a.txt", "If-Modified-Since: " + lastModified + "\n");
    // A 304 carries neither a Content-Length nor a body.
    assertEquals(304, TestServer.status(r));
    assertNull(TestServer.header(r, "Content-Length"));
    assertEquals("", TestServer.body(r));

    // Ranges are inclusive: bytes 2-4 of "0123456789" are three bytes, "234", out of 10.
    r = TestServer.http("GET", "/a.txt", "Range: bytes=2-4\n");
    assertEquals(206, TestServer.status(r));
    assertEquals("bytes 2-4/10", TestServer.header(r, "Content-Range"));
    assertEquals("234", TestServer.body(r));

    // The suffix range -3 gives the last three bytes. The matching ETag in If-Range lets the range
    // apply.
    r = TestServer.http("GET", "/a.txt", "Range: bytes=-3\nIf-Range: " + etag + "\n");
    assertEquals("789", TestServer.body(r));
    // If-Range with a different ETag ignores the range and sends the whole file with 200.
    r = TestServer.http("GET", "/a.txt", "Range: bytes=-3\nIf-Range: \"other\"\n");
    assertEquals(200, TestServer.status(r));

    // the ETag of content since changed gets the whole new file; an earlier date fails with 412
    TestServer.file("wwwroot/changes.txt", "old");
    String old = TestServer.header(TestServer.get("/changes.txt"), "ETag");
    TestServer.file("wwwroot/changes.txt", "newer");
    // The old ETag no longer matches "newer", so the full new content is sent instead of its last
    // 2 bytes.
    r = TestServer.http("GET", "/changes.txt", "Range: bytes=-2\nIf-Range: " + old + "\n");
    assertEquals(200, TestServer.status(r));
    assertEquals("newer", TestServer.body(r));
    // The file was written during this run, after this date, so the precondition fails with 412.
    r = TestServer.http("GET", "/a.txt", "If-Unmodified-Since: Sat, 01 Jan 2000 00:00:00 GMT\n");
    assertEquals(412, TestServer.status(r));
  }

  @Test
  public void directoriesRedirectListOrRefuse() throws Exception {
    // A directory holding index.html is redirected to that file.
    String r = TestServer.get("/sub");
    assertEquals(302, TestServer.status(r));
    assertEquals("/sub/index.html", TestServer.header(r, "Location"));

    r = TestServer.get("/list");
    assertEquals(200, TestServer.status(r));
    assertTrue(TestServer.body(r).indexOf("b.txt</A>") != -1);

    // With listings off, a directory without an index is forbidden.
    iws.displayDirectory = false;
    try {
      assertEquals(403, TestServer.status(TestServer.get("/list")));
    }
    finally {
      iws.displayDirectory = true;
    }
  }

  @Test
  public void aliasesMapToAnotherDirectory() throws Exception {
    assertEquals("aliased", TestServer.body(TestServer.get("/files/x.txt")));
  }

  @Test
  public void servletsAndFiltersGetTheirPathsAndParameters() throws Exception {
    assertEquals("both preloaded at start", 2, Echo.inits);

    // alias, path info, query and form parameters
    String r = TestServer.get("/echo/more/path?a=1");
    assertEquals("text/plain", TestServer.header(r, "Content-Type"));
    assertTrue(TestServer.body(r).startsWith("hi|/echo|/more/path|1|"));
    // With a form body, a=2 comes from the body. No extra path gives pathInfo null.
    r = TestServer.http("POST", "/echo", "Content-Type: application/x-www-form-urlencoded\n" +
      "Content-Length: 3\n\na=2");
    assertTrue(TestServer.body(r).startsWith("hi|/echo|null|2|"));

    // a filter by extension, its path info; a servlet alias wins over a filter
    assertTrue(TestServer.body(TestServer.get("/dir/page.hi/rest")).startsWith(
      "filter|/dir/page.hi|/rest|"));
    assertTrue(TestServer.body(TestServer.get("/echo/page.hi")).startsWith("hi|/echo|"));
    // /echo matches only as a whole path segment, so /echoes is not sent to the servlet.
    assertTrue("not a prefix of another name",
      TestServer.status(TestServer.get("/echoes")) == 404);
  }

  @Test
  public void servletExceptionsAnswer500AndGoToTheErrorsLog() throws Exception {
    assertEquals(500, TestServer.status(TestServer.get("/echo?fail=1")));
    assertTrue(TestServer.waitFor("logs/errors.log", "failed on purpose"));
    assertTrue(TestServer.waitFor("logs/events.log", "server was started"));
    // The access log holds the request line as sent and the 500 status.
    assertTrue(TestServer.waitFor("logs/access.log", "\"GET /echo?fail=1 HTTP/1.0\" 500 "));
  }

  @Test
  public void sessionsAreKeptByCookieOrUrl() throws Exception {
    String r = TestServer.get("/echo");
    String cookie = TestServer.header(r, "Set-Cookie");
    assertTrue(cookie.startsWith("iwsSessionID="));
    // 13 is the length of "iwsSessionID=", so this leaves only the id.
    String id = cookie.substring(13);
    assertTrue("a new session's id goes in its URLs", TestServer.body(r).endsWith(
      "|1|/e?iwsSessionID=" + id));

    // With the id coming from a cookie, the count reaches 2. No new cookie is set, and URLs are
    // left unencoded.
    r = TestServer.http("GET", "/echo", "Cookie: iwsSessionID=" + id + "\n");
    assertTrue("from a cookie, not in URLs", TestServer.body(r).endsWith("|2|/e"));
    assertNull(TestServer.header(r, "Set-Cookie"));
    // With the id only in the query, the session is found (count 3) and URLs carry the id again.
    r = TestServer.get("/echo?iwsSessionID=" + id);
    assertTrue(TestServer.body(r).endsWith("|3|/e?iwsSessionID=" + id));
    // A cookie with an empty value before the session cookie must not stop the id being read.
    r = TestServer.http("GET", "/echo", "Cookie: empty=; iwsSessionID=" + id + "\n");
    assertTrue("after a cookie with an empty value", TestServer.body(r).endsWith("|4|/e"));

    // an unknown id, and an expired session, get a new session
    r = TestServer.http("GET", "/echo", "Cookie: iwsSessionID=nosuchid\n");
    // An unknown id is not an error, and a new session starts at 1.
    assertTrue(TestServer.body(r).indexOf("|1|") != -1);
    int timeout = iws.sessionTimeout;
    // Setting sessionTimeout to 1 makes the existing session expire during the short sleep, so the
    // old id starts a new session too.
    iws.sessionTimeout = 1;
    try {
      Thread.sleep(20);
      r = TestServer.http("GET", "/echo", "Cookie: iwsSessionID=" + id + "\n");
      assertTrue(TestServer.body(r).indexOf("|1|") != -1);
    }
    finally {
      iws.sessionTimeout = timeout;
    }
  }

  @Test
  public void serverSideIncludes() throws Exception {
    TestServer.file("wwwroot/ssi/part.txt", "PART");
    TestServer.file("wwwroot/ssi/t.shtml", "<!--#echo var=\"DOCUMENT_URI\" -->," +
      "<!--#include virtual=\"part.txt\" -->,<!--#config sizefmt=\"bytes\" -->" +
      "<!--#fsize file=\"part.txt\" -->,<!--#config timefmt=\"%Y\" -->" +
      "<!--#flastmod file=\"part.txt\" -->,<!--#exec cmd=\"/bin/echo run\" -->");
    // flastmod with %Y shows the year part.txt was written, which is the current year.
    String year = String.valueOf(1900 + new java.util.Date().getYear());
    String r = TestServer.get("/ssi/t.shtml");
    assertEquals("text/html", TestServer.header(r, "Content-Type"));
    // With shell off, exec cmd is not run and a message is shown in its place.
    assertEquals("/ssi/t.shtml,PART,4," + year + ",Unable to execute [/bin/echo run].",
      TestServer.body(r));
    iws.shell = true;
    try {
      assertTrue(TestServer.body(TestServer.get("/ssi/t.shtml")).endsWith("," + year + ",run\n"));
    }
    finally {
      iws.shell = false;
    }
  }

  @Test
  public void statusAnswersRawMilliseconds() throws Exception {
    String r = TestServer.get("/status");
    // The whole raw response is digits and a newline, with no status line or headers.
    assertTrue(r, r.matches("\\d+\n"));
  }

  @Test
  public void keepAliveServesRequestsOnOneConnection() throws Exception {
    Socket s = new Socket("127.0.0.1", TestServer.port);
    try {
      // Bounds readAll, which reads until the server closes or this timeout ends it.
      s.setSoTimeout(20000);
      OutputStream out = s.getOutputStream();
      StringBuffer req = new StringBuffer();
      // Six pipelined requests, one more than the server answers on one connection.
      for (int i = 0; i < 6; i++) {
        req.append("GET /a.txt HTTP/1.1\r\nHost: localhost\r\n\r\n");
      }
      out.write(req.toString().getBytes());
      String all = new String(TestServer.readAll(s.getInputStream()));
      // keep_alive_requests is 5: the fifth response closes the connection
      assertEquals(5, all.split("HTTP/1.1 200 OK").length - 1);
      assertEquals(4, all.split("Connection: Keep-Alive").length - 1);
      // The Keep-Alive header counts down. One of the responses advertises max=1.
      assertTrue(all.indexOf("Keep-Alive: timeout=15, max=1") != -1);
      // Only the last response, the fifth, says Connection: close.
      assertTrue(all.substring(all.lastIndexOf("HTTP/1.1")).indexOf("Connection: close") != -1);
    }
    finally {
      s.close();
    }

    // HTTP/1.0 keeps it only when asked; an unread body is skipped
    String r = TestServer.http("POST /a.txt HTTP/1.0\nConnection: keep-alive\nContent-Length: 4\n" +
      "\nbodyGET /a.txt HTTP/1.0\n\n");
    assertEquals(2, r.split("HTTP/1.1 200 OK").length - 1);
    // An HTTP/1.0 request without a keep-alive header gets Connection: close.
    assertEquals("close", TestServer.header(TestServer.get("/a.txt"), "Connection"));
  }
}
