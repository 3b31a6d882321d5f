/*
 * Writes a conjunction as its left operand followed by its right. Each operand goes through the
 * full update constraint serialiser, so operands of any kind, including further conjunctions,
 * recurse through it.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * @see Conjunction
 */
@Immutable
final class Protocol27ConjunctionSerialiser extends AbstractSerialiser<Conjunction> {

    private final UpdateConstraintSerialiser theConstraintSerialiser;

    Protocol27ConjunctionSerialiser(UpdateConstraintSerialiser constraintSerialiser) {
        theConstraintSerialiser = constraintSerialiser;
    }

    @Override
    public void write(OutputStream out, Conjunction conjunction) throws IOException {
        theConstraintSerialiser.write(out, conjunction.getLeft());
        theConstraintSerialiser.write(out, conjunction.getRight());
    }

    @Override
    protected Conjunction readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the first value read becomes the left
        // operand, matching the order used by write.
        return new Conjunction(theConstraintSerialiser.read(in), theConstraintSerialiser.read(in));
    }
}
