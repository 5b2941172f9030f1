package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/** Directory listing, conditional requests and server-side includes through a running server. */
public class FilesAndIncludesTest {

  @BeforeClass
  public static void startServer() throws Exception {
    // The expected weekday, month and week number depend on the default locale and zone fixed
    // here.
    Locale.setDefault(Locale.US);
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    TestServer.copy();
    // Without index.html, / is listed instead of redirected.
    new File(TestServer.base, "wwwroot/index.html").delete();
    TestServer.file("wwwroot/a.txt", "abcdef");
    TestServer.file("wwwroot/sub/b.txt", "b");
    // A name outside ASCII, so the listing's byte count differs from its char count.
    TestServer.file("wwwroot/sub/\u00fcber.txt", "u");
    TestServer.start();
  }

  /** The listing of / links to /a.txt and /sub, not //a.txt. */
  @Test
  public void listingOfRootLinksWithOneSlash() throws Exception {
    String r = TestServer.get("/");
    assertEquals(200, TestServer.status(r));
    assertTrue(r, TestServer.body(r).indexOf("HREF=\"/a.txt\"") != -1);
    assertTrue(r, TestServer.body(r).indexOf("HREF=\"/sub\"") != -1);

    // Content-Length counts the bytes of a name that is not ASCII
    r = TestServer.get("/sub");
    assertEquals(TestServer.body(r).length(), Integer.parseInt(TestServer.header(r, "Content-Length")));
  }

  /** The Last-Modified sent, handed back, counts as the file's date although its mtime has ms. */
  @Test
  public void conditionalHeadersCompareWholeSeconds() throws Exception {
    // 946684800789 is 946684800 s plus 789 ms. Last-Modified carries whole seconds only, so the
    // comparison must drop the 789 ms.
    new File(TestServer.base, "wwwroot/a.txt").setLastModified(946684800789L);
    String last = TestServer.header(TestServer.get("/a.txt"), "Last-Modified");
    assertEquals(304, TestServer.status(
        TestServer.http("GET", "/a.txt", "If-Modified-Since: " + last + "\n")));
    assertEquals(200, TestServer.status(
        TestServer.http("GET", "/a.txt", "If-Unmodified-Since: " + last + "\n")));
    String r = TestServer.http("GET", "/a.txt", "Range: bytes=0-1\nIf-Range: " + last + "\n");
    assertEquals(206, TestServer.status(r));
    assertEquals("ab", TestServer.body(r));
  }

  /**
   * An included file sees the request's variables and the #config timefmt set before it; DATE_GMT
   * is in the GMT zone.
   */
  @Test
  public void includedFileEchoesAndFormatsDates() throws Exception {
    TestServer.file("wwwroot/inc.html", "[<!--#echo var=\"DOCUMENT_URI\" -->]"
        + "[<!--#flastmod virtual=\"stamp.txt\" -->]");
    File stamp = TestServer.file("wwwroot/stamp.txt", "x");
    // 5 January 1999 is a Tuesday and day 005; %w gives 2 with Sunday as 0.
    stamp.setLastModified(new GregorianCalendar(1999, Calendar.JANUARY, 5, 12, 0).getTimeInMillis());
    // A timefmt applies to what follows it, including the included file; %Z set afterwards makes
    // DATE_GMT print its zone.
    TestServer.file("wwwroot/main.shtml", "<!--#config timefmt=\"%A %B %d %j %W %w\" -->"
        + "<!--#include virtual=\"/inc.html\" --><!--#config timefmt=\"%Z\" -->"
        + "<!--#echo var=\"DATE_GMT\" -->");
    String r = TestServer.get("/main.shtml");
    assertEquals(200, TestServer.status(r));
    assertEquals("[/main.shtml][Tuesday January 05 005 02 2]GMT", TestServer.body(r));
  }
}
