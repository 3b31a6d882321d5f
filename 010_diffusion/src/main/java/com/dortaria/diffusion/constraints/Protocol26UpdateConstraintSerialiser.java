/*
 * Builds the base update constraint serialiser with protocol 26 serialisers for partial JSON
 * constraints, which receive the data types service, and for topic value constraints. Subclasses
 * can widen the set of ids handled by overriding getSerialiser, as
 * Protocol27UpdateConstraintSerialiser does.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataTypes;

import net.jcip.annotations.Immutable;

/**
 * The Protocol 26 {@link UpdateConstraint} serialiser.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol26-update-constraint",
    valueType = UpdateConstraint.class)
public class Protocol26UpdateConstraintSerialiser extends UpdateConstraintSerialiser {

    /**
     * Constructor.
     *
     * @param dataTypes The data types service.
     */
    public Protocol26UpdateConstraintSerialiser(DataTypes dataTypes) {
        super(
            new Protocol26PartialJSONSerialiser(dataTypes),
            new Protocol26TopicValueConstraintSerialiser());
    }

}
