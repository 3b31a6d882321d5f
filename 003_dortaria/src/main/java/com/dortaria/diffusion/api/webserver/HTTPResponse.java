package com.dortaria.diffusion.api.webserver;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.http.HTTPByteRange;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.helpers.HTMLCompressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * general class for returning an HTTP response to a client
 *
 */
public class HTTPResponse
{
    /** Date formatter that is thread local */
    private static final ThreadLocal<DateFormat> MODIFIED_DATE_FORMAT =
        new ThreadLocal<DateFormat>()
        {
            // SimpleDateFormat is not thread-safe, so each thread gets its own instance. The
            // English locale and GMT zone give the fixed HTTP date form; for example, 0L formats
            // as "Thu, 01 Jan 1970 00:00:00 GMT".
            protected DateFormat initialValue()
            {
                final DateFormat format =
                    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                return format;
            }
        };


    /** Compressors that are thread local */
    private static final ThreadLocal<HTMLCompressor> theCompressors =
        new ThreadLocal<HTMLCompressor>()
        {
            // One compressor per thread, reused across responses; generateResponse resets it
            // before each use.
            protected HTMLCompressor initialValue()
            {
                return new HTMLCompressor();
            }
        };

    public static final String RANGE =
        "range";

    public static final String RANGE_PREFIX =
        "bytes=";

    public static final String CONTENT_LENGTH =
         "Content-Length";

    public static final String CONTENT_TYPE  =
        "Content-Type";

    public static final String CACHE_CONTROL =
        "Cache-Control";

    public static final String TRANSFER_ENCODING_BYTES =
        "Transfer-Encoding";

    public static final String LAST_MODIFIED =
        "Last-Modified";

    public static final String LOCATION =
        "Location";

    public static final String CONTENT_ENCODING =
        "Content-Encoding";

    public static final String ETAG_BYTES =
        "ETag";

    public static final String SERVER =
        "Server";

    public static final String SET_COOKIE_HEADER =
        "Set-Cookie";
    public static final String CONNECTION =
        "Connection";
    public static final String ACCECPT_RANGES =
        "Accept-Ranges";
    public static final String CONTENT_RANGE =
        "Content-Range";

    private int theResponseCode = 200;
    private HTTPByteRange theByteRange;
    private boolean isCompressionEnabled = false;
    private boolean isChunkedEncoded = false;
    private boolean isHeadResponse = false;
    private HashMap<String,String> theHeaders;
    private ByteBuffer theContentBuffer = null;

    /***************************************************************************
     * default constructor
     **************************************************************************/
    public HTTPResponse ()
    {
        // Every response starts with Content-Type text/html, so one is always sent unless it is
        // replaced or removed.
        theHeaders = new HashMap<String,String> (5);
        setMimeType ("text/html");
    }


    /**
     * Returns true if compression is enabled.
     *
     * @return true if compression is enabled.
     */
    public boolean isCompressionEnabled()
    {
        return isCompressionEnabled;
    }


    /***************************************************************************
     * sets the mime type (content type) header
     *
     * @param header
     *            set the mime type header to this value
     **************************************************************************/
    public void setMimeType (String header)
    {
        theHeaders.put (CONTENT_TYPE, header);
    }

    /**
     * Set the response code
     *
     * @param responseCode
     *            the response code
     **************************************************************************/
    public void setResponseCode (int responseCode)
    {
        theResponseCode = responseCode;
    }

    /**
     * Set a flag to say that this is a response to a HEAD request
     **************************************************************************/
    public void setHeadResponse()
    {
        isHeadResponse = true;
    }

    /**
     * Sets if the response returned will be compressed
     *
     * @param enabled
     *            enables compression on the response. Defaults to false.
     **************************************************************************/
    public void setCompressionEnabled (boolean enabled)
    {
        // The flag and the Content-Encoding header are kept in step; generateResponse checks only
        // the flag.
        isCompressionEnabled = enabled;
        if (enabled)
        {
            theHeaders.put (CONTENT_ENCODING, "gzip");
        }
        else
        {
            theHeaders.remove (CONTENT_ENCODING);
        }
    }

    /**************************************************************************
     * sets the last modified date header
     *
     * @param date
     *            a long which specifies the milliseconds since January 1, 1970
     *            UTC to set this header to
     *************************************************************************/
    public void setLastModifiedDate (long date)
    {
        // The argument is milliseconds since the epoch, not seconds.
        theHeaders.put (LAST_MODIFIED, MODIFIED_DATE_FORMAT.get().format (date));
    }

    /***************************************************************************
     * Set an arbitrary header
     *
     * @param header
     *            the header to set
     * @param value
     *            the value to set this header to
     **************************************************************************/
    public void setHeader (String header, String value)
    {
        theHeaders.put (header, value);
    }

    /**
     * Remove a header
     *
     * @param header
     *            the header to remove
     * @return the previous value of the header or <code>null</code>
     **************************************************************************/
    public String removeHeader (String header)
    {
        return theHeaders.remove (header);
    }

    /**************************************************************************
     * set the Etag header (HTTP Supports adding Etags (effectively a unique ID)
     * to the headers returned so browsers can cache this
     *
     * @param etag
     *            the value to set this header to
     *************************************************************************/
    public void setETag (String etag)
    {
        theHeaders.put (ETAG_BYTES, etag);
    }

    /**
     * Returns the live map, so changes made by the caller go straight into the generated headers.
     */
    public HashMap<String,String> getHeaders()
    {
        return theHeaders;
    }

    /***************************************************************************
     * set the connection header to keep-alive. Basically this tells the
     * browser to use a single TCP connection per HTTP session to speed up
     * transfers
     **************************************************************************/
    public void setConnectionKeepAlive ()
    {
        theHeaders.put (CONNECTION, "Keep-Alive");
    }


    public void setConnectionClose ()
    {
        theHeaders.put (CONNECTION, "close");
    }

    /**
     * Set the cache control to <il>no-store, no-cache</il>
     **************************************************************************/
    public void setNoCache ()
    {
        theHeaders.put (CACHE_CONTROL, "no-store, no-cache");
    }

    /***************************************************************************
     * set the transfer encoding to chunked.
     **************************************************************************/
    public void setChunkedEncoding ()
    {
        theHeaders.put (TRANSFER_ENCODING_BYTES,
                        "chunked");
        isChunkedEncoded = true;
    }

    /***************************************************************************
     * sets a generic Cookie header (and tells the browser to store this cookie)
     *
     * @param token
     *            the session token
     **************************************************************************/
    public void setCookie (String token)
    {
        theHeaders.put (SET_COOKIE_HEADER, token);
    }

    /**
     * Set the server header to <il>Diffusion</il> and the version
     ***************************************************************************/
    public void setServer ()
    {
        theHeaders.put (SERVER, "Diffusion " + DiffusionVM.getProductVersion());
    }

    /***************************************************************************
     * set the CORS Response header to allow cross-domain data access between
     * servers
     *
     * @param origins the origin that is allowed to share data with this server
     **************************************************************************/
    public void setCorsResponseOrigin (String origins)
    {
        theHeaders.put ("Access-Control-Allow-Origin", origins);
    }

    /***************************************************************************
     * set the content length. This should normally be set by the code which
     * builds the response (it should look at the payload bytes size, then set it
     * accordingly)
     *
     * @param len
     *            the length in bytes
     **************************************************************************/
    public void setContentLength (int len)
    {
        // Overwrites any earlier value; generateResponse also overwrites it from the body, so a
        // value set here survives only a chunked body that is compressed or has no range.
        theHeaders.put (CONTENT_LENGTH, Integer.toString (len));
    }


    /*************************************************************************
     * Set the byte range of the response and mark it as partial content
     *
     * @param range The <code>HTTPByteRange</code> to set
     ************************************************************************/
    public void setContentRange (HTTPByteRange range)
    {
        // Forces 206 at once; generateResponse may still turn it into 416 when the range does not
        // fit the body.
        setResponseCode (206);
        theByteRange = range;
        theHeaders.put(ACCECPT_RANGES, "bytes");
    }

    /**
     * Generate the bytes for the response.
     *
     * @return the stream containing the response
     */
    private ByteArrayOutputStream generateResponse()
        throws IOException
    {
        return generateResponse (false);
    }

    /**
     * Generate the bytes for the response
     *
     * @param headersOnly
     *            generate the headers only.
     * @return the stream containing the response
     */
    private ByteArrayOutputStream generateResponse (boolean headersOnly)
        throws IOException
    {
        // The branch order matters. Compression takes precedence over a byte range, and the range
        // block below runs only when nothing was compressed. A chunked body gets no
        // Content-Length.
        byte[] compressedBytes = null;

        // Calculate the content length
        if (theContentBuffer == null)
        {
            setContentLength (0);
        }
        else if (isCompressionEnabled)
        {
            final HTMLCompressor hc = theCompressors.get();
            hc.reset();
            final int size = hc.compress (theContentBuffer);
            if (!isChunkedEncoded)
            {
                setContentLength (size);
            }
            compressedBytes = hc.getCompressedBytes();
        }
        else if (theByteRange != null)
        {
            theHeaders.put(CONTENT_RANGE, theByteRange.getResponseRange());
        }
        else if (!isChunkedEncoded)
        {
            // Counts from position to limit; for example, position 0 and limit 1024 gives "1024".
            setContentLength (theContentBuffer.remaining());
        }

        if (compressedBytes == null && theByteRange != null && theContentBuffer != null)
        {
            // Satisfiability is judged against the buffer limit, the end of the real data, not
            // against its capacity.
            int length = theContentBuffer.limit();
            if (theByteRange.isSatisfiable(length))
            {
                // Set the range in the buffer and calculate the limit of the buffer
                theByteRange.setBufferRange(theContentBuffer);
                // setBufferRange has changed the buffer bounds, so the earlier length is replaced
                // by the range size.
                setContentLength(theByteRange.getSize());
            }
            else
            {
                // An unsatisfiable range becomes 416, and its Content-Range header is dropped.
                setResponseCode(416);
                theHeaders.remove(CONTENT_RANGE);
            }
        }

        // Initial size only; the stream grows as headers and body are written.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream (100);


        // write top line (reply code line)
        if (theResponseCode == 200 ||
            theResponseCode == 206 ||
            theResponseCode == 401 ||
            theResponseCode == 416)
        {
            // custom responses for 200,206,401,416
            if (theResponseCode == 200)
            {
                baos.write (HTTPConstants.HTTP_200_RESPONSE_BYTES);
            }
            else if (theResponseCode == 206)
            {
                baos.write (HTTPConstants.HTTP_206_RESPONSE_BYTES);
            }
            else if (theResponseCode == 401)
            {
                baos.write (HTTPConstants.HTTP_401_RESPONSE_BYTES);
            }
            else if (theResponseCode == 416)
            {
                baos.write (HTTPConstants.HTTP_416_RESPONSE_BYTES);
            }
        }
        else
        {
            // For example, code 404 gives "HTTP/1.1 404" with no reason text after it.
            baos.write ("HTTP/1.1".getBytes());
            baos.write (String.format (" %d", theResponseCode).getBytes());
        }

        baos.write (HTTPConstants.CRLF);

        // write out the headers from the list
        for (final Map.Entry<String,String> headerEntry : theHeaders.entrySet())
        {
            baos.write (headerEntry.getKey().getBytes());
            baos.write (":".getBytes());
            baos.write (headerEntry.getValue().getBytes());
            baos.write (HTTPConstants.CRLF);
        }

        // write end of header marker
        baos.write (HTTPConstants.CRLF);

        // HEAD and headers-only output keep the Content-Length computed above but send no body
        // bytes.
        if (!headersOnly && theContentBuffer != null && !isHeadResponse)
        {
            // Write out the content from either the buffer or compressed
            if (compressedBytes != null)
            {
                if (isChunkedEncoded)
                {
                    baos.write (Integer.toHexString (compressedBytes.length).getBytes());
                    baos.write (HTTPConstants.CRLF);
                }
                baos.write (compressedBytes);
                if (isChunkedEncoded)
                {
                    baos.write (HTTPConstants.CRLF);
                }
            }
            else
            {
                if (isChunkedEncoded)
                {
                    // The body is sent as a single chunk: size in hex, CRLF, data, CRLF. For
                    // example, a limit of 255 writes "ff".
                    baos.write (Integer.toHexString (theContentBuffer.limit()).getBytes());
                    baos.write (HTTPConstants.CRLF);
                }
                // Relative gets move the buffer position to its limit, so a second generation from
                // the same body sees no remaining bytes.
                while (theContentBuffer.hasRemaining())
                {
                    baos.write (theContentBuffer.get());
                }

                if (isChunkedEncoded)
                {
                    baos.write (HTTPConstants.CRLF);
                }
            }
        }


        return baos;
    }

    /***************************************************************************
     * Generate the response and copy it into the given buffer, which the server
     * code will transmit to the client.
     *
     * @param buffer
     *            the buffer to copy the response into
     * @throws IOException 
     **************************************************************************/
    public void populateResponseBuffer (ByteBuffer buffer) throws IOException
    {
        // Nothing is flipped here; the caller's buffer must have room for the whole response, or
        // NIO put throws BufferOverflowException.
        buffer.put (generateResponse ().toByteArray());
    }

    /***************************************************************************
     * Generate the response. This will return a <code>ByteBuffer</code>
     * that the server code will transmit to the client.
     *
     * @return the encoded response as a <code>ByteBuffer</code>
     * @throws IOException 
     **************************************************************************/
    public ByteBuffer generateResponseBuffer() throws IOException
    {
        final ByteArrayOutputStream os = generateResponse ();
        // Sized exactly to the output and flipped, so the buffer is ready to read from position 0.
        final ByteBuffer buffer =  ByteBuffer.allocate (os.size());
        buffer.put (os.toByteArray());
        buffer.flip();
        return buffer;
    }

    /***************************************************************************
     * Generate the response. This will return a <code>ByteBuffer</code>
     * that the server code will transmit to the client.
     *
     * @param headersOnly
     *            generate the headers only.
     *
     * @return the encoded response as a <code>ByteBuffer</code>
     **************************************************************************/
    public ByteBuffer generateResponseBuffer (boolean headersOnly) throws IOException
    {
        // With the full body requested, this is the same as the no-argument form.
        if (!headersOnly)
        {
            return generateResponseBuffer();
        }

        final ByteArrayOutputStream os = generateResponse (headersOnly);
        final ByteBuffer buffer =  ByteBuffer.allocate (os.size());
        buffer.put (os.toByteArray());
        buffer.flip();
        return buffer;
    }

    /*************************************************************************
     * Set the response body
     *
     * @param buffer The contents of the response body
     ************************************************************************/
    public void setBody (ByteBuffer buffer)
    {
        // The buffer itself is stored, so its position and limit are shared with the caller and
        // are consumed by generation.
        theContentBuffer = buffer;
    }

    /*************************************************************************
     * Set the response body
     *
     * @param bytes The contents of the response body
     ************************************************************************/
    public void setBody (byte[] bytes)
    {
        setBody (ByteBuffer.wrap(bytes));
    }
}
