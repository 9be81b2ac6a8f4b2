package com.lanbetra.unzip;

import java.net.URLConnection;

public class Mime {
  private static final String DEFAULT_TYPE = "application/octet-stream";

  // the content type for the extension of the given name
  public static String getMimeType(String name) {
    String type = URLConnection.getFileNameMap().getContentTypeFor(name);
    return type == null ? DEFAULT_TYPE : type;
  }
}
