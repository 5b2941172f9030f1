package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CGI scripts (.cgi filter) and SSI's #exec cgi, through a running server, with /bin/sh scripts.
 */
public class CgiServletTest {

  /**
   * status= and location= exercise the header lines a CGI script can send. Any other query prints
   * the CGI environment, stdin and one stderr line.
   */
  private static final String SCRIPT =
    "#!/bin/sh\n"
    + "case \"$QUERY_STRING\" in\n"
    + "status=*) printf 'Status: 404 Not Found\\r\\nContent-type: text/plain\\r\\n\\r\\ngone\\n'; exit 0;;\n"
    + "location=*) printf 'Location: /index.html\\n\\n'; exit 0;;\n"
    + "esac\n"
    + "echo 'Content-type: text/x-cgi'\n"
    + "echo 'X-Cgi: yes'\n"
    + "echo\n"
    + "echo \"Q=$QUERY_STRING M=$REQUEST_METHOD S=$SCRIPT_NAME P=$PATH_INFO H=$HTTP_X_TEST"
    + " E=$CGITEST A=$1 U=$REMOTE_USER$HTTPS\"\n"
    + "echo \"B=$(cat)\"\n"
    + "echo oops-on-stderr >&2\n";

  @BeforeClass
  public static void startServer() throws Exception {
    TestServer.copy();
    TestServer.set("config/iws.ini", "shell", "y");
    File script = TestServer.file("wwwroot/cgi-bin/t.cgi", SCRIPT);
    // The script is run through its #! line, so it needs the execute bit.
    script.setExecutable(true);
    TestServer.file("wwwroot/cgi-bin/page.shtml", "before <!--#exec cgi=\"t.cgi\" --> after\n");
    File env = TestServer.file("env.txt", "CGITEST=fromenv\n");
    // Must be set before start. Each line of the file becomes a CGI variable, e.g. E=fromenv.
    System.setProperty("env", env.getPath());
    TestServer.start();
  }

  /**
   * GET runs the script: its Content-type, headers and CGI environment, where no request header
   * passes for the server's REMOTE_USER or HTTPS; stderr goes to the log.
   */
  @Test
  public void getRunsScriptWithEnvironment() throws Exception {
    // Remote-User and HTTPS are sent as request headers; the expected U= shows neither becomes
    // REMOTE_USER or HTTPS. X-Test arrives as HTTP_X_TEST.
    String r = TestServer.http("GET", "/cgi-bin/t.cgi/extra?a=1",
      "X-Test: hi\nRemote-User: bob\nHTTPS: on\n");
    assertEquals(200, TestServer.status(r));
    assertEquals("text/x-cgi", TestServer.header(r, "Content-Type"));
    assertEquals("yes", TestServer.header(r, "X-Cgi"));
    String body = TestServer.body(r);
    assertTrue(body, body.startsWith("Q=a=1 M=GET S=/cgi-bin/t.cgi P=/extra H=hi E=fromenv A= U=\n"));
    assertFalse(body, body.indexOf("oops") != -1);
    assertTrue(TestServer.waitFor("logs/errors.log", "oops-on-stderr"));

    // a query string without '=' is the script's argument
    body = TestServer.body(TestServer.get("/cgi-bin/t.cgi?word"));
    assertTrue(body, body.indexOf(" A=word U=\n") != -1);
  }

  /** The POST body reaches stdin (larger than a pipe buffer); Status and Location are honoured. */
  @Test
  public void postBodyAndHeaderLines() throws Exception {
    StringBuffer data = new StringBuffer();
    // 100000 bytes is more than a pipe usually holds. The body must be fed to stdin while the
    // script's output is read, or both sides block.
    for (int i = 0; i < 100000; i++) {
      data.append((char) ('a' + i % 26));
    }
    String r = TestServer.http("POST /cgi-bin/t.cgi?a=1 HTTP/1.0\nContent-Length: " + data.length()
      + "\nContent-Type: text/plain\n\n" + data);
    assertEquals(200, TestServer.status(r));
    assertTrue(TestServer.body(r).indexOf(" M=POST ") != -1);
    assertTrue(TestServer.body(r).indexOf("B=" + data + "\n") != -1);

    r = TestServer.get("/cgi-bin/t.cgi?status=1");
    assertEquals(404, TestServer.status(r));
    assertEquals("gone\n", TestServer.body(r));

    r = TestServer.get("/cgi-bin/t.cgi?location=1");
    // Location with no Status line gives a 302.
    assertEquals(302, TestServer.status(r));
    assertTrue(TestServer.header(r, "Location").endsWith("/index.html"));

    assertEquals(404, TestServer.status(TestServer.get("/cgi-bin/none.cgi")));
  }

  /** #exec cgi in an .shtml page puts the script's body, without its headers, in the page. */
  @Test
  public void ssiExecCgiIncludesBody() throws Exception {
    String body = TestServer.body(TestServer.get("/cgi-bin/page.shtml"));
    // #exec cgi runs the script as a GET with an empty query string.
    assertTrue(body, body.startsWith("before Q= M=GET "));
    assertTrue(body, body.indexOf("\nB=\n after") != -1);
    assertFalse(body, body.indexOf("Content-type") != -1);
  }
}
