/*
 * Supplies a path segment whose text is read from the indexed CBOR value at a JSON pointer, so it
 * changes with each value and isStatic reports false; toString wraps the pointer in angle
 * brackets, the form used when a path is rendered without a value.
 */
package com.dortaria.diffusion.metrics.alerts.parser;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.InvalidCborException;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;

import net.jcip.annotations.Immutable;

/**
 * JsonPointer path element representation.
 *
 */
@Immutable
public final class JsonPointerPathElement implements PathElement {

    private final JSONPointer pointer;

    /**
     * Constructor
     *
     * @param pointer the JSONPointer object used to find this path element
     */
    public JsonPointerPathElement(final JSONPointer pointer) {
        this.pointer = pointer;
    }

    @Override
    public String get(final CborIndex.Cursor cursor) throws InvalidCborException {
        return cursor.readScalar(pointer).toString();
    }

    @Override
    public boolean isStatic() {
        return false;
    }

    @Override
    public String toString() {
        return "<" + pointer.toString() + ">";
    }
}
