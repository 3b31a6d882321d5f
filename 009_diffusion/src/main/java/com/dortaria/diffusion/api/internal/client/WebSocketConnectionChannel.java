package com.dortaria.diffusion.api.internal.client;

import com.dortaria.diffusion.api.HTTPUtils;
import com.dortaria.diffusion.api.connection.WSServerDetails;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.connection.ChunkUtils;
import com.dortaria.diffusion.connection.ConnectionCapabilities;
import com.dortaria.diffusion.connection.ConnectionChannel;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.connection.GenericConnector;
import com.dortaria.diffusion.exceptions.ReadException;
import com.dortaria.diffusion.exceptions.WriteException;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.WebSocketConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLSocket;

/**
 * Implementation of a Web Socket connection channel.
 */
public class WebSocketConnectionChannel extends ConnectionChannel {

    private final Socket theSocket;
    private final WSClientConnectionController theController;
    private ByteBuffer theInputBuffer;
    private InputStream theInputStream;
    private OutputStream theOutputStream;
    private ByteBuffer theChunkHeader; //current chunk header data
    private int theChunkSize = 0; //current size of the chunk being processed
    private int theChunkBytesRead = 0; //the number of bytes read so far in the current chunk

    //The number of bytes left to skip; after each data chunk we need to skip
    //the single byte delimiter, after a zero size chunk two bytes
    private int theBytesToSkip = 0;

    /**
     * Constructor.
     *
     * @param socket
     *            the established socket.
     * @param inputBuffer
     *            the input buffer for the connection.
     * @param controller
     *            the controller that is managing this connection.
     * @throws ConnectionException
     *             if the connection fails.
     */
    WebSocketConnectionChannel(Socket socket, ByteBuffer inputBuffer, WSClientConnectionController controller) throws ConnectionException {
        // The constructor sends the upgrade request and then reads the response and client ID. A
        // channel therefore exists only once the server has accepted; any failure is thrown as a
        // ConnectionException.
        theSocket = socket;
        theInputBuffer = inputBuffer;
        theController = controller;
        // Holds one chunk-size line, CR and LF included. For example, "1f4\r\n" takes five of the
        // seven bytes, and a longer line overflows the buffer.
        theChunkHeader = ByteBuffer.allocate(7);

        // Create streams
        try {
            // Buffering matters because read() pulls one byte per call from the stream.
            theInputStream = new BufferedInputStream(socket.getInputStream());
            theOutputStream = new BufferedOutputStream(socket.getOutputStream());
        } catch (Exception ex) {
            throw new ConnectionException("Unable to create streams", ex);
        }

        // Make HTTP request
        doHTTPHandshake();

        // Read response to set the client ID if connect is successful
        readConnectionResponse();
    }

    /**
     * {@inheritDoc}
     */
    public ByteBuffer getInputBuffer() {
        return theInputBuffer;
    }

    /**
     * Performs the HTTP handshake with the server.
     * @throws ConnectionException if sending the request fails.
     */
    private void doHTTPHandshake() throws ConnectionException {
        try {
            ByteBuffer buffer = getConnectionData();
            // After the flip, limit() is the number of request bytes written.
            byte[] data = new byte[buffer.limit()];
            buffer.get(data);
            theOutputStream.write(data);
            theOutputStream.flush();
        } catch (Exception ex) {
            throw new ConnectionException("Unable to write connection data", ex);
        }
    }

    /**
     * Creates the connection data.
     * @return the byte representation of the connection command
     */
    private ByteBuffer getConnectionData() {
        // The buffer holds the fixed part of the request plus the credentials and topic list.
        ByteBuffer buffer = ByteBuffer.allocate(1024 + variableDataLength());
        URI uri = ((WSServerDetails) theController.getServerDetails()).getURI();
        buffer.put(("GET " + uri.getPath() + " " + "HTTP/1.1").getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put(WebSocketConstants.UPGRADE_BYTES);
        buffer.put(HTTPConstants.CRLF);
        buffer.put(WebSocketConstants.CONNECTION_BYTES);
        buffer.put(HTTPConstants.CRLF);
        buffer.put(("Host: " + uri.getHost() +
            (uri.getPort() == -1 ? "" : ":" + uri.getPort())).getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put(WebSocketConstants.ORIGIN_BYTES);
        buffer.put(HTTPConstants.CRLF);
        buffer.put(WebSocketConstants.DIFFUSION_WEB_SOCKET_PROTOCOL);
        buffer.put(HTTPConstants.CRLF);
        buffer.put("method: 4".getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put("type: J".getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put("version: 1".getBytes());
        buffer.put(HTTPConstants.CRLF);
        buffer.put(("capabilities: " + ConnectionCapabilities.ALL_STRING).getBytes());
        buffer.put(HTTPConstants.CRLF);

        //Now add the credentials (if any)
        if (theController.getCredentials() != null) {
            buffer.put("username: ".getBytes());
            buffer.put(theController.getCredentials().getUsername().getBytes());
            buffer.put(HTTPConstants.CRLF);
            buffer.put("password: ".getBytes());
            buffer.put(theController.getCredentials().getPassword().getBytes());
            buffer.put(HTTPConstants.CRLF);
        }

        //We add the requested topics as part of the reconnection so that the
        //server can try and restore the connection.
        TopicSet topics = theController.getConnection().getConnectionTopics();

        // The topic header is omitted when the set is empty, and the set must not be null.
        if (!topics.isEmpty()) {
            buffer.put("topic: ".getBytes());
            buffer.put(topics.toString().getBytes());
            buffer.put(HTTPConstants.CRLF);
        }

        // The empty line ends the header block.
        buffer.put(HTTPConstants.CRLF); //termination of connect command
        buffer.flip();
        return buffer;
    }

    private int variableDataLength() {
        int length = theController.getConnection().getConnectionTopics().toString().getBytes().length;
        if (theController.getCredentials() != null) {
            length += theController.getCredentials().getUsername().getBytes().length;
            length += theController.getCredentials().getPassword().getBytes().length;
        }
        return length;
    }

    /**
     * Reads the connection response from the server.
     * @throws ConnectionException if reading the response fails.
     */
    private void readConnectionResponse() throws ConnectionException {
        boolean chunkedEncodingFound = false;
        String line;

        // Reads HTTP response code
        try {
            line = HTTPUtils.readHttpHeader(theInputStream);
        } catch (Throwable ex) {
            throw new ConnectionException("Unable to read HTTP header", ex);
        }
        // Only this exact status line is accepted, case ignored. Any other status or protocol
        // version fails the connection.
        if (!line.equalsIgnoreCase("HTTP/1.1 200 OK")) {
            throw new ConnectionException("Response is not HTTP/1.1 200 OK - " + line);
        }

        // Reads response headers
        try {
            line = HTTPUtils.readHttpHeader(theInputStream);
            // The loop reads up to the first empty line, which leaves the stream at the start of
            // the chunked body.
            while (line.length() > 0) {
                if (!chunkedEncodingFound) {
                    line = line.toLowerCase();
                    // Once the chunked header is found, later headers are no longer inspected. The
                    // name must start the line and the value must contain "chunked".
                    chunkedEncodingFound = line.startsWith("transfer-encoding") && line.indexOf("chunked") > -1;
                }
                line = HTTPUtils.readHttpHeader(theInputStream);
            }
        } catch (Throwable ex) {
            throw new ConnectionException("Unable to read headers", ex);
        }

        // The body is chunked, and the client ID that follows is read through read() below.
        if (!chunkedEncodingFound) {
            throw new ConnectionException("Missing response header: (Transfer-Encoding: chunked)");
        }

        // Reads the client ID via the open stream
        theController.getConnection().setClientID(GenericConnector.readConnectResponse(this));
    }

    /**
     * {@inheritDoc}
     */
    public int read() throws ReadException {

        // Appends de-chunked bytes to the input buffer and returns how many were added, or -1 at
        // end of stream or on an unconnected socket. Chunk state lives in fields, so a chunk split
        // across calls resumes where it stopped. Example: "3\r\nabc\r\n" stores "abc" and returns
        // 3. The CR ends the chunk, and the LF is skipped on the next call.
        int bytesRead = 0;
        if (!theSocket.isConnected()) {
            return -1;
        }

        ByteBuffer buffer = getInputBuffer();
        int value;
        byte aByte;
        while (true) {
            try {
                value = theInputStream.read();
            } catch (Exception ex) {
                throw new ReadException("Unable to read from input stream", ex);
            }

            if (value == -1) { //End of stream
                bytesRead = -1;
                break;
            }
            aByte = (byte) value;

            //Any remaining bytes to skip ?
            if (theBytesToSkip != 0) {
                theBytesToSkip--;
                continue;
            }

            // Reading a Chunk header or Chunk data ?
            if (theChunkSize == 0) { //Chunk Header
                theChunkHeader.put(aByte);
                // A size line ends at LF, and the line is passed to readChunkSize with its CR and
                // LF.
                if (aByte == 10) {
                    theChunkHeader.flip();
                    theChunkSize = ChunkUtils.readChunkSize(theChunkHeader);
                    theChunkHeader.clear();
                    theChunkBytesRead = 0;
                    // A zero-size chunk leaves theChunkSize at 0, so after two skipped bytes the
                    // next byte starts a new size line.
                    if (theChunkSize == 0) {
                        theBytesToSkip = 2;
                    }
                }
            } else { //Chunk Data
                theChunkBytesRead++;
                // The byte after the last data byte is the chunk's CR. It is consumed here, and
                // one more byte (the LF) is skipped.
                if (theChunkBytesRead > theChunkSize) {
                    theChunkSize = 0;
                    theBytesToSkip = 1;
                    break;
                } else {
                    buffer.put(aByte);
                    bytesRead++;
                    // A full buffer returns early with the chunk unfinished, and the caller must
                    // make room before calling again.
                    if (buffer.position() == buffer.capacity()) {
                        break;
                    }
                }
            }// Reading Chunk
        } // Main loop
        return bytesRead; //exit point
    }

    /**
     * {@inheritDoc}
     */
    public void write(ByteBuffer buffer) throws WriteException {
        // Write chunk header
        int limit = buffer.limit();
        // The size comes from limit(), so the buffer is expected to be at position 0. For example,
        // 300 bytes gives the header "12c".
        byte[] hexSize = Integer.toHexString(limit).getBytes();
        try {
            theOutputStream.write(hexSize);
            theOutputStream.write(HTTPConstants.CRLF);

            // Write chunk data
            while (buffer.hasRemaining()) {
                theOutputStream.write(buffer.get());
            }

            // Write chunk terminator
            theOutputStream.write(HTTPConstants.CRLF);
            // Nothing is guaranteed to reach the socket until this flush, which sends the whole
            // chunk.
            theOutputStream.flush();
        } catch (Throwable ex) {
            throw new WriteException("Write error on Web Socket Connection Channel", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
        try {
            if (theSocket instanceof SSLSocket) {
                try {
                    ((SSLSocket) theSocket).shutdownInput();
                    ((SSLSocket) theSocket).shutdownOutput();
                } catch (IOException | UnsupportedOperationException ignore) {
                    // A secure socket may refuse the half-close; it is still closed below.
                }
            }
            // IOExceptions from close are ignored.
            theSocket.close();
        } catch (IOException ignore) {
            //Nothing to do here
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setTimeout(int timeout) throws ConnectionException {
        //Not used
    }
}
