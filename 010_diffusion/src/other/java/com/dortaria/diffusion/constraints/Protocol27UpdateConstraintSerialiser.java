/*
 * Extends the protocol 26 lookup with the two compound constraints. Id 1, the id Conjunction
 * passes to its base class, and id 7, the one Disjunction passes, map to serialisers that write
 * their operands back through this instance, so compound constraints nest to any depth. Every
 * other id falls back to the protocol 26 lookup.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * The Protocol 27 {@link UpdateConstraint} {@link Serialiser}.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol27-update-constraint",
    valueType = UpdateConstraint.class)
public final class Protocol27UpdateConstraintSerialiser extends Protocol26UpdateConstraintSerialiser {

    /**
     * Passing this from a field initialiser works because these constructors only store the
     * reference.
     */
    private final Protocol27ConjunctionSerialiser conjunctionSerialiser = new Protocol27ConjunctionSerialiser(this);
    private final Protocol27DisjunctionSerialiser disjunctionSerialiser = new Protocol27DisjunctionSerialiser(this);

    /**
     * Constructor.
     *
     * @param dataTypes The data types service.
     */
    public Protocol27UpdateConstraintSerialiser(DataTypes dataTypes) {
        super(dataTypes);
    }

    @Override
    Serialiser<? extends UpdateConstraint> getSerialiser(byte id) throws IOException {
        switch (id) {
            case 1:
                return conjunctionSerialiser;
            case 7:
                return disjunctionSerialiser;
            default:
                return super.getSerialiser(id);
        }
    }
}
