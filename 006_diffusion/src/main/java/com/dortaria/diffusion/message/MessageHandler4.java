/*
 * Reads and writes a message length held in the first four bytes of a message. The static header
 * is six bytes, with the type at offset 4 and the encoding at offset 5.
 */
package com.dortaria.diffusion.message;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Logic for Messages with a Message length size of 4
 *
 */
final class MessageHandler4 extends MessageHandler {

    MessageHandler4() {
        super(4);
    }

    @Override
    int getMessageLength(DataInputStream bis) throws EOFException, IOException {
        return bis.readInt();
    }

    @Override
    int getMessageLength(ByteBuffer buf) {
        return buf.getInt(0);
    }

    @Override
    void setMessageLength(ByteBuffer message,
                          int length) {
        // Any int fits in four bytes, so no range check is needed, and the absolute putInt leaves
        // the position untouched.
        message.putInt(0, length);
    }

    @Override
    int getMaximumMaximumMessageSize() {
        return Integer.MAX_VALUE;
    }
}
