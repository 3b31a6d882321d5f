package com.dortaria.diffusion.cbor.index;

import com.dortaria.diffusion.datatype.impl.cbor.JacksonContext;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An index of the data items of a CBOR value: one node for each item, giving its
 * type, where its bytes lie in the value and, for an array or a map, the nodes of
 * its elements. An index is read through a {@link Cursor} over the CBOR bytes it was
 * built from.
 */
public final class CborIndex {

    private static final CborIndex[] NO_CHILDREN = new CborIndex[0];

    /**
     * The type of the item.
     */
    private final Cursor.NodeType theType;

    /**
     * The key of the item in its map, or null if its parent is not a map.
     */
    private final String theKey;

    /**
     * The offset of the item's first byte in the value.
     */
    private final int theOffset;

    /**
     * The number of bytes of the item, including its elements.
     */
    private int theLength;

    /**
     * The elements of an array or the values of a map, in order, followed by nulls
     * (see {@link CborIndexArrayFunctions}).
     */
    private CborIndex[] theChildren;

    private CborIndex(Cursor.NodeType type, String key, int offset, int length, CborIndex[] children) {
        theType = type;
        theKey = key;
        theOffset = offset;
        theLength = length;
        theChildren = children;
    }

    /**
     * Build the index of a CBOR value.
     *
     * @param cbor the CBOR bytes of one data item
     * @return the index of the item
     * @throws IOException if the bytes are not valid CBOR
     */
    public static CborIndex buildIndex(IBytes cbor) throws IOException {
        final CBORParser parser = JacksonContext.createCBORParser(cbor.toByteArrayInternal(), 0, cbor.length());
        try {
            final JsonToken token = parser.nextToken();
            if (token == null) {
                throw new IOException("No CBOR data item found");
            }
            final long base = parser.getTokenLocation().getByteOffset();
            final CborIndex index = readItem(parser, token, null, base);
            if (parser.nextToken() != null) {
                throw new IOException("CBOR contains more than one value");
            }
            return index;
        }
        finally {
            parser.close();
        }
    }

    /**
     * Read an item and its elements from the parser, which is on the item's first token.
     */
    private static CborIndex readItem(CBORParser parser, JsonToken token, String key, long base)
        throws IOException {

        final int offset = (int) (parser.getTokenLocation().getByteOffset() - base);
        switch (token) {
        case START_OBJECT:
        case START_ARRAY:
            final boolean isObject = token == JsonToken.START_OBJECT;
            final CborIndex node = new CborIndex(
                isObject ? Cursor.NodeType.OBJECT : Cursor.NodeType.ARRAY, key, offset, 0, NO_CHILDREN);
            final JsonToken end = isObject ? JsonToken.END_OBJECT : JsonToken.END_ARRAY;
            for (JsonToken next = parser.nextToken(); next != end; next = parser.nextToken()) {
                if (next == null) {
                    throw new IOException("CBOR structure not closed");
                }
                String childKey = null;
                if (isObject) {
                    childKey = parser.getCurrentName();
                    next = parser.nextToken();
                }
                node.theChildren = CborIndexArrayFunctions.append(
                    node.theChildren, readItem(parser, next, childKey, base));
            }
            node.theLength = (int) (parser.getCurrentLocation().getByteOffset() - base) - offset;
            return node;
        case VALUE_STRING:
            // Reading the text moves the parser past the whole string.
            parser.getText();
            break;
        case VALUE_EMBEDDED_OBJECT:
            parser.getBinaryValue();
            break;
        default:
            break;
        }
        final int end = (int) (parser.getCurrentLocation().getByteOffset() - base);
        return new CborIndex(Cursor.NodeType.SCALAR, key, offset, end - offset, NO_CHILDREN);
    }

    /**
     * Copy an index, so that changes to the copy leave the original as it is.
     *
     * @param index the index to copy
     * @return the copy
     */
    public static CborIndex cloneIndex(CborIndex index) {
        final int size = CborIndexArrayFunctions.size(index.theChildren);
        final CborIndex[] children = size == 0 ? NO_CHILDREN : new CborIndex[size];
        for (int i = 0; i < size; i++) {
            children[i] = cloneIndex(index.theChildren[i]);
        }
        return new CborIndex(index.theType, index.theKey, index.theOffset, index.theLength, children);
    }

    /**
     * @param cbor the CBOR bytes the index was built from
     * @return a cursor on the root item of the value
     */
    public Cursor createCursor(IBytes cbor) {
        return new CursorImpl(this, cbor.toByteArrayInternal(), cbor.length());
    }

    /**
     * @return the number of bytes of the item, including its elements
     */
    public int length() {
        return theLength;
    }

    /**
     * @return the offset of the item's first byte in the value
     */
    public int offset() {
        return theOffset;
    }

    /**
     * @return the type of the item
     */
    public Cursor.NodeType type() {
        return theType;
    }

    /**
     * @return the number of elements of an array or map; 0 for a scalar
     */
    public int size() {
        return CborIndexArrayFunctions.size(theChildren);
    }

    /**
     * @param index the position of an element of this map
     * @return the key of the element
     */
    public String key(int index) {
        return theChildren[index].theKey;
    }

    @Override
    public String toString() {
        return theType + "[" + theOffset + "," + theLength + "]";
    }

    /**
     * The element of this array or map that a pointer segment names, or null.
     */
    private CborIndex child(JSONPointer.Segment segment) {
        final String key = segment.key();
        final int size = CborIndexArrayFunctions.size(theChildren);
        if (theType == Cursor.NodeType.ARRAY) {
            try {
                final int i = Integer.parseInt(key);
                return i >= 0 && i < size ? theChildren[i] : null;
            }
            catch (NumberFormatException ex) {
                return null;
            }
        }
        for (int i = 0; i < size; i++) {
            if (key.equals(theChildren[i].theKey)) {
                return theChildren[i];
            }
        }
        return null;
    }

    /**
     * Reads the items of a CBOR value through its {@link CborIndex}. A cursor is on one
     * item at a time; it starts on the root item.
     */
    public interface Cursor {

        /**
         * The kinds of item.
         */
        enum NodeType {
            /** A map. */
            OBJECT,
            /** An array. */
            ARRAY,
            /** Any other item. */
            SCALAR
        }

        /**
         * A position of a cursor, to return to with {@link Cursor#resetToMark(Mark)}.
         */
        interface Mark {
        }

        /**
         * Move the cursor to the item a pointer names, from the root item.
         *
         * @param pointer the pointer
         * @return true if the item exists and the cursor is now on it; false if not,
         *         leaving the cursor where it was
         */
        boolean find(JSONPointer pointer);

        /**
         * @return the kind of the current item
         */
        NodeType type();

        /**
         * @return the index node of the current item
         */
        CborIndex currentNode();

        /**
         * @return the offset of the current item's first byte in the value
         */
        int offset();

        /**
         * @return the current item
         * @throws InvalidCborException if it is not a scalar the cursor can read
         */
        CborScalar readScalar() throws InvalidCborException;

        /**
         * Read the item a pointer names, leaving the cursor where it was: callers go on to read the
         * value the cursor is on.
         *
         * @param pointer the pointer
         * @return the item
         * @throws InvalidCborException if the item does not exist or is not a scalar
         */
        CborScalar readScalar(JSONPointer pointer) throws InvalidCborException;

        /**
         * @return the bytes of the current item, sharing the value's storage
         */
        IBytes readValueShared();

        /**
         * @return a copy of the bytes of the current item
         */
        IBytes readValueCopy();

        /**
         * Move the cursor to the item a pointer names and copy it.
         *
         * @param pointer the pointer
         * @return a copy of the bytes of the item, or null if it does not exist
         */
        IBytes readValueCopy(JSONPointer pointer);

        /**
         * @param other another cursor
         * @return whether the current items of both cursors have the same bytes
         */
        boolean equalValues(Cursor other);

        /**
         * @return the current position
         */
        Mark recordMark();

        /**
         * Return to a recorded position.
         *
         * @param mark the position
         */
        void resetToMark(Mark mark);
    }

    /**
     * A cursor over the bytes of a value.
     */
    private static final class CursorImpl implements Cursor {
        private final CborIndex theRoot;
        private final byte[] theBytes;
        private final int theValueLength;
        private CborIndex theCurrent;

        private CursorImpl(CborIndex root, byte[] bytes, int valueLength) {
            theRoot = root;
            theBytes = bytes;
            theValueLength = valueLength;
            theCurrent = root;
        }

        @Override
        public boolean find(JSONPointer pointer) {
            CborIndex node = theRoot;
            for (JSONPointer.Segment segment : pointer.segments()) {
                node = node.theType == NodeType.SCALAR ? null : node.child(segment);
                if (node == null) {
                    return false;
                }
            }
            theCurrent = node;
            return true;
        }

        @Override
        public NodeType type() {
            return theCurrent.theType;
        }

        @Override
        public CborIndex currentNode() {
            return theCurrent;
        }

        @Override
        public int offset() {
            return theCurrent.theOffset;
        }

        @Override
        public CborScalar readScalar() throws InvalidCborException {
            if (theCurrent.theType != NodeType.SCALAR) {
                throw new InvalidCborException("Not a scalar: " + theCurrent.theType);
            }
            final CBORParser parser =
                JacksonContext.createCBORParser(theBytes, theCurrent.theOffset, theCurrent.theLength);
            try (parser) {
                final JsonToken token = parser.nextToken();
                if (token == null) {
                    throw new InvalidCborException("No CBOR data item found");
                }
                switch (token) {
                case VALUE_NULL:
                    return CborNull.INSTANCE;
                case VALUE_TRUE:
                    return CborBoolean.TRUE;
                case VALUE_FALSE:
                    return CborBoolean.FALSE;
                case VALUE_STRING:
                    return new CborString(parser.getText().getBytes(StandardCharsets.UTF_8));
                case VALUE_NUMBER_INT:
                    return new NumberScalar(CborType.LONG, parser.getNumberValue().toString());
                case VALUE_NUMBER_FLOAT:
                    return new NumberScalar(CborType.DOUBLE, Double.toString(parser.getDoubleValue()));
                default:
                    throw new InvalidCborException("Unsupported scalar: " + token);
                }
            }
            catch (IOException ex) {
                throw new InvalidCborException("Invalid CBOR: " + ex.getMessage());
            }
        }

        @Override
        public CborScalar readScalar(JSONPointer pointer) throws InvalidCborException {
            final CborIndex current = theCurrent;
            try {
                if (!find(pointer)) {
                    throw new InvalidCborException("No value at " + pointer);
                }
                return readScalar();
            }
            finally {
                theCurrent = current;
            }
        }

        @Override
        public IBytes readValueShared() {
            return new ArrayIBytes(theBytes, theCurrent.theOffset, theCurrent.theLength);
        }

        @Override
        public IBytes readValueCopy() {
            return new ArrayIBytes(
                Arrays.copyOfRange(theBytes, theCurrent.theOffset, theCurrent.theOffset + theCurrent.theLength));
        }

        @Override
        public IBytes readValueCopy(JSONPointer pointer) {
            return find(pointer) ? readValueCopy() : null;
        }

        @Override
        public boolean equalValues(Cursor other) {
            final CursorImpl that = (CursorImpl) other;
            return Arrays.equals(
                theBytes, theCurrent.theOffset, theCurrent.theOffset + theCurrent.theLength,
                that.theBytes, that.theCurrent.theOffset, that.theCurrent.theOffset + that.theCurrent.theLength);
        }

        @Override
        public Mark recordMark() {
            return new MarkImpl(theCurrent);
        }

        @Override
        public void resetToMark(Mark mark) {
            theCurrent = ((MarkImpl) mark).theNode;
        }

        @Override
        public String toString() {
            return "Cursor at " + theCurrent + " of " + theValueLength + " bytes";
        }
    }

    /**
     * A recorded cursor position.
     */
    private static final class MarkImpl implements Cursor.Mark {
        private final CborIndex theNode;

        private MarkImpl(CborIndex node) {
            theNode = node;
        }
    }

    /**
     * An integer or floating point scalar, held as its text.
     */
    private static final class NumberScalar implements CborScalar {
        private final CborType theType;
        private final String theText;

        private NumberScalar(CborType type, String text) {
            theType = type;
            theText = text;
        }

        @Override
        public CborType type() {
            return theType;
        }

        @Override
        public boolean isNumber() {
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            NumberScalar that = (NumberScalar) o;
            return theType == that.theType && theText.equals(that.theText);
        }

        @Override
        public int hashCode() {
            return theText.hashCode();
        }

        @Override
        public String toString() {
            return theText;
        }
    }
}
