/*
 * Drives the admin panel of a running server over raw HTTP, posting urlencoded forms to /admin and
 * then reading the config .ini files under TestServer.base to see what was written. post() sends
 * and refreshes one static session cookie, and every test shares it. submit() rebuilds the form of
 * the page just returned and sends it back with chosen overrides. Each step therefore starts from
 * the server's own page. The flows follow the panel's order: log in, open Manage, move to a list,
 * Add or Edit, OK, then Save or Cancel. The restart test points TestServer.base and port at a
 * script-started copy and restores them at the end.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin panel through a running server, posted as a browser would: the fields
 * of each page's form sent back with the session cookie, config/*.ini of the copy checked after.
 */
public class AdminServletTest {

  /**
   * The "iwsSessionID=value" pair from the latest Set-Cookie. When it is null, no Cookie header is
   * sent. It is shared by all tests, so each test resets it or calls login() first.
   */
  private static String cookie;

  @BeforeClass
  public static void startServer() throws Exception {
    TestServer.copy();
    // Maps /echo to the Echo servlet so a test can get a session cookie that was issued by a
    // servlet other than the admin one.
    TestServer.set("config/servlets.ini", "/echo", "stec.iws.RequestHandlerTest$Echo");
    TestServer.start();
  }

  /** Posts a form body to /admin with the session cookie; keeps a new cookie; gives the page. */
  private static String post(String body) throws IOException {
    // Content-Length counts chars. This equals the byte count only because every body is ASCII:
    // either a literal, or names plus URLEncoder output.
    String r = TestServer.http("POST /admin HTTP/1.0\nHost: localhost\n"
        + (cookie == null ? "" : "Cookie: " + cookie + "\n")
        + "Content-Type: application/x-www-form-urlencoded\nContent-Length: " + body.length()
        + "\n\n" + body);
    // Refusals such as "Invalid session" also come back as 200. On failure the whole response is
    // shown.
    assertEquals(r, 200, TestServer.status(r));
    // Keeps only name=value up to the first ';' or CR, dropping cookie attributes. The match is
    // case-insensitive and needs a preceding CRLF, as a header line has.
    Matcher m = Pattern.compile("(?i)\r\nSet-Cookie:\\s*(iwsSessionID=[^;\r]*)").matcher(r);
    // When a response sets no cookie, the earlier one stays, so the session carries on across
    // pages that do not reissue it.
    if (m.find()) {
      cookie = m.group(1);
    }
    return TestServer.body(r);
  }

  /** Sends back the page's form: its inputs (checked radios only) and textareas, pairs put over. */
  private static String submit(String page, String[] pairs) throws IOException {
    // Because this is a Hashtable, a later put of the same name replaces the earlier one, which
    // lets the pairs override scraped values. Keys enumerate in no set order, so the server cannot
    // rely on field order.
    Hashtable fields = new Hashtable();
    // Matches only inputs written exactly as type, name, value in that order with double quotes.
    // Group 4 is a trailing CHECKED.
    Matcher m = Pattern.compile("<input type=\"(\\w+)\" name=\"(\\w+)\" value=\"([^\"]*)\"\\s*(CHECKED)?")
        .matcher(page);
    while (m.find()) {
      // Submit buttons are dropped because the action comes from the pairs. A radio counts only
      // when CHECKED, as in a browser: with shell n CHECKED, only shell=n is sent.
      if (!m.group(1).equals("submit") && (!m.group(1).equals("radio") || m.group(4) != null)) {
        fields.put(m.group(2), m.group(3));
      }
    }
    // Textarea text is taken raw up to the first '<', with no HTML unescaping.
    m = Pattern.compile("<textarea name=\"(\\w+)\"[^>]*>([^<]*)</textarea>").matcher(page);
    while (m.find()) {
      fields.put(m.group(1), m.group(2));
    }
    // The pairs alternate name and value. An odd length throws ArrayIndexOutOfBoundsException on
    // the last name.
    for (int i = 0; i < pairs.length; i += 2) {
      fields.put(pairs[i], pairs[i + 1]);
    }
    StringBuffer body = new StringBuffer();
    for (Enumeration e = fields.keys(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      // Names are sent unencoded because the regexes admit only \w+. Values are encoded as
      // ISO-8859-1.
      body.append(body.length() == 0 ? "" : "&").append(name).append('=')
          .append(URLEncoder.encode((String) fields.get(name), "ISO-8859-1"));
    }
    return post(body.toString());
  }

  private static String login() throws IOException {
    // Clearing the cookie makes the login start without any earlier, possibly logged-out, session.
    cookie = null;
    return post("form_name=login&id=admin&pw=admin");
  }

  private static String ini(String name) throws IOException {
    // Reads the server's own copy of a config file, so a Save can be seen on disk.
    return TestServer.read(new File(TestServer.base, "config/" + name));
  }

  /**
   * Log in, Manage shows iws.ini, Log Out; a wrong password and a form without a login session
   * fail.
   */
  @Test
  public void loginManageLogOut() throws Exception {
    cookie = null;
    // id is "<b>" URL-encoded. The refusal page must show it HTML-escaped in the id field.
    String page = post("form_name=login&id=%3Cb%3E&pw=nope");
    assertTrue(page, page.indexOf("Invalid Username/Password.") != -1);
    assertTrue(page, page.indexOf("value=\"&lt;b&gt;\"") != -1);
    // With no cookie at all, a cpanel form is refused.
    cookie = null;
    page = post("form_name=cpanel&action=Manage");
    assertTrue(page, page.indexOf("Invalid session please login.") != -1);
    // A valid session that /echo created still does not count as an admin login.
    cookie = TestServer.header(TestServer.get("/echo"), "Set-Cookie");
    page = post("form_name=cpanel&action=Manage");
    assertTrue("a session of another servlet", page.indexOf("Invalid session please login.") != -1);

    page = login();
    assertTrue(page, page.indexOf("value=\"cpanel\"") != -1);
    // "+Manage+" decodes to " Manage ", with spaces, and must still open the settings page.
    page = post("form_name=cpanel&action=+Manage+");
    // The expected port is read from iws.ini rather than fixed. (?m) lets ^ match at each line
    // start.
    Matcher port = Pattern.compile("(?m)^port = (\\d+)").matcher(ini("iws.ini"));
    assertTrue(port.find());
    assertTrue(page, page.indexOf("name=\"port\" value=\"" + port.group(1) + "\"") != -1);
    assertTrue(page, page.indexOf("name=\"root\" value=\"./wwwroot\"") != -1);
    assertTrue(page, page.indexOf("name=\"shell\" value=\"n\" CHECKED") != -1);
    assertTrue(page, page.indexOf("name=\"password\" value=\"admin\"") != -1);

    // Log Out returns the login form. The unchanged cookie is refused afterward, so the session
    // was ended, not just the page changed.
    page = post("form_name=cpanel&action=Log+Out");
    assertTrue(page, page.indexOf("value=\"login\"") != -1);
    page = post("form_name=cpanel&action=Manage");
    assertTrue(page, page.indexOf("Invalid session please login.") != -1);
  }

  /** Port 65536 and unlike passwords are refused and nothing is written; 65535 is saved. */
  @Test
  public void serverSettingsSaved() throws Exception {
    login();
    // Snapshot used to prove that refused submissions write nothing.
    String before = ini("iws.ini");
    String page = post("form_name=cpanel&action=Manage");
    // 65536 is one past the largest port, and vpassword differs from password. Both errors show
    // together, mismatch first.
    String bad = submit(page, new String[] {"port", "65536", "vpassword", "other", "action", "Save"});
    assertTrue(bad, bad.indexOf("Password mismatch.<br>Port is not valid.") != -1);
    // Even moving away with Servlets is refused while the port is not numeric.
    bad = submit(page, new String[] {"port", "x", "action", "Servlets"});
    assertTrue(bad, bad.indexOf("Port requires numeric value.") != -1);
    assertEquals(before, ini("iws.ini"));

    // 65535, the largest valid port, is accepted.
    page = submit(page, new String[] {"port", "65535", "timeout", "7000", "directory", "n",
        "action", "Save"});
    assertTrue(page, page.indexOf("value=\"cpanel\"") != -1);
    String after = ini("iws.ini");
    assertTrue(after, after.indexOf("port = 65535\n") != -1 && after.indexOf("timeout = 7000\n") != -1);
    assertTrue(after, after.indexOf("directory = n\n") != -1 && after.indexOf("username = admin\n") != -1);
    // The confirmation field vpassword is checked but never stored.
    assertTrue(after, after.indexOf("vpassword") == -1);
  }

  /* navigation action, file, line it must hold after Save, then the entry's fields */
  private static final String[][] LISTS = {
    {"Servlets", "servlets.ini", "/hello = stec.iws.StatusServlet?a=1&b=2",
        "alias", "/hello", "class_file", "stec.iws.StatusServlet", "parameters", "a=1\r\nb=2", "preload", "y"},
    {"Filters", "filters.ini", ".xyz = stec.iws.SSIncludeServlet",
        "extension", ".xyz", "class_file", "stec.iws.SSIncludeServlet", "preload", "y"},
    {"Aliases", "aliases.ini", "/docs = $wwwroot/docs", "alias", "/docs", "directory", "$wwwroot/docs"},
    {"Messages", "messages.ini", "418 = Teapot;Short and stout",
        "error_code", "418", "title", "Teapot", "message", "Short and\r\nstout"},
    {"Mime Types", "mimetypes.ini", ".md = text/markdown", "extension", ".md", "content_type", "text/markdown"},
    {"Pools", "dbpools.ini", "db = driver=org.h2.Driver&url=jdbc:h2:mem:a&username=sa&password=s%26x%3D1&init_size=1&max_size=2",
        "id", "db", "driver", "org.h2.Driver", "url", "jdbc:h2:mem:a", "username", "sa",
        "password", "s&x=1", "vpassword", "s&x=1", "init_size", "1", "max_size", "2"},
    {"Users", "users.ini", "bob = pw", "username", "bob", "password", "pw", "vpassword", "pw"},
    {"Groups", "groups.ini", "team = bob", "group", "team", "users", "bob"},
    {"Resources", "resources.ini", "/private = stec.iws.Security?realm=Staff",
        "alias", "/private", "class_file", "stec.iws.Security", "parameters", "realm=Staff"},
    {"Realms", "realms.ini", "Staff = \n", "realm", "Staff"},
    {"Rights", "rights.ini", "GET = \n", "access_right", "GET"},
    {"ACLs", "acl.ini", "staff.user.bob = GET", "realm", "staff", "group_user", "user.bob", "access_rights", "GET"},
  };

  /** Each list: from the server page to the list, Add, OK, Save lands the entry in its file. */
  @Test
  public void addAndSaveOnEachList() throws Exception {
    login();
    for (int i = 0; i < LISTS.length; i++) {
      String[] l = LISTS[i];
      // Each row starts from a fresh Manage page and moves to its list by the row's action name.
      String page = submit(post("form_name=cpanel&action=Manage"), new String[] {"action", l[0]});
      if (l[0].equals("Pools")) {
        assertTrue(page, page.indexOf("<h1>Connection Pools</h1>") != -1);
      }
      page = submit(page, new String[] {"action", "Add"});
      // Fields start at index 3 and two slots are left for action=OK. For the Realms row of 5
      // strings, that is realm, Staff, action, OK, which is 4 = 5 - 1.
      String[] pairs = new String[l.length - 1];
      System.arraycopy(l, 3, pairs, 0, l.length - 3);
      pairs[pairs.length - 2] = "action";
      pairs[pairs.length - 1] = "OK";
      // The ACL form must offer user.bob and staff as choices. The Users row, earlier in LISTS,
      // added bob before this point.
      if (l[0].equals("ACLs")) {
        assertTrue(page, page.indexOf("<option value = \"user.bob\">") != -1);
        assertTrue(page, page.indexOf("<option value = \"staff\">") != -1);
      }
      page = submit(page, pairs);
      // The key is the text before " = ". For "/hello = stec.iws.StatusServlet?a=1&b=2" it is
      // "/hello", which the list page must then offer as an option.
      String key = l[2].substring(0, l[2].indexOf(" = "));
      assertTrue(l[0] + page, page.indexOf("<option value = \"" + key + "\">") != -1);
      page = submit(page, new String[] {"action", "Save"});
      assertTrue(l[0] + page, page.indexOf("value=\"cpanel\"") != -1);
      // The saved line shows the encoding. The textarea "a=1\r\nb=2" becomes "?a=1&b=2", and the
      // pool password "s&x=1" is stored as "s%26x%3D1" so its & and = do not split fields.
      assertTrue(l[0] + ini(l[1]), ini(l[1]).indexOf(l[2]) != -1);
    }
    // preload=y on the Servlets and Filters rows adds their keys to the preload lists in iws.ini.
    String server = ini("iws.ini");
    assertTrue(server, server.indexOf("preload_servlets = /hello\n") != -1);
    assertTrue(server, server.indexOf("preload_filters = .xyz\n") != -1);

    // Edit shows the parameters a line each and preload set; unset, it leaves preload_servlets
    String page = submit(post("form_name=cpanel&action=Manage"), new String[] {"action", "Servlets"});
    page = submit(page, new String[] {"action", "Edit", "key", "/hello"});
    // Stored parameters come back one per line, joined by \n.
    assertTrue(page, page.indexOf(">a=1\nb=2</textarea>") != -1);
    assertTrue(page, page.indexOf("value=\"y\" CHECKED") != -1);
    // Unsetting preload and saving leaves preload_servlets empty, as /hello was its only entry.
    page = submit(submit(page, new String[] {"preload", "n", "action", "OK"}), new String[] {"action", "Save"});
    assertTrue(ini("iws.ini"), ini("iws.ini").indexOf("preload_servlets = \n") != -1);
  }

  /**
   * Edit and Remove then Cancel leave the file as it was; the same then Save writes them; an
   * unknown key is shown escaped.
   */
  @Test
  public void editRemoveCancelAndSave() throws Exception {
    login();
    String before = ini("mimetypes.ini");
    // The same edits run twice. The first pass ends with Cancel, and the second with Save.
    String[] ends = {"Cancel", "Save"};
    for (int i = 0; i < ends.length; i++) {
      String page = submit(post("form_name=cpanel&action=Manage"), new String[] {"action", "Mime Types"});
      assertTrue(page, page.indexOf("<h1>Mime Types</h1>") != -1);
      // Edit with no key selected is refused.
      String list = submit(page, new String[] {"action", "Edit"});
      assertTrue(list, list.indexOf("An entry was not selected.") != -1);
      // The unknown key is echoed HTML-escaped.
      list = submit(page, new String[] {"action", "Edit", "key", "<b>"});
      assertTrue(list, list.indexOf("Unable to find entry for [&lt;b&gt;].") != -1);
      page = submit(list, new String[] {"action", "Edit", "key", ".txt"});
      assertTrue(page, page.indexOf("name=\"content_type\" value=\"text/plain\"") != -1);
      // Renaming .txt to the existing .gif is refused. The next step goes on from the edit page,
      // not from this error page.
      String dup = submit(page, new String[] {"extension", ".gif", "action", "OK"});
      assertTrue(dup, dup.indexOf("Mime Type already exists.") != -1);
      page = submit(page, new String[] {"content_type", "text/x-plain", "action", "OK"});
      assertTrue(page, page.indexOf(">.txt = text/x-plain") != -1);
      page = submit(page, new String[] {"action", "Remove", "key", ".gif"});
      assertTrue(page, page.indexOf("\".gif\"") == -1);
      page = submit(page, new String[] {"action", ends[i]});
      assertTrue(page, page.indexOf("value=\"cpanel\"") != -1);
      // After Cancel the file is byte for byte as before, although the edit and the removal were
      // accepted on the page.
      if (i == 0) {
        assertEquals(before, ini("mimetypes.ini"));
      }
    }
    String after = ini("mimetypes.ini");
    assertTrue(after, after.indexOf(".txt = text/x-plain\n") != -1 && after.indexOf(".gif") == -1);
    assertTrue(after, after.indexOf(".png = image/png\n") != -1);

    // an entry edited under a new key is no longer under its old one
    String page = submit(post("form_name=cpanel&action=Manage"), new String[] {"action", "Mime Types"});
    // Renames .png to .apng on edit, keeping its content type.
    page = submit(page, new String[] {"action", "Edit", "key", ".png"});
    page = submit(page, new String[] {"extension", ".apng", "action", "OK"});
    submit(page, new String[] {"action", "Save"});
    after = ini("mimetypes.ini");
    assertTrue(after, after.indexOf(".apng = image/png\n") != -1);
    // The anchored "^\.png " matches only a line whose key is .png, so the ".apng" line does not
    // count.
    assertFalse(after, Pattern.compile("(?m)^\\.png ").matcher(after).find());
  }

  /** Restart ends the JVM with 1 and iws.sh starts it again; Stop ends it with 0, and the script. */
  @Test
  public void restartAndStopThroughTheScript() throws Exception {
    // The test saves these two values because it runs against the script-started copy through
    // them. The finally block puts them back for the other tests.
    File base = TestServer.base;
    int port = TestServer.port;
    TestServer.copy();
    final Process p = TestServer.startScript();
    // Shared with the reader thread. The appends are synchronized on it, and the StringBuffer
    // reads in the test are synchronized too.
    final StringBuffer out = new StringBuffer();
    // Drains the script's output so the pipe does not fill, and collects it so the test can wait
    // for "iws: restarting".
    Thread reader = new Thread() {
      public void run() {
        try {
          InputStream in = p.getInputStream();
          int c;
          while ((c = in.read()) != -1) {
            synchronized (out) {
              out.append((char) c);
            }
          }
        }
        catch (IOException e) {
        }
      }
    };
    // As a daemon, the thread cannot keep the test JVM alive after the stream stalls.
    reader.setDaemon(true);
    reader.start();
    try {
      waitForPort();
      login();
      String page = post("form_name=cpanel&action=Restart");
      assertTrue(page, page.indexOf("value=\"login\"") != -1);
      // Polls up to 400 × 50 ms, about 20 s, for the script to report the restart.
      for (int i = 0; i < 400 && out.indexOf("iws: restarting") == -1; i++) {
        Thread.sleep(50);
      }
      assertTrue(out.toString(), out.indexOf("iws: restarting") != -1);
      waitForPort();
      login();
      page = post("form_name=cpanel&action=Stop");
      assertTrue(page, page.indexOf("value=\"login\"") != -1);
      // Stop must end the script itself within 30 s, with exit code 0.
      assertTrue(p.waitFor(30, TimeUnit.SECONDS));
      assertEquals(out.toString(), 0, p.exitValue());
    }
    finally {
      // Descendants are killed one by one, because destroying p does not end processes it started,
      // such as the server JVM.
      Object[] children = p.descendants().toArray();
      for (int i = 0; i < children.length; i++) {
        ((ProcessHandle) children[i]).destroyForcibly();
      }
      p.destroyForcibly();
      TestServer.base = base;
      TestServer.port = port;
    }
  }

  /**
   * Tries to connect up to 400 times, 50 ms apart (about 20 s). It returns at the first accepted
   * connection and otherwise throws IOException naming the port.
   */
  private static void waitForPort() throws Exception {
    for (int i = 0; i < 400; i++) {
      try {
        new Socket("127.0.0.1", TestServer.port).close();
        return;
      }
      catch (IOException e) {
        Thread.sleep(50);
      }
    }
    throw new IOException("server did not start on port " + TestServer.port);
  }
}
