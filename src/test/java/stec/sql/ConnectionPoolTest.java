package stec.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.Test;

import stec.iws.TestServer;
import stec.iws.iws;

/**
 * Connection pools with H2 in memory: the pool a running server makes from dbpools.ini,
 * then the pool's rules for a bad entry, a spare connection and a failed creation.
 */
public class ConnectionPoolTest {

  /** Hands out H2 connections, keeping each one, and fails on the fifth connect. */
  public static class FailingDriver implements Driver {
    /**
     * The count of kept connections decides when a connect fails. Only this driver adds to it.
     */
    static Vector opened = new Vector();

    static {
      try {
        DriverManager.registerDriver(new FailingDriver());
      }
      catch (SQLException e) {
        throw new RuntimeException(e);
      }
    }

    public java.sql.Connection connect(String url, Properties info) throws SQLException {
      if (!acceptsURL(url)) {
        // A null for another URL lets DriverManager try other drivers. It also sends the H2 call
        // below to H2, not back here.
        return null;
      }
      // After four connections, the fifth connect throws.
      if (opened.size() == 4) {
        throw new SQLException("fifth connect fails");
      }
      // An unnamed H2 memory URL gives each connection its own database.
      java.sql.Connection c = DriverManager.getConnection("jdbc:h2:mem:");
      opened.addElement(c);
      return c;
    }

    public boolean acceptsURL(String url) {
      return url.startsWith("jdbc:failing:");
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
      return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
      return 1;
    }

    public int getMinorVersion() {
      return 0;
    }

    public boolean jdbcCompliant() {
      return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
      throw new SQLFeatureNotSupportedException();
    }
  }

  /**
   * The server makes the pool at start; a connection runs SQL and comes back on close, a second
   * close changes nothing, no more than max_size are out, and the server's stop destroys the pool.
   */
  @Test
  public void poolOfARunningServer() throws Exception {
    TestServer.copy();
    TestServer.set("config/iws.ini", "connection_pools", "y");
    TestServer.file("config/dbpools.ini",
      "test = driver=org.h2.Driver&url=jdbc:h2:mem:t&init_size=2&max_size=3\n");
    TestServer.start();
    // the pools are made after the port answers
    Connection a = null;
    // Up to 200 × 50 ms = 10 s. Until the pool is made, getConnection gives null.
    for (int i = 0; a == null && i < 200; i++) {
      Thread.sleep(50);
      a = ConnectionPoolManager.getConnection("test");
    }
    a.createStatement().execute("create table t (id int, name varchar(20))");
    PreparedStatement ps = a.prepareStatement("insert into t values (?, ?)");
    ps.setInt(1, 7);
    ps.setString(2, "seven");
    assertEquals(1, ps.executeUpdate());
    ps = a.prepareStatement("select name from t where id = ?");
    ps.setInt(1, 7);
    ResultSet rs = ps.executeQuery();
    assertTrue(rs.next());
    assertEquals("seven", rs.getString(1));

    // Closing gives the wrapper back. It reads as closed until handed out again, as b below shows.
    a.close();
    assertTrue(a.isClosed());
    Connection b = ConnectionPoolManager.getConnection("test");
    assertSame(a, b);
    assertFalse(b.isClosed());
    // b, c and d are the three of max_size. A fourth request gives null rather than waiting.
    Connection c = ConnectionPoolManager.getConnection("test");
    Connection d = ConnectionPoolManager.getConnection("test");
    assertNotNull(d);
    assertNull(ConnectionPoolManager.getConnection("test"));
    d.close();
    // The second close must not give d back twice: d comes out once, then null.
    d.close();
    assertSame(d, ConnectionPoolManager.getConnection("test"));
    assertNull(ConnectionPoolManager.getConnection("test"));

    b.close();
    // destroy is private in iws, so it is reached by reflection.
    Method destroy = iws.class.getDeclaredMethod("destroy");
    destroy.setAccessible(true);
    destroy.invoke(null);
    // conn is the underlying JDBC connection. b was idle when the pool was destroyed.
    assertTrue(b.conn.isClosed());
    // one still out when the pool went is closed for real when given back
    c.close();
    assertTrue(c.conn.isClosed());
  }

  /** A pool entry without driver or url stops the start, naming the pool. */
  @Test
  public void entryWithoutDriverOrUrlStopsTheStart() throws Exception {
    String[] entries = {"nodriver = url=jdbc:h2:mem:x", "nourl = driver=org.h2.Driver"};
    String[] messages = {"Driver was not specified: nodriver", "URL was not specified: nourl"};
    for (int i = 0; i < entries.length; i++) {
      TestServer.copy();
      TestServer.set("config/iws.ini", "connection_pools", "y");
      TestServer.file("config/dbpools.ini", entries[i] + "\n");
      Process p = TestServer.startScript();
      // A start that hangs is killed with its children, or the server would stay running.
      if (!p.waitFor(30, TimeUnit.SECONDS)) {
        Object[] children = p.descendants().toArray();
        for (int k = 0; k < children.length; k++) {
          ((ProcessHandle)children[k]).destroy();
        }
        p.destroy();
        fail("the server did not stop: " + entries[i]);
      }
      String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
      assertTrue(out, out.indexOf(messages[i]) != -1);
    }
  }

  /** A connection given back beyond the idle ones kept is closed for real, and only once. */
  @Test
  public void spareConnectionIsKilled() throws Exception {
    // After a and b are given back, the return of c is beyond the idle ones kept.
    ConnectionPool pool = new ConnectionPool("org.h2.Driver", "jdbc:h2:mem:spare", 1, 3);
    Connection a = pool.getConnection();
    Connection b = pool.getConnection();
    Connection c = pool.getConnection();
    a.close();
    b.close();
    int size = pool.currentSize;
    c.close();
    assertTrue(c.conn.isClosed());
    // The spare's close takes one off the size. A repeated close must not take another.
    assertEquals(size - 1, pool.currentSize);
    c.close();
    assertEquals(size - 1, pool.currentSize);
  }

  /** A pool whose fifth connect fails closes the four connections it opened. */
  @Test
  public void failedCreationClosesOpenedConnections() throws Exception {
    try {
      // With a size of 8, the fifth connect fails. The driver's SQLException must come out after
      // the four opened connections are closed.
      new ConnectionPool(FailingDriver.class.getName(), "jdbc:failing:", 8, 8);
      fail("the pool was made");
    }
    catch (SQLException e) {
      assertEquals("fifth connect fails", e.getMessage());
    }
    assertEquals(4, FailingDriver.opened.size());
    for (int i = 0; i < 4; i++) {
      assertTrue(((java.sql.Connection)FailingDriver.opened.elementAt(i)).isClosed());
    }
  }
}
