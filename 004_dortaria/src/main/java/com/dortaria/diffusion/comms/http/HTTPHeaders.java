package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.nio.ByteBuffer;

/**
 * Representation of an HTTP response header section.
 *
 */
public final class HTTPHeaders {

  private static final int MAX_HEADER_LINE_LENGTH = 4096;

  private static final char CR = '\r';
  private static final char LF = '\n';

  /**
   * Read ascii string or error.
   * Returns <code>null</code> if it was unable to read data as more than what is in buffer is required.
   *
   * @param buffer buffer to read from
   * @return parsed headers
   * @throws ParseHTTPException if buffer contains invalid content
   */
  public static HTTPHeaders parseBuffer(ByteBuffer buffer) throws ParseHTTPException {
    int line = 0;
    int lastHeader = 0;
    // At least two bytes are needed, because a CR is always read together with the byte after it.
    while (buffer.remaining() >= 2) {
      int b = buffer.get();
      if (b == CR) {
        char nl = (char) buffer.get();
        if (nl == LF) {
          int p = buffer.position();
          // A CRLF immediately after the previous line's CRLF is the blank line that ends the
          // headers.
          if (p == lastHeader + 2) {
            if (line == 0) {
              throw parseHTTPException("No HTTP status line", line);
            }
            // got last header.
            // we store whole content of headers in the object anyway
            byte[] result = new byte[p];
            // Offsets are absolute, so the headers must start at index 0 of the buffer.
            buffer.rewind();
            buffer.get(result);

            // The count includes the blank line, so starts has one entry per CRLF.
            return new HTTPHeaders(CharsetUtils.asciiToString(result), line + 1);
          }
          else {
            // got header line.
            lastHeader = p;
            line++;
          }
        }
        else {
          throw parseHTTPException("CR without LF", line);
        }
      }
      else if (buffer.position() - lastHeader > MAX_HEADER_LINE_LENGTH) {
        throw parseHTTPException("HTTP header is too long", line);
      }
    }
    // got so far, but there was no end yet.
    buffer.position(buffer.limit());
    return null;
  }

  private static ParseHTTPException parseHTTPException(String message, int line) {
    return new ParseHTTPException(message + " at line " + line);
  }

  private final int[] starts;

  private final String data;

  private HTTPHeaders(String data, int lineCount) {
    this.data = data;
    int[] ss = new int[lineCount];
    int l = 0;
    for (int i = 0; i < data.length(); i++) {
      if (data.charAt(i) == CR) {
        assert data.charAt(i + 1) == LF;
        // starts[k] is the offset just after the k-th CRLF. For "HTTP/1.1 200 OK\r\nA:b\r\n\r\n",
        // starts is [17, 22, 24].
        ss[l] = i + 2;

        l++;
      }
    }
    this.starts = ss;
  }

  /**
   * @return get status line (first line of headers)
   */
  public String getStatusLine() {
    return data.substring(0, starts[0] - 2);
  }

  /**
   * Get specific header from header data.
   *
   * @param key case-insensitive key to find
   * @return the value for key or null
   */
  public String find(String key) {
    // The last entry is the end of the data, not a line. The status line is never matched, and the
    // first matching header wins.
    for (int i = 0; i < (starts.length - 1); i++) {
      int s = starts[i];
      if (data.regionMatches(true, s, key, 0, key.length())) {
        String value = data.substring(s + key.length(), starts[i + 1] - 2);
        return value.trim();
      }
    }
    return null;
  }
}
