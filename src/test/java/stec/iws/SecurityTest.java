package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Security through a running server: Basic auth for /private against users.ini,
 * groups.ini and acl.ini, whose keys iws.load lowercases.
 */
public class SecurityTest {

  /**
   * Security is on and /private is guarded by stec.iws.Security with realm Staff. Bob gets GET
   * only, through a user entry. Team (Carol, Eve) gets every method. Dave gets POST only.
   */
  @BeforeClass
  public static void startServer() throws Exception {
    TestServer.copy();
    TestServer.set("config/iws.ini", "security", "y");
    TestServer.set("config/resources.ini", "/private", "stec.iws.Security?realm=Staff");
    TestServer.set("config/users.ini", "Bob", "secret");
    TestServer.set("config/users.ini", "Carol", "pw");
    TestServer.set("config/users.ini", "Dave", "pw2");
    TestServer.set("config/groups.ini", "Team", "Carol, Eve");
    TestServer.set("config/acl.ini", "Staff.user.Bob", "GET");
    TestServer.set("config/acl.ini", "Staff.group.Team", "*");
    TestServer.set("config/acl.ini", "Staff.user.Dave", "POST");
    TestServer.file("wwwroot/private/doc.txt", "for staff only");
    TestServer.start();
  }

  /**
   * Basic credentials are user:password in ISO-8859-1, Base64-encoded. The request is always a
   * GET, so a POST-only right never grants it.
   */
  private static String as(String user, String pwd) throws Exception {
    String secret = Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes("ISO-8859-1"));
    return TestServer.http("GET", "/private/doc.txt", "Authorization: Basic " + secret + "\n");
  }

  /** A user, a group member and a realm match whatever their case. */
  @Test
  public void basicAuthAgainstUsersGroupsAndAcls() throws Exception {
    String r = TestServer.get("/private/doc.txt");
    assertEquals(401, TestServer.status(r));
    assertEquals("Basic realm=\"Staff\"", TestServer.header(r, "WWW-Authenticate"));

    r = as("Bob", "secret");
    assertEquals(200, TestServer.status(r));
    assertEquals("for staff only", TestServer.body(r));
    // A lowercase name still matches "Carol", since the keys are lowercased.
    assertEquals(200, TestServer.status(as("carol", "pw")));
  }

  /** A wrong password, an unknown user and a user without the method's right are refused. */
  @Test
  public void refusals() throws Exception {
    String r = as("Bob", "wrong");
    assertEquals(401, TestServer.status(r));
    assertTrue(TestServer.header(r, "WWW-Authenticate") != null);
    // Eve is in Team but has no users.ini entry, so her password cannot match.
    assertEquals(401, TestServer.status(as("Eve", "pw")));
    // Dave's password is right, but his right covers POST and this is a GET.
    assertEquals(401, TestServer.status(as("Dave", "pw2")));
  }
}
