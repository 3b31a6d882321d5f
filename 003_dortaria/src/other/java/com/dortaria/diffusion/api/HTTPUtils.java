package com.dortaria.diffusion.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * A set of static utility methods for use with HTTP transports.
 */
public final class HTTPUtils {
    /**
     * Read in an a single HTTP header.
     *
     * @param is Input stream.
     *
     * @return Single read HTTP header.
     *
     * @throws IOException If there is a I/O failure whilst reading.
     */
    public static String readHttpHeader(InputStream is) throws IOException {
        StringBuilder buf = new StringBuilder(50);

        // A CRLF straight away gives an empty string, the blank line that ends an HTTP header
        // block.
        int nextByte = is.read();
        while (true) {
            if (nextByte == -1) {
                throw new IOException("Unexpected EOF");
            }
            // Only CRLF ends a line. A bare LF is kept as a character, and a CR followed by
            // anything else fails.
            if (nextByte == '\r') {
                if (is.read() != '\n') {
                    throw new IOException("Missing CRLF");
                }

                return buf.toString();
            }

            // Each byte becomes one char with its ISO-8859-1 value, so multi-byte UTF-8 is not
            // decoded.
            buf.append((char) nextByte);
            nextByte = is.read();

            // Limit the length of a single header
            if (buf.length() > 128) {
                // At most 128 characters are returned. A 129th character fails here even when a
                // CRLF would follow it.
                throw new IOException(
                    "HTTP header is too long: " + buf);
            }
        }
    }

    /**
     * Post to a Connector via the supplied URL with the given request
     * properties.
     *
     * @param url URL
     * @param properties Properties
     * @throws IOException In the event of an I/O failure.
     * @return First line of the response body
     */
    public static String processRequest(URL url, Properties properties)
        throws IOException {
        // Properties are set before the body is written, and the request is sent before the
        // response is read.
        URLConnection urlConnection = getURLConnection(url, properties);

        writeURLConnection(urlConnection);

        return processConnectionResponse(urlConnection);
    }

    /**
     * Write an URL Connection.
     *
     * @param urlConnection URL Connection.
     * @throws IOException In the event of an I/O failure.
     */
    public static void writeURLConnection(URLConnection urlConnection)
        throws IOException {
        // An empty write and flush is enough as no data is sent
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
        writer.print("");
        writer.flush();
        writer.close();
    }

    /**
     * Process the URL Connection's Response.
     *
     * @param urlConnection URL Connection.
     * @return First line of the URL Connection Response.
     * @throws IOException In the event of an I/O failure.
     */
    public static String processConnectionResponse(URLConnection urlConnection)
        throws IOException {
        BufferedReader reader = null;
        try {
            // Any content encoding is treated as gzip
            String contentEncoding = urlConnection.getContentEncoding();

            if (contentEncoding == null) {
                reader =
                    new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
            } else {
                // GZIPInputStream reads the gzip header on construction, so a body in any other
                // encoding fails here with an IOException.
                reader =
                    new BufferedReader(new InputStreamReader(
                        new GZIPInputStream(urlConnection.getInputStream())));
            }

            // Only the first line is returned, and an empty body gives null. The text is decoded
            // with the platform default charset.
            return reader.readLine();
        } finally {
            IOUtils.close(reader);
        }
    }

    /**
     * Return a URL Connection.
     *
     * @param url URL.
     * @param properties Connection properties.
     * @return URL Connection.
     * @throws IOException In the event of an I/O failure.
     */
    public static URLConnection getURLConnection(URL url,
        Properties properties) throws IOException {
        // Only HTTP and HTTPS URLs work here, because the cast to HttpURLConnection below throws
        // ClassCastException for any other scheme.
        URLConnection urlConnection = url.openConnection();

        ((HttpURLConnection) urlConnection).setRequestMethod("POST");

        // Required so that writeURLConnection can call getOutputStream without it throwing.
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestProperty("Content-Type", "text/plain");
        urlConnection.setRequestProperty("type", "J");
        // Matches processConnectionResponse, which unzips any response that has a content
        // encoding.
        urlConnection.setRequestProperty("Accept-Encoding", "gzip");

        if (properties != null) {
            // All the properties in here must be strings
            Enumeration<?> enumeration = properties.propertyNames();

            while (enumeration.hasMoreElements()) {
                String nextProperty = (String) enumeration.nextElement();

                // setRequestProperty replaces an earlier value, so an entry here overrides the
                // fixed headers above. Keys listed only in the defaults take their value from
                // there, because getProperty() reads the defaults too.
                urlConnection.setRequestProperty(
                    nextProperty,
                    properties.getProperty(nextProperty));
            }
        }

        return urlConnection;
    }
}
