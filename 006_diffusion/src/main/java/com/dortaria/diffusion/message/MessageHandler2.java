/*
 * Reads and writes a message length held in the first two bytes of a message. With a two-byte
 * length field, the static header is four bytes, with the type at offset 2 and the encoding at
 * offset 3.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Logic for Messages with a Message length size of 2
 *
 */
class MessageHandler2 extends MessageHandler {

    MessageHandler2() {
        super(2);
    }

    @Override
    int getMessageLength(DataInputStream bis) throws EOFException, IOException {
        // DataInputStream reads the short big-endian and sign-extends it, so results lie between
        // -32768 and 32767.
        return bis.readShort();
    }

    @Override
    int getMessageLength(ByteBuffer buf) {
        return buf.getShort(0);
    }

    @Override
    void setMessageLength(ByteBuffer message,
                          int length) throws MessageException {
        // 32767 is Short.MAX_VALUE. Without this check the cast would wrap, turning 40000 into
        // -25536.
        if (length > 32767) {
            throw new MessageException(
                "Message length size of 2 can not accomodate Message of length " + length);
        }

        message.putShort(0, (short) length);
    }

    @Override
    int getMaximumMaximumMessageSize() {
        return 32767;
    }
}
