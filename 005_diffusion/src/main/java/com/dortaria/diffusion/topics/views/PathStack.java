package com.dortaria.diffusion.topics.views;

import com.carrotsearch.hppc.IntArrayDeque;
import com.dortaria.diffusion.cbor.index.CborScalar;

import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.NotThreadSafe;

/**
 * Represents the current path.
 */
@NotThreadSafe
final class PathStack {

    // start position of each part in the path
    private final IntArrayDeque partStarts = new IntArrayDeque();

    // Used to build the path string
    private CharBuffer path = CharBuffer.allocate(128);

    // charset decoder used when turning a CBOR scalar into a string
    private CharsetDecoder decoder;

    PathStack() {
        this("");
    }

    /**
     * The initial text is not recorded as a part, so pop never removes it and assertEmpty fails
     * unless it was empty.
     */
    PathStack(String path) {
        append(path);
    }

    /**
     * Pushes a string onto the path stack.
     *
     * @param part  path segment to add
     */
    void push(String part) {
        // The start is recorded so pop and replaceLastPart can rewind to it.
        partStarts.addLast(path.position());
        append(part);
    }

    /**
     * Pops the top entry from the path stack.
     */
    void pop() {
        final int lastPartStart = partStarts.removeLast();
        // Moving the position back discards the part; later writes overwrite its characters.
        path.position(lastPartStart);
    }

    /**
     * Replaces the last part of the path.
     *
     * @param replacement  new last part of the path
     */
    void replaceLastPart(String replacement) {
        // The part's start is kept, so the number of parts does not change.
        final int lastPartStart = partStarts.getLast();
        path.position(lastPartStart);
        append(replacement);
    }

    /**
     * Replaces the last part of the path.
     *
     * @param replacement  new last part of the path
     */
    void replaceLastPart(CborScalar replacement) {
        final int lastPartStart = partStarts.getLast();
        path.position(lastPartStart);
        // maxLength is reserved up front because the scalar is written straight into the buffer.
        ensureCapacity(replacement.maxLength());
        replacement.write(path, decoder());
    }

    /**
     * Pushes a CBOR scalar onto the path stack.
     *
     * @param part  CBOR scalar
     */
    void push(CborScalar part) {
        partStarts.addLast(path.position());
        ensureCapacity(part.maxLength());
        part.write(path, decoder());
    }

    private void append(String part) {
        ensureCapacity(part.length());
        path.append(part);
    }

    private void ensureCapacity(int length) {
        // While writing, the limit equals the capacity; toString restores it after flipping.
        if (path.position() + length > path.limit()) {
            // Not enough space - time to make some
            expandCharBuffer(length);
        }
    }

    /**
     * Expands the underlying char array.
     *
     * @param length  expansion required
     */
    private void expandCharBuffer(int length) {
        // Grows to 1.5 times the needed size, e.g. position 120 plus 20 needed gives 210.
        final int newCapacity = (path.position() + length) * 3 / 2;
        final CharBuffer newPath = CharBuffer.allocate(newCapacity);
        // Flipping limits the copy to the written characters and leaves the new buffer positioned
        // after them.
        path.flip();
        newPath.put(path);
        path = newPath;
    }

    private CharsetDecoder decoder() {
        // Created only when a scalar is first written, then reused.
        if (decoder == null) {
            decoder = StandardCharsets.UTF_8.newDecoder();
        }
        return decoder;
    }

    @Override
    public String toString() {
        final int position = path.position();
        // Position and limit are restored afterwards so appending can continue.
        path.flip();
        final String string = path.toString();
        path.position(position);
        path.limit(path.capacity());
        return string;
    }

    void assertEmpty() {
        // Holds only when every push has been matched by a pop and the initial text was empty.
        if (path.position() != 0 || !partStarts.isEmpty()) {
            throw new AssertionError(path + ", " + partStarts);
        }
    }

}
