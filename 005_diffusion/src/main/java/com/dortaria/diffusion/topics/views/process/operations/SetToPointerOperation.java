package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONImpl;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of making a {@link SetToPointerOperation} is that when an object is found at the start of the path
 * expression, a copy of the field at the pointer location associated with the object under the path expression is
 * added to another object at its property location as defined by the last part of the path expression.
 */
@Immutable
public final class SetToPointerOperation implements DynamicOperation {

    private final JSONPointer theTargetPointer;
    private final JSONPointer theSourcePointer;
    /**
     * Null means scalars are copied as they are, with no formatting.
     */
    private final Formatter theFormatter;

    /**
     * Constructor.
     *
     * @param targetPointer Pointer to the property to be assigned the value of the field at the location of sourcePath
     *  on  the source object.
     * @param sourcePointer Path to the scalar or structure to be copied into the target
     * @param formatter the formatter to be applied to the value, or {@code null} if no formatting is required.
     */
    public SetToPointerOperation(JSONPointer targetPointer, JSONPointer sourcePointer, Formatter formatter) {
        theTargetPointer = targetPointer;
        theSourcePointer = sourcePointer;
        theFormatter = formatter;
    }

    @Override
    public String calculatePatchOperation(CborIndex.Cursor cursor) throws OperationException {
        // The mark is restored in finally, so the cursor is back at its start whether this returns
        // or throws. The chain reuses this cursor for later operations and for reading the whole
        // value to patch.
        CborIndex.Cursor.Mark mark = cursor.recordMark();
        try {
            // Try to move cursor to the specified pointer
            if (cursor.find(theSourcePointer)) {
                // Get the value at the pointer as either a scalar value or an object/array value of the
                // same type as the cursors current location
                switch (cursor.type()) {
                // Objects and arrays are copied whole as JSON text. The formatter never applies to
                // them.
                case OBJECT:
                case ARRAY:
                    // Set the value as a JSON value
                    byte[] bytes = cursor.readValueShared().toByteArrayInternal();
                    return JSONPatchUtils.formatAddPatchOperation(
                        theTargetPointer,
                        new JSONImpl(bytes, 0, bytes.length).toJsonString());
                case SCALAR:
                    // Set the value as a JSON scalar
                    try {
                        // Scalar read errors become OperationException, so the chain treats them
                        // like missing data.
                        CborScalar value = cursor.readScalar();
                        if (theFormatter == null) {
                            return JSONPatchUtils.formatAddPatchOperation(
                                theTargetPointer,
                                Value.fromCborScalar(value));
                        } else {
                            return JSONPatchUtils.formatAddPatchOperation(
                                theTargetPointer,
                                theFormatter.format(value));
                        }
                    } catch (InvalidCborException ex) {
                        throw new OperationException(ex.getMessage());
                    }
                // Any other cursor type falls through to the missing-value error below.
                default:
                    break;
                }
            }

            // No usable value at the source pointer
            throw new OperationException("No value found at " + theSourcePointer);
        } finally {
            // Restore the mark to return the cursor to its original location
            cursor.resetToMark(mark);
        }
    }

    @Override
    public int hashCode() {
        // The formatter may be null, hence Objects.hash here and Objects.equals in equals.
        return Objects.hash(theTargetPointer, theSourcePointer, theFormatter);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SetToPointerOperation)) {
            return false;
        }
        final SetToPointerOperation other = (SetToPointerOperation) obj;
        return theTargetPointer.equals(other.theTargetPointer)
            && theSourcePointer.equals(other.theSourcePointer)
            && Objects.equals(theFormatter, other.theFormatter);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(30);
        sb.append("set(" + theTargetPointer + "," + theSourcePointer);
        if (theFormatter != null) {
            sb.append(" format\"");
            sb.append(theFormatter.toString());
            sb.append('"');
        }
        sb.append(')');
        return sb.toString();
    }
}
