/*
 * Holds an encoded binary delta as a run of CBOR items and interprets it in two ways: patch
 * rebuilds a new value from an old one, and visit reports each operation to a Visitor, which
 * toString uses to render a bounded summary. An integer item is followed by a second integer, and
 * the pair copies that many bytes of the old value starting at that offset. Any other item
 * supplies bytes that are inserted as they stand. A delta one byte long means no change.
 */
package com.dortaria.diffusion.datatype.impl.cbor;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.datatype.internal.ArrayBytes;
import com.dortaria.diffusion.datatype.internal.InternalBinaryDelta;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.utils.string.StringUtils;
import com.fasterxml.jackson.dataformat.cbor.CBORParser;

import java.io.IOException;
import java.io.OutputStream;

public final class BinaryDeltaImpl extends AbstractBytes implements InternalBinaryDelta {

    /**
     * Shared one-byte delta; hasChanges treats it, and any other single-byte delta, as carrying no
     * edits.
     */
    public static final BinaryDeltaImpl NO_CHANGE =
        new BinaryDeltaImpl(new byte[] { (byte) 0xf6 }, 0, 1);

    public BinaryDeltaImpl(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    @Override
    public boolean hasChanges() {
        return length() != 1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(40 + length());
        sb.append("Binary Delta <");
        sb.append(Integer.toString(length()));
        sb.append(" bytes> ");

        final int maxInsertBytesLength = 20;
        try {
            visit(new Visitor() {
                // Each match or insert charges the budget about as many characters as it appended;
                // once the budget goes negative the visitor returns false, visiting stops and end
                // appends an ellipsis. Example: match(5, 12) prints [5,12] and costs 3+1+2 = 6,
                // leaving 194.
                private int lengthBudget = 200;

                @Override
                public boolean match(int start, int length) {
                    sb.append('[');
                    sb.append(start);
                    sb.append(',');
                    sb.append(length);
                    sb.append(']');
                    lengthBudget -= (3 + Integer.toString(start).length() + Integer.toString(length).length());
                    return lengthBudget >= 0;
                }

                @Override
                public boolean insert(byte[] bytes) {
                    sb.append('|');
                    // Inserts shorter than 20 bytes print in full as hex, two characters per byte;
                    // an insert of 20 bytes or more prints only its first 20 and costs a flat
                    // 1+40+4 = 45.
                    if (bytes.length < maxInsertBytesLength) {
                        StringUtils.appendHex(sb, bytes, 0, bytes.length);
                        sb.append('|');
                        lengthBudget -= (2 + bytes.length * 2);
                    }
                    else {
                        StringUtils.appendHex(sb, bytes, 0, maxInsertBytesLength);
                        sb.append("...|");
                        lengthBudget -= (1 + 2 * maxInsertBytesLength + 4);
                    }
                    return lengthBudget >= 0;
                }

                @Override
                public void end() {
                    if (lengthBudget < 0) {
                        sb.append("...");
                    }
                }

                @Override
                public void noChange() {
                    sb.append("NO CHANGE");
                }
            });
        }
        catch (InvalidDataException id) {
            // Any parse failure during visiting replaces the whole summary with this fixed
            // message, dropping whatever was appended so far.
            return "Invalid Binary Delta <" + length() + " bytes>";
        }

        return sb.toString();
    }

    /**
     * Simply run off the match sequence with the oldValue.
     */
    @Override
    public <V, C extends ArrayBytes> V patch(C oldValue, ValueFactory<V> valueFactory) {
        IBytesOutputStream out = new IBytesOutputStreamImpl();
        CBORParser deltaP = JacksonContext.createCBORParser(bytes(), offset(), length());
        try {
            // Does not consult hasChanges; BinaryDeltaType.apply returns early for no-change
            // deltas before calling this. An index error while copying from the old value is
            // rethrown as InvalidDataException, as is a parse error.
            while (deltaP.nextToken() != null) {
                // A fallback of -1 marks an item that is not a number, which is taken as an
                // insert; otherwise the next item is read as the copy length.
                int start = deltaP.getValueAsInt(-1);
                if (start != -1) {
                    int length = deltaP.nextIntValue(-1);
                    out.write(oldValue.bytes(), oldValue.offset() + start, length);
                }
                else {
                    deltaP.readBinaryValue(out);
                }
            }
        }
        catch (IOException | IndexOutOfBoundsException e) {
            throw new InvalidDataException(e);
        }

        byte[] bytes = out.toByteArray();
            return valueFactory.create(bytes, 0, bytes.length);
    }

    /**
     * Receives delta operations in order; match and insert return false to stop the walk early.
     */
    public interface Visitor {

        boolean match(int start, int length);

        boolean insert(byte[] bytes);

        void end();

        void noChange();

    }

    public void visit(Visitor visitor) {
        // A no-change delta calls only noChange, never end, so a visitor must not rely on end to
        // finish its output in that case.
        if (!hasChanges()) {
            visitor.noChange();
            return ;
        }
        CBORParser deltaP = JacksonContext.createCBORParser(bytes(), offset(), length());
        try {
            while (deltaP.nextToken() != null) {
                int start = deltaP.getValueAsInt(-1);
                if (start != -1) {
                    int length = deltaP.nextIntValue(-1);
                    if (!visitor.match(start, length)) {
                        break;
                    }
                }
                else {
                    byte[] bytes = deltaP.getBinaryValue();
                    if (!visitor.insert(bytes)) {
                        break;
                    }
                }
            }
        }
        catch (IOException e) {
            throw new InvalidDataException(e);
        }
        // Called after normal completion or an early stop, but not when parsing throws.
        visitor.end();
    }

    @Override
    public void write(OutputStream out) throws IOException {
        copyTo(out);
    }
}
