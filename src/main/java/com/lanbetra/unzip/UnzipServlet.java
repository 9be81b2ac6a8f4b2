/*
 * Serves one entry of a zip archive as the HTTP response, and POST is handled the same way as GET.
 * doGet takes the archive name, content type and entry path from init parameters, falling back to
 * the query string, and uses the servlet path when no entry path is given. An archive name from an
 * init parameter goes through lookupFile, which accepts absolute paths, while one from the query
 * goes through lookupWebFile, which keeps it inside the web root. init must run first because it
 * sets the context and the static separators.
 */
package com.lanbetra.unzip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UnzipServlet extends HttpServlet {
  private static final String VERSION = "ver. 1.4";
  private static final String COPYRIGHT = "(c) Sample Labs info@vendor.example";
  private static final int BUFFER_SIZE = 2048;

  private static final String EXPIRES = "expires";
  private static final String FILE = "file";
  private static final String PATH = "path";
  private static final String TYPE = "type";

  /**
   * Static, so init on any instance sets them for all, from the JVM system properties.
   */
  private static String separator;
  private static String NEWLINE;
  private ServletContext context;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    context = config.getServletContext();
    separator = System.getProperty("file.separator");
    NEWLINE = System.getProperty("line.separator");
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    this.doGet(request, response);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    String fileName;
    String path;
    String queryString;
    // Records where the archive name came from; it decides which lookup is used below.
    boolean fileFromQuery = false;

    queryString = request.getQueryString();
    if ((fileName = this.getInitParameter(FILE)) == null) {
      fileName = this.getFromQuery(queryString, FILE + "=");
      fileFromQuery = true;
    }
    String type;
    if ((type = this.getInitParameter(TYPE)) == null) {
      type = this.getFromQuery(queryString, TYPE + "=");
    }
    if ((path = this.getInitParameter(PATH)) == null) {
      path = this.getFromQuery(queryString, PATH + "=");
    }
    // Falls back to the servlet path minus its leading slash, e.g. "/docs.index.html" becomes
    // "docs.index.html".
    if (path.length() == 0) {
      path = request.getServletPath();
      if (path == null) {
        path = "";
      } else if (path.startsWith("/")) {
        path = path.substring(1);
      }
    }
    // On a missing path or file nothing is written to the response; the reason only goes to
    // standard output.
    if (path.length() == 0) {
      System.out.println("Unzip servlet " + VERSION + " " + COPYRIGHT);
      System.out.println("Could not get a path");
      return;
    }
    if (fileName.length() == 0) {
      System.out.println("Unzip servlet " + VERSION + " " + COPYRIGHT);
      System.out.println("Could not get a file");
      return;
    }
    if (type.length() == 0) {
      // Uses the dotted path before preparePath, so the extension is the text after the last dot.
      type = Mime.getMimeType(path);
    }
    response.setContentType(type);
    String expires = this.getInitParameter(EXPIRES);
    if (expires != null) {
      // Stays -1 if parsing fails, so invalid, zero or negative values set no headers; 3600 gives
      // Expires of now plus 3,600,000 ms and max-age=3600.
      long secs = -1;
      try {
        secs = Long.parseLong(expires);
      } catch (Exception e) {
      }
      if (secs > 0) {
        response.setDateHeader("Expires", new Date().getTime() + secs * 1000);
        response.setHeader("Cache-Control", "max-age=" + secs);
      }
    }

    File zip = fileFromQuery ? this.lookupWebFile(fileName) : this.lookupFile(fileName);
    if (zip == null) {
      System.out.println("Unzip servlet " + VERSION + " " + COPYRIGHT);
      System.out.println("Could not get a file");
      return;
    }
    ServletOutputStream out = response.getOutputStream();
    // Must follow the Mime lookup and precede dumpEntry, which looks up the slash form in the
    // archive.
    path = this.preparePath(path);
    this.dumpEntry(zip, path, out, response);
  }

  public String getServletInfo() {
    return "Unzip servlet " + VERSION + " " + COPYRIGHT;
  }

  // turns every dot except the last one (the extension) into a slash
  private String preparePath(String source) {
    StringBuffer cooked = new StringBuffer("");
    // "docs.index.html" has lastDot 10, so it becomes "docs/index.html"; with no dot lastDot is -1
    // and the text is unchanged.
    int lastDot = source.lastIndexOf(".");
    for (int i = 0; i < source.length(); i++) {
      char s = source.charAt(i);
      if ((s == '.') && (i != lastDot)) {
        cooked.append("/");
      } else {
        cooked.append(s);
      }
    }
    return cooked.toString();
  }

  private String getFromQuery(String queryString, String key) {
    if (queryString == null) {
      return "";
    }
    int b, e;
    // The key is found anywhere by indexOf; the value runs to the next '&' or the end, and a
    // missing query or key gives "", which doGet treats as absent.
    if ((b = queryString.indexOf(key)) < 0) {
      return "";
    }
    queryString = queryString.substring(b + key.length());
    if ((e = queryString.indexOf("&")) < 0) {
      return this.decode(queryString);
    }
    return this.decode(queryString.substring(0, e));
  }

  private void dumpEntry(File file, String name, OutputStream out,
      HttpServletResponse response) throws IOException {
    ZipFile zipFile = new ZipFile(file);

    try {
      ZipEntry entry = zipFile.getEntry(name);
      if (entry == null) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      InputStream in = zipFile.getInputStream(entry);
      byte[] buffer = new byte[BUFFER_SIZE];
      int howMuch;
      // getSize returns -1 when unknown, so Content-Length is set only for a positive size, cast
      // to int.
      long entrySize = entry.getSize();
      if (entrySize > 0) {
        response.setContentLength((int) entrySize);
      }
      while ((howMuch = in.read(buffer)) != -1) {
        out.write(buffer, 0, howMuch);
      }
      in.close();
    } finally {
      // Closes the archive even when sendError or a write throws.
      zipFile.close();
    }
  }

  private void rewriteStreams(InputStream in, ZipOutputStream out, long size)
      throws IOException {
    byte[] buf = new byte[BUFFER_SIZE];
    // Copies size bytes from in to out in BUFFER_SIZE chunks.
    while (size > 0) {
      int l = in.read(buf);
      out.write(buf, 0, l);
      size -= l;
    }
  }

  // URL-decodes '+' and %XX sequences, the bytes as UTF-8
  private String decode(String src) {
    char c, d;
    StringBuffer sb = new StringBuffer(0);
    for (int i = 0; i < src.length(); i++) {
      if ((c = src.charAt(i)) == '+') {
        sb.append(' ');
      } else if ((c == '%') && (i + 2 < src.length())) {
        c = 0;
        d = 0;
        for (int count = 0; count < 2; count++) {
          c *= 16;
          d = src.charAt(++i);
          if ((d >= '0') && (d <= '9')) {
            c += (d - '0');
          } else if (((d >= 'A') && (d <= 'F')) || ((d >= 'a') && (d <= 'f'))) {
            switch (d) {
            case 'A':
            case 'a':
              c += 10;
              break;
            case 'B':
            case 'b':
              c += 11;
              break;
            case 'C':
            case 'c':
              c += 12;
              break;
            case 'D':
            case 'd':
              c += 13;
              break;
            case 'E':
            case 'e':
              c += 14;
              break;
            case 'F':
            case 'f':
              c += 15;
              break;
            }
          } else {
            break;
          }
        }
        sb.append(c);
      } else {
        sb.append(c);
      }
    }
    // Each decoded char below 256 becomes one byte, then the bytes are read as UTF-8, so "%C3%A9"
    // becomes "é".
    return new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
  }

  private File lookupFile(String name) {
    File f = new File(name);
    if (f.isAbsolute()) {
      return f;
    }
    // Relative names resolve against the web application's real root path.
    return new File(context.getRealPath("/"), name);
  }

  // resolves a requested name inside the web application root
  private File lookupWebFile(String name) throws IOException {
    String root = context.getRealPath("/");
    // Both sides are canonical, so ".." and links are resolved before the check; with no real path
    // the base is the working directory.
    File base = new File(root == null ? "" : root).getCanonicalFile();
    File f = new File(base, name).getCanonicalFile();
    // Path.startsWith compares whole name components, so a name resolving outside base gives null.
    if (!f.toPath().startsWith(base.toPath())) {
      return null;
    }
    return f;
  }
}
