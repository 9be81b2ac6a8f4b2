/*
 * Integration tests for UnzipServlet, run in an embedded Jetty server on a free port. Class setup
 * writes the two zips, adds two servlet mappings, and starts the server. Each test sends an HTTP
 * request through request or assertServes and checks the status, content type and body. The static
 * server and base are shared by every test, so start runs once before all tests and stop runs once
 * after them.
 */
package com.lanbetra.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Serves the project's web.xml over a temporary web root holding a.zip, with x.zip beside that root.
public class UnzipServletTest {
  /**
   * Contents of the two zip entries; response bodies are decoded as UTF-8 and compared with these.
   */
  private static final String PAGE = "<h1>docs</h1>";
  private static final String STYLE = "h1 { color: red }";

  /**
   * The folder is deleted after the class, so both zips and the web root exist only for this run.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();
  private static Server server;
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    File root = folder.newFolder("root");
    writeZip(new File(root, "a.zip"));
    // x.zip is one level above the web root, so the refusal test can reach it with "../x.zip".
    writeZip(folder.newFile("x.zip"));

    WebAppContext webapp = new WebAppContext(root.getPath(), "/");
    webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
    // Every parameter here is fixed by init parameters: the dotted path names docs/index.html, the
    // type replaces the guessed text/html, and the expiry is checked as max-age=3600.
    ServletHolder fixed = webapp.addServlet(UnzipServlet.class, "/fixed");
    fixed.setInitParameter("file", "a.zip");
    fixed.setInitParameter("path", "docs.index.html");
    fixed.setInitParameter("type", "text/plain");
    fixed.setInitParameter("expires", "3600");
    // Only the file is fixed, so the entry comes from the servlet path: /docs.index.html names
    // docs/index.html.
    webapp.addServlet(UnzipServlet.class, "*.html").setInitParameter("file", "a.zip");
    // Port 0 lets the system pick a free port, and the real port is read back from the first
    // connector to build base.
    server = new Server(0);
    server.setHandler(webapp);
    server.start();
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  private static void writeZip(File file) throws Exception {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      zip.putNextEntry(new ZipEntry("docs/index.html"));
      zip.write(PAGE.getBytes("UTF-8"));
      zip.putNextEntry(new ZipEntry("my docs/sub/site.css"));
      zip.write(STYLE.getBytes("UTF-8"));
    }
  }

  private static HttpURLConnection request(String method, String uri) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + uri).openConnection();
    connection.setRequestMethod(method);
    // Any status other than 200 fails here, so the 404 check opens its connection directly
    // instead.
    assertEquals(200, connection.getResponseCode());
    return connection;
  }

  private static String body(HttpURLConnection connection) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = connection.getInputStream()) {
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) != -1;) {
        bytes.write(buffer, 0, n);
      }
    }
    return bytes.toString("UTF-8");
  }

  private static HttpURLConnection assertServes(String method, String uri, String type, String content)
      throws Exception {
    HttpURLConnection connection = request(method, uri);
    assertEquals(type, connection.getContentType());
    assertEquals(content, body(connection));
    return connection;
  }

  @Test
  public void getServesTheQueriedEntryWithAGuessedType() throws Exception {
    assertServes("GET", "/unzip?file=a.zip&path=docs.index.html", "text/html", PAGE);
  }

  @Test
  public void postServesTheQueriedEntryWithTheGivenType() throws Exception {
    assertServes("POST", "/unzip?file=a.zip&path=docs.index.html&type=text/plain", "text/plain", PAGE);
  }

  @Test
  public void queryPathIsDecodedAndItsDotsBecomeFolders() throws Exception {
    // The query decodes + to a space and %2E to a dot, giving "my docs.sub.site.css", which maps
    // to the entry "my docs/sub/site.css".
    assertServes("GET", "/unzip?file=a.zip&path=my+docs.sub.site%2Ecss", "text/css", STYLE);
  }

  @Test
  public void servletFixedByInitParametersServesItsEntryWithExpiry() throws Exception {
    HttpURLConnection connection = assertServes("GET", "/fixed", "text/plain", PAGE);
    assertEquals("max-age=3600", connection.getHeaderField("Cache-Control"));
    // The threshold is 3500 seconds rather than 3600, which leaves slack for time passing during
    // the request and for Expires having only whole-second precision.
    assertTrue(connection.getExpiration() > System.currentTimeMillis() + 3500 * 1000L);
  }

  @Test
  public void servletFixedToAFileServesTheEntryNamedByItsServletPath() throws Exception {
    assertServes("GET", "/docs.index.html", "text/html", PAGE);
  }

  @Test
  public void refusesWithoutAFileOrWithAFileOutsideTheWebRootAndAMissingEntryIsNotFound() throws Exception {
    // Both refused requests still pass the 200 check in request, and their bodies are empty.
    assertEquals("", body(request("GET", "/unzip?path=docs.index.html")));
    assertEquals("", body(request("GET", "/unzip?file=../x.zip&path=docs.index.html")));
    URL missing = new URL(base + "/unzip?file=a.zip&path=docs.none.html");
    assertEquals(404, ((HttpURLConnection) missing.openConnection()).getResponseCode());
  }
}
