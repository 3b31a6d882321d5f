package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A message as the transport sends and receives it.
 */
public interface InternalMessage {

    /**
     * @return the message type byte
     */
    byte getMessageType();

    /**
     * @return the size reported for this message, including its length,
     *         type and encoding bytes
     */
    int reportedSize();

    /**
     * @param connectionInfo the connection over which the message is sent
     * @return the size of the message on the wire for that connection
     */
    int size(ConnectionInfo connectionInfo);

    /**
     * Lock the message against further change.
     */
    void lock();

    /**
     * @return true if the message has been locked
     */
    boolean isLocked();

    /**
     * @param full override default replacement of edge case strings
     * @return a human readable description of the message
     */
    String describeMessage(boolean full);

    /**
     * Write the message, preceded by its DPT length, type and encoding
     * header, to a buffer.
     *
     * @param destination the buffer to write to
     * @param connectionInfo the connection over which the message is sent
     */
    void writeWithDPTHeader(ByteBuffer destination, ConnectionInfo connectionInfo);

    /**
     * Write the message to a buffer.
     *
     * @param destination the buffer to write to
     * @param connectionInfo the connection over which the message is sent
     */
    void write(ByteBuffer destination, ConnectionInfo connectionInfo);

    /**
     * Write the message to a stream.
     *
     * @param stream the stream to write to
     * @param connectionInfo the connection over which the message is sent
     * @throws IOException if writing to the stream fails
     */
    void write(OutputStream stream, ConnectionInfo connectionInfo) throws IOException;

    /**
     * Write the message, along with the HTTP polling header, to a stream.
     *
     * @param stream the stream to write to
     * @param connectionInfo the connection over which the message is sent
     * @throws IOException if writing to the stream fails
     */
    void writeWithPollingHeader(OutputStream stream, ConnectionInfo connectionInfo) throws IOException;
}
