/*
 * Each call builds its body from the form string, or from the fields and the file, and declares a
 * fixed content length before writing. It then hands the connection to readResponse for the status
 * check, the header capture and the body. The connection is disconnected in a finally block
 * whether or not that succeeds. setRequestHeaders runs after the default Content-Type is set, so a
 * caller's header of that name replaces it.
 */
package net.almevan.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import net.almevan.log.Log;

/**
 * Plain HTTP client calls over HttpURLConnection: a form POST and a multipart file upload. Both
 * send the given request headers, fill the given response header map (each key asked gets the
 * response's value for that header, or null) and return the response body. A response code of
 * 400 or more throws an IOException.
 */
public class HttpUtils {

  private static final String CRLF = "\r\n";

  /**
   * Returns the parameters as "name=value" pairs joined by '&', both URL-encoded in UTF-8.
   */
  public static String constructPostParameters(Map<String, String> parameters) {
    StringBuffer sb = new StringBuffer();
    Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, String> entry = it.next();
      // The '&' goes before every pair but the first. Example: {a: "x y", b: null} gives a=x+y&b=,
      // because a null value leaves the name with an empty value.
      if (sb.length() > 0) {
        sb.append('&');
      }
      sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=');
      if (entry.getValue() != null) {
        sb.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
      }
    }
    return sb.toString();
  }

  /**
   * POSTs the form-encoded data to the URL.
   */
  public static byte[] performHTTPPost(String url, String postData, Map<String, String> requestHeaders,
      Map<String, Object> responseHeaders, Log log) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      setRequestHeaders(conn, requestHeaders);
      // Null data sends an empty body. The length is counted in UTF-8 bytes, not characters, so
      // "é" counts as 2.
      byte[] data = (postData == null ? "" : postData).getBytes("UTF-8");
      conn.setFixedLengthStreamingMode(data.length);
      OutputStream os = conn.getOutputStream();
      os.write(data);
      // The body stream is closed before the response is asked for.
      os.close();
      return readResponse(conn, url, responseHeaders, log);
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Uploads the file as multipart/form-data: one part per form field, then the file itself as the
   * part named "file".
   */
  public static byte[] uploadFile(String filePath, String url, Map<String, String> formFields,
      Map<String, Object> requestHeaders, Map<String, Object> responseHeaders, Log log) throws IOException {
    File file = new File(filePath);
    // The boundary is the current time in hex after a fixed prefix.
    String boundary = "----FRPBoundary" + Long.toHexString(System.currentTimeMillis());

    StringBuffer head = new StringBuffer();
    Iterator<Map.Entry<String, String>> it = formFields.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, String> entry = it.next();
      head.append("--").append(boundary).append(CRLF);
      head.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append('"').append(CRLF);
      head.append("Content-Type: text/plain; charset=UTF-8").append(CRLF).append(CRLF);
      // A null field value becomes an empty part. A null formFields map throws
      // NullPointerException.
      head.append(entry.getValue() == null ? "" : entry.getValue()).append(CRLF);
    }
    head.append("--").append(boundary).append(CRLF);
    head.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append('"').append(CRLF);
    head.append("Content-Type: application/octet-stream").append(CRLF).append(CRLF);
    byte[] headBytes = head.toString().getBytes("UTF-8");
    // The tail's leading CRLF ends the file data, and the closing boundary carries the extra "--".
    byte[] tailBytes = (CRLF + "--" + boundary + "--" + CRLF).getBytes("UTF-8");

    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      setRequestHeaders(conn, requestHeaders);
      // The declared length is the header, file and tail bytes added together. The file must not
      // change size while it is sent; otherwise writing too many or too few bytes makes the
      // connection throw an IOException.
      conn.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);
      OutputStream os = conn.getOutputStream();
      os.write(headBytes);
      InputStream is = new FileInputStream(file);
      try {
        copy(is, os);
      } finally {
        is.close();
      }
      os.write(tailBytes);
      os.close();
      log.debug("Uploaded " + file.length() + " bytes of " + filePath + " to " + url);
      return readResponse(conn, url, responseHeaders, log);
    } finally {
      conn.disconnect();
    }
  }

  private static void setRequestHeaders(HttpURLConnection conn, Map<String, ?> headers) {
    if (headers == null) {
      return;
    }
    Iterator<? extends Map.Entry<String, ?>> it = headers.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, ?> entry = it.next();
      // Null values are skipped, and the rest are sent through toString(), so values of any type
      // fit.
      if (entry.getValue() != null) {
        conn.setRequestProperty(entry.getKey(), entry.getValue().toString());
      }
    }
  }

  private static byte[] readResponse(HttpURLConnection conn, String url, Map<String, Object> responseHeaders,
      Log log) throws IOException {
    // Asking for the code sends the request. An error code throws before responseHeaders is
    // touched, so that map keeps its old values.
    int code = conn.getResponseCode();
    log.debug("HTTP " + code + " from " + url);
    if (code >= 400) {
      throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + " from " + url);
    }
    if (responseHeaders != null) {
      // Only keys already in the map are filled, and a header the response lacks is stored as
      // null. Putting a value for an existing key does not disturb the key iteration.
      Iterator<String> keys = responseHeaders.keySet().iterator();
      while (keys.hasNext()) {
        String key = keys.next();
        responseHeaders.put(key, conn.getHeaderField(key));
      }
    }
    // The whole body is held in memory.
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    InputStream is = conn.getInputStream();
    try {
      copy(is, body);
    } finally {
      is.close();
    }
    return body.toByteArray();
  }

  private static void copy(InputStream is, OutputStream os) throws IOException {
    byte[] buf = new byte[8192];
    int n;
    // Neither stream is closed here; the callers close them.
    while ((n = is.read(buf)) != -1) {
      os.write(buf, 0, n);
    }
  }
}
