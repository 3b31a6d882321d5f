/*
 * Extends the protocol 26 constraint lookup so that type byte 1 maps to a protocol-27 conjunction
 * serialiser and type byte 7 maps to a disjunction serialiser. Every other byte is resolved by the
 * parent. Both compound serialisers receive this instance, so their operands go through this same
 * protocol-27 lookup.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * A {@link Serialiser serialiser} for {@link UpdateConstraint
 * update constraints} compatible with protocol 27.
 *
 */
@Immutable
@CommandSerialiser(spec = "protocol27-update-constraint", valueType = UpdateConstraint.class)
public final class Protocol27UpdateConstraintSerialiser extends Protocol26UpdateConstraintSerialiser {

    /**
     * Passing this means the operands inside a conjunction are resolved by this class's mapping,
     * so they may include disjunctions.
     */
    private final Protocol27ConjunctionSerialiser conjunctionSerialiser = new Protocol27ConjunctionSerialiser(this);

    private final Protocol27DisjunctionSerialiser disjunctionSerialiser = new Protocol27DisjunctionSerialiser(this);

    /**
     * Constructor.
     *
     * @param dataTypes the registered data-types.
     */
    public Protocol27UpdateConstraintSerialiser(DataTypes dataTypes) {
        super(dataTypes);
    }

    @Override
    Serialiser<? extends UpdateConstraint> getSerialiser(byte id) throws IOException {
        switch (id) {
            // Conjunction
            case 1:
                return conjunctionSerialiser;
            // Disjunction
            case 7:
                return disjunctionSerialiser;
            default:
                return super.getSerialiser(id);
        }
    }
}
