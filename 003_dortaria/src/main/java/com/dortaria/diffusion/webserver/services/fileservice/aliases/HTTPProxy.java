package com.dortaria.diffusion.webserver.services.fileservice.aliases;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.IOUtils;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPRequestImpl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * The HTTPProxy class (forwards the request).
 */
public class HTTPProxy {
    /**
     * Forwards a request to one fixed destination URL and writes the whole upstream response,
     * status line, headers and body, back as a single buffer.
     */
    private final String theSourceURL;
    private final URL    theDestURL;
    /**
     * Stays null until addHeader is first called; getHeaders returns null until then.
     */
    private Properties   theHeaders    = null;
    private Object       theAttachment = null;

    /**
     * Constructor.
     *
     * @param sourceURL
     * @param destURL
     * @throws DiffusionException
     *             if destURL is not a valid URL.
     */
    public HTTPProxy(String sourceURL, String destURL) throws DiffusionException {
        theSourceURL = sourceURL;

        try {
            theDestURL = new URL(destURL);
        } catch (MalformedURLException e) {
            throw new DiffusionException("Invalid URL [" + destURL + "]");
        }
    }

    /**
     * getSourceURL().
     *
     * @return a formatted string representing the source URL.
     */
    public String getSourceURL() {
        return theSourceURL;
    }

    /**
     * getDestURL().
     *
     * @return the destination URL.
     */
    public URL getDestURL() {
        return theDestURL;
    }

    /**
     * addHeader.
     *
     * @param key
     *            the Key into the property map.
     * @param value
     *            the value of that property.
     */
    public void addHeader(String key, String value) {
        if (theHeaders == null) {
            theHeaders = new Properties();
        }

        theHeaders.put(key, value);
    }

    /**
     * attach.
     *
     * @param attachment
     *            the Attached data.
     */
    public void attach(Object attachment) {
        theAttachment = attachment;
    }

    /**
     * attachment.
     *
     * @return Object associated attached object.
     */
    public Object attachment() {
        return theAttachment;
    }

    /**
     * @return properties.
     */
    public Properties getHeaders() {
        return theHeaders;
    }

    /**
     * processRequest.
     *
     * @param request
     *            The HTTP Request object.
     * @throws IOException
     *            thrown on I/O etc errors.
     * @throws DiffusionException
     *             thrown on server logic errors.
     * @throws APIException
     *             if the response cannot be written.
     */
    public void processRequest(HTTPRequestImpl request) throws IOException, DiffusionException, APIException {
        // The upstream request is always a GET, whatever the incoming method, carrying only the
        // headers given through addHeader.
        final URLConnection connection = getURLConnection(getDestURL());
        final Properties headers = getHeaders();

        // Add the specified headers
        if (headers != null) {
            final Enumeration<Object> em = headers.keys();

            while (em.hasMoreElements()) {
                final String key = (String) em.nextElement();
                connection.addRequestProperty(key, headers.getProperty(key));
            }
        }

        BufferedInputStream inputStream = null;
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            // Any Content-Encoding is taken as gzip, the only encoding asked for in getURLConnection,
            // and the body is decompressed before it is copied.
            if (connection.getContentEncoding() == null) {
                inputStream = new BufferedInputStream(connection.getInputStream());
            } else {
                inputStream = new BufferedInputStream(new GZIPInputStream(connection.getInputStream()));
            }

            // Read the body first, so that its length as sent is known before the headers.
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[2048];

            for (int bytesRead = inputStream.read(buffer, 0, 2048); bytesRead != -1; bytesRead = inputStream.read(buffer, 0, 2048)) {
                body.write(buffer, 0, bytesRead);
            }

            // Header field 0 is the status line, e.g. "HTTP/1.1 200 OK", which has no key.
            outputStream.write(connection.getHeaderField(0).getBytes("UTF-8"));
            outputStream.write(HTTPConstants.CRLF);

            // The body is sent decompressed and de-chunked, so give its length as sent
            outputStream.write(HTTPConstants.CONTENT_LENGTH_BYTES);
            outputStream.write(Integer.toString(body.size()).getBytes("UTF-8"));
            outputStream.write(HTTPConstants.CRLF);

            // Add all the other headers
            for (int i = 1;; i++) {
                // Walks indices from 1 until a null key or value marks the end of the header list.
                final String headerName = connection.getHeaderFieldKey(i);
                final String headerValue = connection.getHeaderField(i);

                if (headerName != null && headerValue != null) {
                    if ("Content-Length".equalsIgnoreCase(headerName) || "Content-Encoding".equalsIgnoreCase(headerName)
                            || "Transfer-Encoding".equalsIgnoreCase(headerName)) {
                        continue;
                    }
                    outputStream.write(headerName.getBytes("UTF-8"));
                    outputStream.write(":".getBytes("UTF-8"));
                    outputStream.write(headerValue.getBytes("UTF-8"));
                    outputStream.write(HTTPConstants.CRLF);

                } else {
                    break;
                }
            }

            // Add the CRLF to finish the headers
            outputStream.write(HTTPConstants.CRLF);

            // Add the body
            body.writeTo(outputStream);

        } finally {
            IOUtils.close(inputStream);
            IOUtils.close(outputStream);
            ((HttpURLConnection) connection).disconnect();
        }

        // Nothing reaches the client until the whole upstream response has been read into memory;
        // it is then sent as one buffer, flipped so reading starts at 0.
        final ByteBuffer response = ByteBuffer.allocate(outputStream.size());

        response.put(outputStream.toByteArray());
        response.flip();

        request.writeResponse(response);
    }

    /**
     * getURLConnection.
     *
     * @param url
     *            a URL used to connect to the host.
     * @return a URLConnection object used to fill in the Headers and the body
     * @throws IOException
     *             thrown on I/O etc errors.
     */
    private URLConnection getURLConnection(URL url) throws IOException {

        final URLConnection connection = url.openConnection();

        //
        // Lock down the request mechanism artificially.
        ((HttpURLConnection) connection).setRequestMethod("GET");
        connection.setDoInput(true);
        // Caching is off, so every request goes to the destination.
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        // This is why a response with a content encoding is read through GZIPInputStream.
        connection.setRequestProperty("Accept-Encoding", "gzip");
        return connection;
    }
}
