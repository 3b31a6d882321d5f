/*
 * Base for the length-prefix variants, which differ only in the size of the length field. A
 * message begins with that field at offset 0, then a type byte, then an encoding byte. Subclasses
 * decide how the length is read, written and bounded.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.MessageException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base logic for MessageHandlers
 *
 */
abstract class MessageHandler {

    private final int theMessageLengthSize;
    private final int theStaticHeaderLength;
    private final int theMessageTypePosition;
    private final int theMessageEncodingPosition;

    /**
     * Derives the header layout from the field size; size 2 gives a static header of 4, the type
     * at 2 and the encoding at 3.
     */
    MessageHandler(int theMessageLengthSize) {

        this.theMessageLengthSize = theMessageLengthSize;
        this.theStaticHeaderLength = theMessageLengthSize + 2;
        this.theMessageTypePosition = theMessageLengthSize;
        this.theMessageEncodingPosition = theMessageLengthSize + 1;
    }

    final int getMessageLengthSize() {
        return theMessageLengthSize;
    }

    final int getStaticHeaderLength() {
        return theStaticHeaderLength;
    }

    /**
     * These absolute get and put calls leave the buffer position unchanged; the buffer must hold
     * at least the static header.
     */
    final void setMessageType(ByteBuffer buf, byte messageType) {
        buf.put(theMessageTypePosition, messageType);
    }

    final byte getMessageType(ByteBuffer buf) {
        return buf.get(theMessageTypePosition);
    }

    final void setMessageEncoding(ByteBuffer buf, byte messageEncoding) {
        buf.put(theMessageEncodingPosition, messageEncoding);
    }

    final byte getMessageEncoding(ByteBuffer buf) {
        return buf.get(theMessageEncodingPosition);
    }

    abstract void setMessageLength(ByteBuffer message, int length) throws MessageException;

    abstract int getMessageLength(ByteBuffer buf);

    abstract int getMessageLength(DataInputStream bis) throws EOFException, IOException;

    /**
     * Gives the largest length the field can express: 127, 32767 or Integer.MAX_VALUE in the shown
     * subclasses.
     */
    abstract int getMaximumMaximumMessageSize();

}
