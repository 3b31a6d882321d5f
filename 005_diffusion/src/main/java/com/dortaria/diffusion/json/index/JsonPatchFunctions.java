package com.dortaria.diffusion.json.index;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborIndex.Cursor;
import com.dortaria.diffusion.client.features.TopicUpdate.FailedPatchException;
import com.dortaria.diffusion.datatype.impl.cbor.BinaryDeltaImpl;
import com.dortaria.diffusion.datatype.impl.cbor.JacksonContext;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The JSON patch operations (RFC 6902) on CBOR values. Each operation
 * returns a binary delta from the value it is given to the patched value.
 * <p>
 * The value given to an operation may already hold the changes of earlier
 * operations of a patch, so each operation indexes the value it is given
 * rather than relying on the index passed with it.
 * <p>
 * A binary delta is a CBOR sequence of unsigned integer pairs, each the
 * start and length of a range of the old value to copy, and of byte strings
 * to insert; a single CBOR null means no change.
 */
public final class JsonPatchFunctions {

    /**
     * Reads JSON patches and the JSON values they hold.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Orders JSON scalars for the test operation: numbers by numeric value,
     * anything else equal or not.
     */
    private static final Comparator<JsonNode> SCALAR_ORDER = (a, b) -> a.isNumber() && b.isNumber() ?
        a.decimalValue().compareTo(b.decimalValue()) : a.equals(b) ? 0 : 1;

    private static final int MAJOR_UNSIGNED = 0;
    private static final int MAJOR_BYTES = 2;
    private static final int MAJOR_TEXT = 3;
    private static final int MAJOR_ARRAY = 4;
    private static final int MAJOR_MAP = 5;
    private static final int INDEFINITE = 31;
    private static final int BREAK = 0xff;

    private JsonPatchFunctions() {
    }

    /**
     * Add a value: replace the member or element the path names, insert it
     * into an array, or add it to a map.
     *
     * @param value the value to patch
     * @param index the index of the value
     * @param path the pointer to the target
     * @param cbor the value to add, as CBOR
     * @return the delta
     * @throws FailedPatchException if the target's parent does not exist or
     *         cannot hold the value
     */
    public static InternalBinaryDelta add(IBytes value, CborIndex index, String path, byte[] cbor)
        throws FailedPatchException {
        final byte[] old = value.toByteArray();
        return delta(old, added(old, JSONPointer.parse(path), cbor));
    }

    /**
     * Remove the member or element a path names.
     *
     * @param value the value to patch
     * @param index the index of the value
     * @param path the pointer to the target
     * @return the delta
     * @throws FailedPatchException if the target does not exist
     */
    public static InternalBinaryDelta remove(IBytes value, CborIndex index, String path)
        throws FailedPatchException {
        final byte[] old = value.toByteArray();
        return delta(old, removed(old, JSONPointer.parse(path)));
    }

    /**
     * Replace the value a path names.
     *
     * @param value the value to patch
     * @param index the index of the value
     * @param path the pointer to the target
     * @param cbor the new value, as CBOR
     * @return the delta
     * @throws FailedPatchException if the target does not exist
     */
    public static InternalBinaryDelta replace(IBytes value, CborIndex index, String path, byte[] cbor)
        throws FailedPatchException {
        final byte[] old = value.toByteArray();
        final Cursor cursor = cursor(old);
        if (!cursor.find(JSONPointer.parse(path))) {
            throw new FailedPatchException("Cannot replace '" + path + "': no such value");
        }
        return delta(old, splice(old, cursor.offset(), cursor.currentNode().length(), cbor));
    }

    /**
     * Move the value at one path to another.
     *
     * @param value the value to patch
     * @param index the index of the value
     * @param from the pointer to the value to move
     * @param path the pointer to the target
     * @return the delta
     * @throws FailedPatchException if the value to move does not exist, or
     *         the target's parent does not exist or cannot hold the value
     */
    public static InternalBinaryDelta move(IBytes value, CborIndex index, String from, String path)
        throws FailedPatchException {
        final JSONPointer fromPointer = JSONPointer.parse(from);
        final JSONPointer pathPointer = JSONPointer.parse(path);
        if (fromPointer.equals(pathPointer)) {
            return BinaryDeltaImpl.NO_CHANGE;
        }
        if (path.startsWith(from + "/")) {
            throw new FailedPatchException("Cannot move '" + from + "' into its own child '" + path + "'");
        }
        final byte[] old = value.toByteArray();
        final byte[] moved = read(old, fromPointer, "move");
        return delta(old, added(removed(old, fromPointer), pathPointer, moved));
    }

    /**
     * Copy the value at one path to another.
     *
     * @param value the value to patch
     * @param index the index of the value
     * @param from the pointer to the value to copy
     * @param path the pointer to the target
     * @return the delta
     * @throws FailedPatchException if the value to copy does not exist, or
     *         the target's parent does not exist or cannot hold the value
     */
    public static InternalBinaryDelta copy(IBytes value, CborIndex index, String from, String path)
        throws FailedPatchException {
        final byte[] old = value.toByteArray();
        final byte[] copied = read(old, JSONPointer.parse(from), "copy");
        return delta(old, added(old, JSONPointer.parse(path), copied));
    }

    /**
     * Test that the value a path names is equal to a value: objects with the
     * same members in any order, numbers of the same numeric value.
     *
     * @param value the value to patch
     * @param index the index of the value
     * @param path the pointer to the target
     * @param expected the expected value, as CBOR
     * @return a delta without changes
     * @throws FailedPatchException if the target does not exist or is not
     *         equal to the expected value
     */
    public static InternalBinaryDelta test(IBytes value, CborIndex index, String path, IBytes expected)
        throws FailedPatchException {
        final byte[] actual = read(value.toByteArray(), JSONPointer.parse(path), "test");
        if (!tree(actual).equals(SCALAR_ORDER, tree(expected.toByteArray()))) {
            throw new FailedPatchException("Test of '" + path + "' failed: value differs");
        }
        return BinaryDeltaImpl.NO_CHANGE;
    }

    /**
     * @param value a value
     * @param insertion the bytes to put in place of a range of the value
     * @param offset the start of the range
     * @param length the length of the range
     * @return the delta that replaces the range with the bytes
     */
    public static InternalBinaryDelta generateInsertDelta(IBytes value, byte[] insertion, int offset, int length) {
        final byte[] old = value.toByteArray();
        return delta(old, splice(old, offset, length, insertion));
    }

    /**
     * @param segment the last segment of a pointer into an array that names
     *        no element
     * @param array the index node of the array
     * @return true if the segment names the position after the last element
     */
    public static boolean shouldAppendArray(JSONPointer.Segment segment, CborIndex array) {
        final String key = segment.key();
        return "-".equals(key) || Integer.toString(array.size()).equals(key);
    }

    /**
     * @param value a value
     * @param element the CBOR of an array element, or of a key followed by a
     *        value, to add at the end of an array or map
     * @param offset the offset of the array or map
     * @param length the length of the array or map
     * @return the delta that adds the element
     */
    public static InternalBinaryDelta generateStructureAppendDelta(
        IBytes value, byte[] element, int offset, int length) {
        final byte[] old = value.toByteArray();
        return delta(old, appended(old, offset, length, element));
    }

    /**
     * @param key a map key
     * @param cbor a value, as CBOR
     * @return the CBOR of the key followed by the value
     */
    public static byte[] createKeyValuePair(String key, byte[] cbor) {
        final byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(keyBytes.length + cbor.length + 9);
        writeHead(out, MAJOR_TEXT, keyBytes.length);
        out.write(keyBytes, 0, keyBytes.length);
        out.write(cbor, 0, cbor.length);
        return out.toByteArray();
    }

    private static Cursor cursor(byte[] bytes) throws FailedPatchException {
        final IBytes value = IBytes.toIBytes(bytes);
        try {
            return CborIndex.buildIndex(value).createCursor(value);
        }
        catch (IOException ex) {
            throw new FailedPatchException("Value is not valid CBOR: " + ex.getMessage());
        }
    }

    private static JsonNode tree(byte[] cbor) throws FailedPatchException {
        try {
            return OBJECT_MAPPER.readTree(JacksonContext.createCBORParser(cbor, 0, cbor.length));
        }
        catch (IOException ex) {
            throw new FailedPatchException("Value is not valid CBOR: " + ex.getMessage());
        }
    }

    private static byte[] read(byte[] bytes, JSONPointer pointer, String operation) throws FailedPatchException {
        final Cursor cursor = cursor(bytes);
        if (!cursor.find(pointer)) {
            throw new FailedPatchException("Cannot " + operation + " '" + pointer + "': no such value");
        }
        return cursor.readValueCopy().toByteArray();
    }

    private static byte[] added(byte[] bytes, JSONPointer pointer, byte[] cbor) throws FailedPatchException {
        if (pointer.segments().isEmpty()) {
            return cbor.clone();
        }
        final Cursor cursor = cursor(bytes);
        if (cursor.find(pointer) && !isArrayElement(bytes, pointer)) {
            return splice(bytes, cursor.offset(), cursor.currentNode().length(), cbor);
        }
        if (!cursor.find(pointer.parent())) {
            throw new FailedPatchException("Cannot add '" + pointer + "': no parent");
        }
        final int parentOffset = cursor.offset();
        final CborIndex parent = cursor.currentNode();
        final String key = pointer.lastSegment().key();
        switch (parent.type()) {
        case OBJECT:
            return appended(bytes, parentOffset, parent.length(), createKeyValuePair(key, cbor));
        case ARRAY:
            if (shouldAppendArray(pointer.lastSegment(), parent)) {
                return appended(bytes, parentOffset, parent.length(), cbor);
            }
            if (cursor.find(pointer)) {
                return withCountChanged(splice(bytes, cursor.offset(), 0, cbor), parentOffset, 1);
            }
            throw new FailedPatchException("Cannot add '" + pointer + "': index out of range");
        default:
            throw new FailedPatchException("Cannot add '" + pointer + "': parent is not an object or array");
        }
    }

    private static boolean isArrayElement(byte[] bytes, JSONPointer pointer) throws FailedPatchException {
        final Cursor cursor = cursor(bytes);
        return cursor.find(pointer.parent()) && cursor.type() == Cursor.NodeType.ARRAY;
    }

    private static byte[] removed(byte[] bytes, JSONPointer pointer) throws FailedPatchException {
        if (pointer.segments().isEmpty()) {
            throw new FailedPatchException("Cannot remove the whole value");
        }
        final Cursor cursor = cursor(bytes);
        if (!cursor.find(pointer)) {
            throw new FailedPatchException("Cannot remove '" + pointer + "': no such value");
        }
        final int start = cursor.offset();
        final int end = start + cursor.currentNode().length();
        cursor.find(pointer.parent());
        final int parentOffset = cursor.offset();
        if (cursor.type() == Cursor.NodeType.OBJECT) {
            final int key = keyStart(bytes, parentOffset, start);
            return withCountChanged(splice(bytes, key, end - key, null), parentOffset, -1);
        }
        return withCountChanged(splice(bytes, start, end - start, null), parentOffset, -1);
    }

    /**
     * @return the offset of the key of the map member whose value starts at
     *         the given offset
     */
    private static int keyStart(byte[] bytes, int mapOffset, int valueOffset) throws FailedPatchException {
        int position = mapOffset + headLength(bytes, mapOffset);
        while (position < valueOffset) {
            final int key = position;
            position = skip(bytes, position);
            if (position == valueOffset) {
                return key;
            }
            position = skip(bytes, position);
        }
        throw new FailedPatchException("Map member not found");
    }

    /**
     * @return the bytes with a range replaced by an insertion; a null
     *         insertion removes the range
     */
    private static byte[] splice(byte[] bytes, int start, int length, byte[] insertion) {
        final int end = start + length;
        final byte[] inserted = insertion == null ? new byte[0] : insertion;
        final byte[] result = new byte[bytes.length - (end - start) + inserted.length];
        System.arraycopy(bytes, 0, result, 0, start);
        System.arraycopy(inserted, 0, result, start, inserted.length);
        System.arraycopy(bytes, end, result, start + inserted.length, bytes.length - end);
        return result;
    }

    /**
     * Add an element at the end of the array or map at an offset.
     */
    private static byte[] appended(byte[] bytes, int offset, int length, byte[] element) {
        final boolean indefinite = (bytes[offset] & 0x1f) == INDEFINITE;
        final int at = indefinite ? offset + length - 1 : offset + length;
        return withCountChanged(splice(bytes, at, 0, element), offset, 1);
    }

    /**
     * Change the element count in the head of the array or map at an offset;
     * an indefinite length array or map has no count.
     */
    private static byte[] withCountChanged(byte[] bytes, int offset, int change) {
        final int major = (bytes[offset] & 0xff) >> 5;
        if ((bytes[offset] & 0x1f) == INDEFINITE) {
            return bytes;
        }
        final ByteArrayOutputStream head = new ByteArrayOutputStream(9);
        writeHead(head, major, argument(bytes, offset) + change);
        return splice(bytes, offset, headLength(bytes, offset), head.toByteArray());
    }

    private static int headLength(byte[] bytes, int offset) {
        final int info = bytes[offset] & 0x1f;
        switch (info) {
        case 24:
            return 2;
        case 25:
            return 3;
        case 26:
            return 5;
        case 27:
            return 9;
        default:
            return 1;
        }
    }

    private static long argument(byte[] bytes, int offset) {
        final int info = bytes[offset] & 0x1f;
        if (info < 24) {
            return info;
        }
        long result = 0;
        for (int i = 1; i < headLength(bytes, offset); i++) {
            result = result << 8 | bytes[offset + i] & 0xff;
        }
        return result;
    }

    /**
     * @return the offset after the data item at an offset
     */
    private static int skip(byte[] bytes, int offset) throws FailedPatchException {
        if (offset >= bytes.length) {
            throw new FailedPatchException("Value is not valid CBOR: truncated");
        }
        final int major = (bytes[offset] & 0xff) >> 5;
        final int info = bytes[offset] & 0x1f;
        int position = offset + headLength(bytes, offset);
        if (info == INDEFINITE) {
            if (major == 7) {
                return offset + 1;
            }
            while (position < bytes.length && (bytes[position] & 0xff) != BREAK) {
                position = skip(bytes, position);
            }
            return position + 1;
        }
        final long n = argument(bytes, offset);
        switch (major) {
        case MAJOR_BYTES:
        case MAJOR_TEXT:
            return position + (int) n;
        case MAJOR_ARRAY:
            for (long i = 0; i < n; i++) {
                position = skip(bytes, position);
            }
            return position;
        case MAJOR_MAP:
            for (long i = 0; i < 2 * n; i++) {
                position = skip(bytes, position);
            }
            return position;
        case 6:
            return skip(bytes, position);
        default:
            return position;
        }
    }

    private static void writeHead(ByteArrayOutputStream out, int major, long argument) {
        final int type = major << 5;
        if (argument < 24) {
            out.write(type | (int) argument);
        }
        else if (argument < 0x100) {
            out.write(type | 24);
            out.write((int) argument);
        }
        else if (argument < 0x10000) {
            out.write(type | 25);
            writeBigEndian(out, argument, 2);
        }
        else if (argument < 0x100000000L) {
            out.write(type | 26);
            writeBigEndian(out, argument, 4);
        }
        else {
            out.write(type | 27);
            writeBigEndian(out, argument, 8);
        }
    }

    private static void writeBigEndian(ByteArrayOutputStream out, long value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)) & 0xff);
        }
    }

    /**
     * @return a delta that keeps the common start and end of the old and new
     *         values and inserts the rest of the new value
     */
    private static InternalBinaryDelta delta(byte[] oldValue, byte[] newValue) {
        if (Arrays.equals(oldValue, newValue)) {
            return BinaryDeltaImpl.NO_CHANGE;
        }
        final int limit = Math.min(oldValue.length, newValue.length);
        int prefix = 0;
        while (prefix < limit && oldValue[prefix] == newValue[prefix]) {
            prefix++;
        }
        int suffix = 0;
        while (suffix < limit - prefix &&
            oldValue[oldValue.length - 1 - suffix] == newValue[newValue.length - 1 - suffix]) {
            suffix++;
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (prefix > 0) {
            writeHead(out, MAJOR_UNSIGNED, 0);
            writeHead(out, MAJOR_UNSIGNED, prefix);
        }
        final int insertLength = newValue.length - prefix - suffix;
        if (insertLength > 0) {
            writeHead(out, MAJOR_BYTES, insertLength);
            out.write(newValue, prefix, insertLength);
        }
        if (suffix > 0) {
            writeHead(out, MAJOR_UNSIGNED, oldValue.length - suffix);
            writeHead(out, MAJOR_UNSIGNED, suffix);
        }
        final byte[] bytes = out.toByteArray();
        return new BinaryDeltaImpl(bytes, 0, bytes.length);
    }
}
