/*
 * Runs the server as a child process through ./iws.sh on a fresh temporary copy made by
 * TestServer, then checks it through the events log, an HTTP request and the script's output. The
 * second test breaks the copy's config before each start and expects the script to end with exit
 * value 0 after printing the cause.
 */
package stec.iws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starting the server with ./iws.sh, and a start stopped by a missing root or config file.
 */
public class StartTest {

  private static String output(Process p) throws Exception {
    // Fails the test if the process has not ended within 30 seconds, so the output is read only
    // once it is complete.
    assertTrue("ended", p.waitFor(30, TimeUnit.SECONDS));
    return new String(TestServer.readAll(p.getInputStream()));
  }

  @Test
  public void startsWithTheScript() throws Exception {
    TestServer.copy();
    Process p = TestServer.startScript();
    try {
      assertTrue(TestServer.waitFor("logs/events.log", "server was started"));
      assertEquals(200, TestServer.status(TestServer.get("/index.html")));
      byte[] logo = new byte[38];
      // readFully blocks until all 38 bytes of the merged output have arrived.
      new java.io.DataInputStream(p.getInputStream()).readFully(logo);
      assertEquals("Examplesoft (R) iWS Web Server Version", new String(logo));
    }
    finally {
      // The script's children are destroyed before the script itself.
      p.descendants().forEach(ProcessHandle::destroy);
      p.destroy();
    }
  }

  @Test
  public void aMissingRootOrConfigFileStopsTheStart() throws Exception {
    TestServer.copy();
    TestServer.set("config/iws.ini", "root", "./nowhere");
    Process p = TestServer.startScript();
    String out = output(p);
    assertEquals(0, p.exitValue());
    assertTrue(out, out.indexOf("nowhere does not exist") != -1);

    TestServer.copy();
    new File(TestServer.base, "config/mimetypes.ini").delete();
    p = TestServer.startScript();
    out = output(p);
    assertEquals(0, p.exitValue());
    assertTrue(out, out.indexOf("./config/mimetypes.ini was not found") != -1);
  }
}
