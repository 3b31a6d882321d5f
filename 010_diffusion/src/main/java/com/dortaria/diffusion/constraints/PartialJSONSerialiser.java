/*
 * Encodes a partial JSON constraint as two counted sections: first the pointers paired with the
 * value each must hold, then the pointers that must have no value. write and readUnchecked walk
 * the sections in the same order. Both hand each condition to writeCondition and readCondition,
 * which a subclass overrides to change the condition format while keeping this framing. In this
 * format a condition is only its value bytes, so writing rejects any operator but IS, and reading
 * always rebuilds an IS condition with BINARY comparison.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateConstraint.Operator;
import com.dortaria.diffusion.constraints.PartialJSONImpl.JSONCondition;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateConstraint.PartialJSON partial JSON}
 * constraints before protocol 26, which only compare encoded values: the
 * number of pointers that must have a value, each pointer with the value
 * bytes, then the pointers that must have no value.
 */
@Immutable
class PartialJSONSerialiser extends AbstractSerialiser<UpdateConstraint.PartialJSON> {

    /**
     * Passed to each PartialJSONImpl that readUnchecked builds.
     */
    private final DataTypes theDataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes the registered data types
     */
    PartialJSONSerialiser(DataTypes dataTypes) {
        theDataTypes = dataTypes;
    }

    @Override
    public void write(OutputStream out, UpdateConstraint.PartialJSON value) throws IOException {
        // The cast gives access to the pointer collections; a PartialJSON of any other class would
        // fail here with a ClassCastException.
        final PartialJSONImpl partialJSON = (PartialJSONImpl) value;
        final Map<JSONPointer, JSONCondition> withValues = partialJSON.getWithValues();
        // Each section starts with its size so the reader knows how many entries to consume; for
        // example, two with-value pointers give a count of 2 followed by two pointer-and-condition
        // pairs.
        EncodedDataCodec.writeInt32(out, withValues.size());
        for (Map.Entry<JSONPointer, JSONCondition> entry : withValues.entrySet()) {
            // Pointers travel in their string form and are turned back into pointers with
            // JSONPointer.parse on read.
            EncodedDataCodec.writeString(out, entry.getKey().toString());
            writeCondition(out, entry.getValue());
        }
        EncodedDataCodec.writeInt32(out, partialJSON.getWithoutValues().size());
        for (JSONPointer pointer : partialJSON.getWithoutValues()) {
            EncodedDataCodec.writeString(out, pointer.toString());
        }
    }

    @Override
    protected UpdateConstraint.PartialJSON readUnchecked(InputStream in) throws IOException {
        final int withCount = EncodedDataCodec.readInt32(in);
        final Map<JSONPointer, JSONCondition> withValues = new HashMap<>();
        for (int i = 0; i < withCount; i++) {
            final JSONPointer pointer = JSONPointer.parse(EncodedDataCodec.readString(in));
            // If a pointer appears twice in the stream, only its last condition is kept, because
            // put replaces the earlier entry.
            withValues.put(pointer, readCondition(in));
        }
        final int withoutCount = EncodedDataCodec.readInt32(in);
        final Set<JSONPointer> withoutValues = new HashSet<>();
        for (int i = 0; i < withoutCount; i++) {
            withoutValues.add(JSONPointer.parse(EncodedDataCodec.readString(in)));
        }
        return new PartialJSONImpl(theDataTypes, withValues, withoutValues);
    }

    /**
     * @throws IOException if the condition uses an operator other than IS,
     *         which this format cannot carry
     */
    void writeCondition(OutputStream out, JSONCondition condition) throws IOException {
        if (condition.getOperator() != Operator.IS) {
            throw new IOException("Operator " + condition.getOperator() + " not supported by this protocol");
        }
        EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(condition.getBytes()));
    }

    JSONCondition readCondition(InputStream in) throws IOException {
        return new JSONCondition(
            Operator.IS,
            ConstraintValueType.BINARY,
            IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }
}
