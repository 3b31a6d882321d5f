/*
 * Produces a JSON Patch add operation that writes, at the target pointer, the scalar found at the
 * source pointer of the document read through a CBOR cursor. The scalar is either converted
 * directly or passed through an optional formatter. A null formatter means no formatting, and
 * equality, hashing and toString all allow for it being absent.
 */
package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A dynamic operation that sets a target pointer to the value in the source pointer, formatted by the optional
 * formatter.
 */
@Immutable
public final class SetToScalarOperation implements DynamicOperation {
    private final JSONPointer theTargetPointer;
    private final JSONPointer theSourcePointer;
    private final Formatter theFormatter;

    /**
     * Constructor.
     *
     * @param targetPointer pointer for target value
     * @param sourcePointer pointer for source value
     * @param formatter the formatter to apply to the retrieved value
     */
    public SetToScalarOperation(JSONPointer targetPointer, JSONPointer sourcePointer, Formatter formatter) {
        theTargetPointer = targetPointer;
        theSourcePointer = sourcePointer;
        theFormatter = formatter;
    }

    @Override
    public String calculatePatchOperation(CborIndex.Cursor cursor) throws OperationException {
        try {
            // Reading can fail with InvalidCborException, which is rethrown below as an
            // OperationException carrying only its message, not the original exception as its
            // cause.
            final CborScalar value = cursor.readScalar(theSourcePointer);
            if (theFormatter == null) {
                // Without a formatter, the CBOR scalar is converted to a Value as it is.
                return JSONPatchUtils.formatAddPatchOperation(theTargetPointer, Value.fromCborScalar(value));
            }
            return JSONPatchUtils.formatAddPatchOperation(theTargetPointer, theFormatter.format(value));
        }
        catch (final InvalidCborException ex) {
            throw new OperationException(ex.getMessage());
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(theTargetPointer, theSourcePointer, theFormatter);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SetToScalarOperation)) {
            return false;
        }
        final SetToScalarOperation other = (SetToScalarOperation)obj;
        // The pointers are compared with equals and so are assumed non-null; the formatter uses
        // Objects.equals because it may be null.
        return theTargetPointer.equals(other.theTargetPointer) &&
            theSourcePointer.equals(other.theSourcePointer) &&
            Objects.equals(theFormatter, other.theFormatter);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(30);
        // For target T, source S and a formatter printing F, the result is set(T,S format"F"),
        // with no space before the quote; without a formatter it is set(T,S).
        sb.append("set(" + theTargetPointer + "," + theSourcePointer);
        if (theFormatter != null) {
            sb.append(" format");
            sb.append('\"');
            sb.append(theFormatter.toString());
            sb.append('\"');
        }
        sb.append(')');
        return sb.toString();
    }
}
