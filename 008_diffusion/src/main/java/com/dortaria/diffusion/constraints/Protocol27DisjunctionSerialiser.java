/*
 * Writes a disjunction as its left constraint followed by its right constraint, each encoded by
 * the injected update-constraint serialiser. It reads them back in that same order to rebuild the
 * disjunction. Because each operand goes through the full constraint serialiser, each carries its
 * own type byte and may itself be a compound constraint.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A {@link Serialiser serialiser} for {@link Disjunction disjunctions}
 * compatible with protocol 27.
 *
 */
@Immutable
final class Protocol27DisjunctionSerialiser extends AbstractSerialiser<Disjunction> {
    private final UpdateConstraintSerialiser theConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param constraintSerialiser the {@link UpdateConstraintSerialiser serialiser} for
     *        {@link UpdateConstraint update constraints}
     */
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
        // Java evaluates constructor arguments left to right, so the first read yields the left
        // operand, which matches the order used by write.
        return new Disjunction(theConstraintSerialiser.read(in), theConstraintSerialiser.read(in));
    }

}
