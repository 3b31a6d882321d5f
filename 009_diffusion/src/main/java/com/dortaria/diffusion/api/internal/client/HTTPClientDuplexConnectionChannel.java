/*
 * Carries a client connection over one socket as a single long HTTP/1.1 exchange. The constructor
 * opens buffered streams, sends a POST header that announces chunked transfer encoding with the
 * credentials and topic list, reads the server's status line and headers, and gets the client ID
 * through this channel's own read. After that, write sends each outgoing message as one HTTP
 * chunk, and read strips chunk framing from incoming bytes into the input buffer it shares with
 * the owning controller. The chunk position is kept in fields, so a read can resume where the last
 * one stopped. Any setup failure leaves the constructor as a ConnectionException.
 */
package com.dortaria.diffusion.api.internal.client;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.HTTPUtils;
import com.dortaria.diffusion.api.connection.HTTPServerDetails;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.connection.ChunkUtils;
import com.dortaria.diffusion.connection.ConnectionCapabilities;
import com.dortaria.diffusion.connection.ConnectionChannel;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.GenericConnector;
import com.dortaria.diffusion.exceptions.ReadException;
import com.dortaria.diffusion.exceptions.WriteException;
import com.dortaria.diffusion.http.HTTPConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLSocket;

/**
 * Implementation of ConnectionChannel
 * Provides duplex read/write Connection over socket
 */
public final class HTTPClientDuplexConnectionChannel extends
        ConnectionChannel {
    /**
     * Supplied already connected, plain or SSL; read checks its state and close shuts it down.
     */
    private final Socket theSocket;
    /**
     * Owning controller; it supplies the server URI, the credentials and the connection whose
     * topics are sent and whose client ID is set here.
     */
    private final HTTPExternalClientConnectionController theController;

    /**
     * The controller's own input buffer, so the bytes stored here are the ones the controller's
     * read loop flips and unpacks.
     */
    private ByteBuffer theInputBuffer;
    /**
     * Read one byte at a time by read; the buffering keeps those single-byte reads from each
     * reaching the socket.
     */
    private DataInputStream theInputStream;
    /**
     * Buffered, so the request header and each chunk go out only at the flush that ends
     * doHTTPHandshake and write.
     */
    private OutputStream theOutputStream;
    /** Chunking support */
    private ByteBuffer theChunkHeader;
    /** Chunking support */
    private int theChunkSize = 0;
    /** Chunking support */
    private int theChunkBytesRead = 0;
    /** Chunking support */
    private int theBytesToSkip = 0;

    /**
     * Implementation of ConnectionChannel.
     *
     * @param socket
     * @param inputBuffer
     * @param controller
     * @throws ConnectionException
     */
    HTTPClientDuplexConnectionChannel(
            final Socket socket,
            final ByteBuffer inputBuffer,
            final HTTPExternalClientConnectionController controller)
                    throws ConnectionException {
        theSocket = socket;
        theInputBuffer = inputBuffer;
        theController = controller;
        // Collects the bytes of one chunk-size line, up to and including its LF, before it is
        // parsed.
        theChunkHeader = ByteBuffer.allocate(7);
        // Both streams must exist before the handshake and response steps below, which write and
        // read through them; the response is read only after the request has been flushed.
        try {
            theInputStream = new DataInputStream(
                    new BufferedInputStream(socket.getInputStream()));
            theOutputStream = new BufferedOutputStream(
                    socket.getOutputStream());
        } catch (final Throwable ex) {
            // A failure getting either stream, checked or unchecked, becomes a
            // ConnectionException.
            throw new ConnectionException("Error opening streams", ex);
        }

        /* Do HTTP handshake */
        doHTTPHandshake();

        /* Read connection response - HTTP & client ID */
        readConnectionResponse();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.connection.ConnectionChannel#getInputBuffer
     * ()
     */
    @Override
    public ByteBuffer getInputBuffer() {
        // Returns the buffer given to the constructor; read fills it at its current position.
        return theInputBuffer;
    }

    /**
     * Do HTTP handshake
     * @throws ConnectionException
     */
    private void doHTTPHandshake() throws ConnectionException {
        try {
            /* Do HTTP connect handshake */
            final ByteBuffer buffer = getConnectionData();
            // getConnectionData flipped the buffer, so its limit equals the number of header bytes
            // written, and the whole request goes out in a single write.
            final byte[] data = new byte[buffer.limit()];
            buffer.get(data);
            theOutputStream.write(data);
            // The output stream is buffered, so without this flush the server would never see the
            // request and the response read would block.
            theOutputStream.flush();
        } catch (final Throwable ex) {
            throw new ConnectionException("Unable to write connection data", ex);
        }
    }

    /**
     * @return connection header
     */
    private ByteBuffer getConnectionData() {
        // The buffer holds the fixed part of the request plus the credentials and topic list.
        final ByteBuffer buffer = ByteBuffer.allocate(1024 + variableDataLength());
        // Path, host and port come from the URI, so the controller's server details must be
        // HTTPServerDetails or the cast fails.
        final URI uri =
                ((HTTPServerDetails) theController.getServerDetails())
                            .getURI();

        // Request line; for example, a URI path of /x/ gives POST /x/ HTTP/1.1.
        buffer.put(new StringBuilder().append("POST ")
                .append(uri.getPath())
                .append(" ")
                .append("HTTP/1.1").toString().getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put("User-Agent: DiffusionClient".getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put(("Host: " + uri.getHost()
                + ":" + uri.getPort()).getBytes());
        buffer.put(HTTPConstants.CRLF);
        // The chunked encoding applies to the request body, which is the stream of chunks that
        // write sends after this header block.
        buffer.put("Transfer-Encoding: chunked".getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put("method: 3".getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put("type: J".getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put("version: 1".getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put(("capabilities: "
                + ConnectionCapabilities.ALL_STRING).getBytes());
        buffer.put(HTTPConstants.CRLF);

        // Each credential header is written only when its field is non-null, so a username with no
        // password sends just the username line.
        if (theController.getCredentials() != null) {
            final Credentials creds = theController.getCredentials();
            if (creds.getUsername() != null) {
                buffer.put("username: ".getBytes());
                buffer.put(creds.getUsername().getBytes());
                buffer.put(HTTPConstants.CRLF);
            }
            if (creds.getPassword() != null) {
                buffer.put("password: ".getBytes());
                buffer.put(creds.getPassword().getBytes());
                buffer.put(HTTPConstants.CRLF);
            }
        }

        final TopicSet topics =
                theController.getConnection().getConnectionTopics();
        // An empty topic set sends no topic header; otherwise the set's string form goes out as
        // one header value.
        if (!topics.isEmpty()) {
            buffer.put(
                    "topic: ".getBytes());
            buffer.put(
                    topics.toString().getBytes());
            buffer.put(HTTPConstants.CRLF);
        }

        /* Trailer */
        buffer.put(HTTPConstants.CRLF);
        // Flipping sets the limit to the bytes written and the position to zero, ready for
        // doHTTPHandshake to copy out.
        buffer.flip();

        return (buffer);
    }

    private int variableDataLength() {
        // Counts the bytes of the values getConnectionData adds beyond its fixed 1024: the topic
        // string, counted even when the set is empty and no header is written, plus any non-null
        // username and password. Header names and line ends are not counted here. It uses the same
        // default-charset getBytes as the writer.
        int length = theController.getConnection().getConnectionTopics().toString().getBytes().length;
        final Credentials creds = theController.getCredentials();
        if (creds != null) {
            length += creds.getUsername() == null ? 0 : creds.getUsername().getBytes().length;
            length += creds.getPassword() == null ? 0 : creds.getPassword().getBytes().length;
        }
        return length;
    }

    /**
     * Read connection response from socket.
     *
     * @throws ConnectionException
     */
    private void readConnectionResponse() throws ConnectionException {
        String line;
        boolean chunkedEncodingFound = false;

        /* Read HTTP response */
        try {
            // The first line read is the status line.
            line = HTTPUtils.readHttpHeader(theInputStream);
        } catch (final Exception ex) {
            throw new ConnectionException("Failed to read HTTP Header", ex);
        }

        // Only this exact status line, ignoring case, is accepted; for example, HTTP/1.1 404 Not
        // Found fails here with the line in the message.
        if (!line.equalsIgnoreCase("HTTP/1.1 200 OK")) {
            // A status line containing 111 is reported through the byte-code constructor of
            // ConnectionException instead of the text message.
            if (line.contains("111")) {
                throw new ConnectionException((byte) 111);
            }

            throw new ConnectionException(
                    "Response is not HTTP/1.1 200 OK - " + line);
        }
        try {
            /* Read HTTP headers */
            line = HTTPUtils.readHttpHeader(theInputStream);

            // Headers end at the first empty line, which also leaves the stream at the start of
            // the body.
            while (line.length() > 0) {

                // Once chunked encoding is found, the remaining headers are read past without
                // checking. Lowercasing first means a header such as Transfer-Encoding: Chunked
                // still matches.
                if (!chunkedEncodingFound) {
                    line = line.toLowerCase();
                    chunkedEncodingFound =
                            (line.startsWith(
                                    "transfer-encoding")
                                    && (line.indexOf("chunked") > -1));
                }

                line = HTTPUtils.readHttpHeader(theInputStream);
            }
        } catch (final Exception ex) {
            throw new ConnectionException("Unable to read HTTP Headers", ex);
        }

        // read depends on chunk framing, so a response without it is refused before any body is
        // read.
        if (!chunkedEncodingFound) {
            throw new ConnectionException(
                    "Missing response header: (Transfer-Encoding: chunked)");
        }

        // readConnectResponse reads through this channel, so the client ID arrives through read's
        // chunk parsing, which starts with chunk size and skip count at zero.
        theController.getConnection().setClientID(
                GenericConnector.readConnectResponse(this));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.connection.ConnectionChannel#read()
     */
    @Override
    public int read() throws ReadException {
        // Returns the payload bytes added to the input buffer and stops at the end of the current
        // chunk or when the buffer fills; it returns -1 at end of stream.
        int bytesRead = 0;
        int aByte = 0;

        // A socket that reports not connected yields -1, the same as end of stream, which the
        // controller's loop treats as a lost connection.
        if (theSocket.isConnected()) {
            final ByteBuffer buffer = getInputBuffer();

            while (true) {
                /*
                 * Read into buffer upto max buffer size or until the end of
                 * the current chunk. Return bytes read
                 */
                try {
                    // Blocks until a byte arrives, so a call returns only at a chunk end, a full
                    // buffer, end of stream or an error.
                    aByte = theInputStream.readByte();
                } catch (final EOFException ex) {
                    return -1;
                } catch (final Exception ex) {
                    throw new ReadException(
                            "Unable to read from input stream", ex);
                }

                /* Discard bytes to be skipped */
                if (theBytesToSkip == 0) {
                    // A zero chunk size means a size line is being collected, not that an empty
                    // chunk is being read.
                    if (theChunkSize == 0) {
                        /* Read chunkSize until CR LF */
                        theChunkHeader.put((byte) aByte);

                        // LF (10) ends the size line; the CR before it is passed to readChunkSize
                        // with the rest of the line.
                        if (aByte == 10) {
                            theChunkHeader.flip();
                            theChunkSize =
                                    ChunkUtils.readChunkSize(theChunkHeader);

                            // Cleared so the next size line starts at the beginning of the header
                            // buffer.
                            theChunkHeader.clear();
                            theChunkBytesRead = 0;

                            /*
                             * Last 0 size chuck - 0 CRLF CRLF - so skip 2 more
                             */
                            if (theChunkSize == 0) {
                                // A zero-size chunk sets a skip for the CR LF of the blank line
                                // that follows; then collection of a new size line resumes.
                                theBytesToSkip = 2;
                            }
                        }
                    } else {
                        /* Read upto chunkSize bytes */
                        theChunkBytesRead++;

                        // A count past the size means this byte is the CR that closes the chunk
                        // data. Example: a size line of 5, then hello CR LF, stores the five
                        // letters with counts 1 to 5. The CR makes the count 6, the call returns
                        // 5, and the LF is skipped on the next call.
                        if (theChunkBytesRead > theChunkSize) {
                            theChunkSize = 0; // Ready for next chunk
                            theBytesToSkip = 1; // Skip remaining LF
                            return (bytesRead);
                        } else {
                            // Bytes go in at the buffer's current position, so the caller must
                            // leave the buffer ready for writing between calls.
                            buffer.put((byte) aByte);
                            bytesRead++;

                            /* Buffer Full */
                            if (buffer.position() == buffer.capacity()) {
                                // A full buffer ends the call mid-chunk. theChunkSize and
                                // theChunkBytesRead keep their values, so the next call continues
                                // the same chunk.
                                break;
                            }
                        }
                    }
                } else {
                    /* Reduce bytes to skip */
                    theBytesToSkip--;
                }
            }
        } else {
            bytesRead = -1;
        }
        return (bytesRead);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.connection.ConnectionChannel#write(java
     * .nio.ByteBuffer)
     */
    @Override
    public void write(final ByteBuffer buffer) throws WriteException {
        final int limit = buffer.limit();
        // The size header is the buffer's limit in hexadecimal; for example, a limit of 26 gives
        // 1a CR LF, then 26 data bytes and a closing CR LF.
        final byte[] hexSize = Integer.toHexString(limit).getBytes();

        try {
            /* Chunk size header */
            theOutputStream.write(hexSize);
            theOutputStream.write(HTTPConstants.CRLF);

            /* Chunk data */
            while (buffer.hasRemaining()) {
                // Data is taken from the buffer's position, so the buffer must start at position
                // zero for the byte count to match the size header.
                theOutputStream.write(buffer.get());
            }

            /* Chunk trailer */
            theOutputStream.write(HTTPConstants.CRLF);
            // The flush puts the whole chunk on the wire before write returns.
            theOutputStream.flush();
        } catch (final Throwable ex) {
            // Any failure, checked or unchecked, is reported as WriteException.
            throw new WriteException(
                    "Write error on Duplex Connection Channel", ex);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.connection.ConnectionChannel#close()
     */
    @Override
    public void close() {
        try {
            if (theSocket instanceof SSLSocket) {
                /*
                 * To clear SSL Session - or exceptions occur on other side
                 */
                try {
                    ((SSLSocket) theSocket).shutdownInput();
                    ((SSLSocket) theSocket).shutdownOutput();
                } catch (final IOException | UnsupportedOperationException ignore) {
                    /* A secure socket may refuse the half-close; it is still closed below */
                }
            }
            // Closing the socket also closes the streams obtained from it, so a read blocked on
            // another thread ends with an exception or end of stream.
            theSocket.close();
        } catch (final IOException ignore) {
            /* Ignore - socket-may close on other size before this happens */
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.dortaria.diffusion.connection.ConnectionChannel#setTimeout(
     * int)
     */
    @Override
    public void setTimeout(final int timeout) throws ConnectionException {
    }
}
