package com.dortaria.diffusion.replication.hazelcast;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Diffusion replicated message wrapper for use in Hazelcast topics.
 *
 */
public class HzMessage implements DataSerializable {

    private static final long serialVersionUID = 7009588696162218891L;
    private byte messageType;
    private List<String> userHeaders;
    private ByteBuffer data;

    private int priority;

    /**
     * Construct a replicated message container.
     */
    public HzMessage() {
    }

    /**
     * Construct a replicated message container.
     *
     * @param messageType
     *          The type of the message
     * @param userHeaders
     *          The user headers for the message
     * @param data
     *          The message payload provided
     * @param priority
     *          The original message priority
     */
    public HzMessage(byte messageType, List<String> userHeaders, ByteBuffer data, int priority) {
        this.messageType = messageType;
        this.userHeaders = userHeaders;
        this.data = data;
        this.priority = priority;
    }

    /**
     * Provide a buffer containing the message content.
     *
     * @return
     *          A read only buffer to the content.
     */
    public ByteBuffer getData() {
        // A read-only view with its own position, so reading it never moves the stored buffer's
        // position. The bytes themselves are shared.
        return data.asReadOnlyBuffer();
    }

    /**
     * Provide the original message priority.
     *
     * @return
     *          The original message priority.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Return the diffusion message type.
     * @return
     *          The message type.
     */
    public byte getMessageType() {
        return messageType;
    }

    /**
     * Return the user headers for this message.
     * @return
     *          The list of user headers.
     */
    public List<String> getUserHeaders() {
        return userHeaders;
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // Wire order is priority, type byte, header count, each header as a length plus UTF-8
        // bytes, then the payload length and its bytes. readData must read in the same order.
        out.writeInt(getPriority());
        out.write(messageType);
        out.writeInt(userHeaders.size());
        for (String userHeader : getUserHeaders()) {
            // The length is counted in UTF-8 bytes, not characters; for example "é" is 2 bytes.
            byte[] bytes = userHeader.getBytes("UTF-8");
            out.writeInt(bytes.length);
            out.write(bytes);
        }

        ByteBuffer b = getData();
        // Only the bytes between position and limit are sent; for example, position 2 with limit
        // 10 sends 8.
        int length = b.remaining();
        out.writeInt(length);
        while (b.hasRemaining()) {
            out.write(b.get());
        }
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        this.priority = in.readInt();
        this.messageType = in.readByte();
        int headerNumber = in.readInt();
        // Headers always come back as a new mutable list, which is empty when the count is zero.
        this.userHeaders = new ArrayList<String>();
        for (int i = 0; i < headerNumber; ++i) {
            int stringLength = in.readInt();
            byte[] b = new byte[stringLength];
            in.readFully(b);
            getUserHeaders().add(new String(b, "UTF-8"));
        }

        int length = in.readInt();
        byte[] dataArray = new byte[length];
        in.readFully(dataArray);
        // The received payload is a heap buffer at position 0 whose limit equals the length read.
        this.data = ByteBuffer.wrap(dataArray);
    }
}
