/*
 * Writes a disjunction as its left operand followed by its right. Each operand goes through the
 * full update constraint serialiser, so operands of any kind, including further disjunctions,
 * recurse through it.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * @see Disjunction
 */
@Immutable
final class Protocol27DisjunctionSerialiser extends AbstractSerialiser<Disjunction> {

    private final UpdateConstraintSerialiser theConstraintSerialiser;

    Protocol27DisjunctionSerialiser(UpdateConstraintSerialiser constraintSerialiser) {
        theConstraintSerialiser = constraintSerialiser;
    }

    @Override
    public void write(OutputStream out, Disjunction disjunction) throws IOException {
        theConstraintSerialiser.write(out, disjunction.getLeft());
        theConstraintSerialiser.write(out, disjunction.getRight());
    }

    @Override
    protected Disjunction readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the first value read becomes the left
        // operand, matching the order used by write.
        return new Disjunction(theConstraintSerialiser.read(in), theConstraintSerialiser.read(in));
    }
}
