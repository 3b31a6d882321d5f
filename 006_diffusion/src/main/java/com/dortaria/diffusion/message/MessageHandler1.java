/*
 * Reads and writes a message length stored in the first byte of a message. With a one-byte length
 * field, the static header is three bytes: the message type is at offset 1 and the encoding is at
 * offset 2.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Logic for Messages with a Message length size of 1
 *
 */
class MessageHandler1 extends MessageHandler {

    MessageHandler1() {
        super(1);
    }

    @Override
    int getMessageLength(DataInputStream bis) throws EOFException, IOException {
        // Reads one signed byte, so the result lies between -128 and 127.
        return bis.readByte();
    }

    @Override
    int getMessageLength(ByteBuffer buf) {
        return buf.get(0);
    }

    @Override
    void setMessageLength(ByteBuffer message,
                          int length) throws MessageException {
        // 127 is the largest value a signed byte holds. Without this check the cast below would
        // wrap; for example, 200 would be stored as -56.
        if (length > 127) {
            throw new MessageException(
                "Message length size of 1 can not accomodate Message of length " + length);
        }

        // The absolute put at index 0 leaves the buffer position unchanged.
        message.put(0, (byte) length);
    }

    @Override
    int getMaximumMaximumMessageSize() {
        return 127;
    }
}
