package stec.iws;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: copies the shipped base directory to a temporary folder, puts a free port in its
 * iws.ini, starts the server of this JVM on it (iws.main, as the program runs) and speaks raw
 * HTTP to it. Each test class runs in a JVM of its own (surefire reuseForks=false).
 */
public class TestServer {

  public static File base;
  public static int port;

  /** Makes the temporary base directory; call set() and write files, then start(). */
  public static File copy() throws IOException {
    // createTempFile reserves a unique name. Deleting the file frees it, so copyDir can make a
    // directory there.
    base = File.createTempFile("iws", "");
    base.delete();
    // These source directories are relative to the working directory.
    for (String dir : new String[] {"config", "html", "admin", "wwwroot", "logs"}) {
      copyDir(new File(dir), new File(base, dir));
    }
    // Port 0 lets the system pick a free port. The socket is closed before the server binds, so
    // the port is only free when checked.
    ServerSocket s = new ServerSocket(0);
    port = s.getLocalPort();
    s.close();
    set("config/iws.ini", "port", String.valueOf(port));
    return base;
  }

  /**
   * Recursive. An absent source gives null from listFiles and an empty target directory. .log
   * files are skipped, so waitFor sees only this run's log lines.
   */
  private static void copyDir(File from, File to) throws IOException {
    to.mkdirs();
    File[] files = from.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isDirectory()) {
        copyDir(files[i], new File(to, files[i].getName()));
      }
      else if (!files[i].getName().endsWith(".log")) {
        write(new File(to, files[i].getName()).getPath(), read(files[i]));
      }
    }
  }

  /** Sets key = value in an ini file of the copy, replacing the key's line if there is one. */
  public static void set(String ini, String key, String value) throws IOException {
    File f = new File(base, ini);
    StringBuffer out = new StringBuffer();
    // The file must exist. Every line whose key matches before = or : is replaced. The key is
    // quoted, so dots as in "Staff.user.Bob" match only themselves.
    String[] lines = read(f).split("\n");
    boolean found = false;
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].matches("\\s*" + java.util.regex.Pattern.quote(key) + "\\s*[=:].*")) {
        lines[i] = key + " = " + value;
        found = true;
      }
      // Empty lines are dropped on rewrite.
      if (lines[i].length() > 0) {
        out.append(lines[i]).append('\n');
      }
    }
    if (!found) {
      out.append(key).append(" = ").append(value).append('\n');
    }
    write(f.getPath(), out.toString());
  }

  /** Writes a file under the copy (path relative to it). */
  public static File file(String path, String content) throws IOException {
    File f = new File(base, path);
    // Parent directories are made, so new paths such as wwwroot/private work.
    f.getParentFile().mkdirs();
    write(f.getPath(), content);
    return f;
  }

  /** Starts iws.main on the copy in a daemon thread and waits until the port answers. */
  public static void start() throws Exception {
    // The server runs in this JVM. The daemon thread lets the JVM end without a stop.
    Thread t = new Thread() {
      public void run() {
        try {
          iws.main(new String[] {base.getPath()});
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    t.setDaemon(true);
    t.start();
    // Polls every 50 ms, for up to 20 seconds, until a connect succeeds.
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      try {
        new Socket("127.0.0.1", port).close();
        return;
      }
      catch (IOException e) {
        Thread.sleep(50);
      }
    }
    throw new IOException("server did not start on port " + port);
  }

  /** Sends raw request text (CRLF line ends added for \n) and reads the answer to the end. */
  public static String http(String request) throws IOException {
    Socket s = new Socket("127.0.0.1", port);
    try {
      s.setSoTimeout(20000);
      OutputStream out = s.getOutputStream();
      // Existing CRLFs are folded first, so they do not become \r\r\n. ISO-8859-1 writes each char
      // as one byte.
      out.write(request.replace("\r\n", "\n").replace("\n", "\r\n").getBytes("ISO-8859-1"));
      out.flush();
      // Reads until the server closes the connection. The 20-second timeout bounds a server that
      // never does.
      return new String(readAll(s.getInputStream()), "ISO-8859-1");
    }
    finally {
      s.close();
    }
  }

  /** A one-request connection: method, path and extra header lines (each ending in \n). */
  public static String http(String method, String path, String headers) throws IOException {
    // The final \n is the blank line that ends the headers.
    return http(method + " " + path + " HTTP/1.0\nHost: localhost\n" + headers + "\n");
  }

  public static String get(String path) throws IOException {
    return http("GET", path, "");
  }

  /** The status code of a response. */
  public static int status(String response) {
    // Characters 9 to 11 of the status line: "HTTP/1.0 401 Unauthorized" gives 401.
    return Integer.parseInt(response.substring(9, 12));
  }

  /** A header's value in a response (name in any case), or null. */
  public static String header(String response, String name) {
    // Without a blank line the index is -1, the head is empty, and null is returned.
    String head = response.substring(0, Math.max(0, response.indexOf("\r\n\r\n")));
    String[] lines = head.split("\r\n");
    for (int i = 1; i < lines.length; i++) {
      int c = lines[i].indexOf(':');
      // c > 0 skips lines with no colon or an empty name.
      if (c > 0 && lines[i].substring(0, c).trim().equalsIgnoreCase(name)) {
        return lines[i].substring(c + 1).trim();
      }
    }
    return null;
  }

  /** The body of a response. */
  public static String body(String response) {
    int i = response.indexOf("\r\n\r\n");
    return i == -1 ? "" : response.substring(i + 4);
  }

  public static String read(File f) throws IOException {
    InputStream in = new FileInputStream(f);
    try {
      return new String(readAll(in), "ISO-8859-1");
    }
    finally {
      in.close();
    }
  }

  public static void write(String path, String content) throws IOException {
    OutputStream out = new FileOutputStream(path);
    try {
      out.write(content.getBytes("ISO-8859-1"));
    }
    finally {
      out.close();
    }
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    int n;
    while ((n = in.read(b)) > 0) {
      buf.write(b, 0, n);
    }
    return buf.toByteArray();
  }

  /** Waits up to ten seconds for a file of the copy to contain the text (the logger is a thread). */
  public static boolean waitFor(String path, String text) throws Exception {
    File f = new File(base, path);
    // 200 × 50 ms gives ten seconds.
    for (int i = 0; i < 200; i++) {
      if (f.exists() && read(f).indexOf(text) != -1) {
        return true;
      }
      Thread.sleep(50);
    }
    return false;
  }

  /** Starts ./iws.sh on the copy in a child process, with this JVM's class path as $CLASSPATH. */
  public static Process startScript() throws IOException {
    ProcessBuilder pb = new ProcessBuilder("./iws.sh", base.getPath());
    pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
    // Merging stderr into stdout puts all output in the one stream the tests read.
    pb.redirectErrorStream(true);
    return pb.start();
  }
}
