/*
 * Encodes any update constraint as a single type byte followed by a body written by a per-type
 * serialiser, and decodes it by reading that byte first and then delegating the rest. The
 * getSerialiser switch is the one mapping between type bytes and body serialisers, and reading and
 * writing both use it; subclasses override it to add or replace IDs. Stateless serialisers are
 * shared statics. The conjunction serialiser is per instance because it is built with this object.
 * The partial JSON and topic value serialisers are passed in through the constructor.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A {@link Serialiser serialiser} for {@link UpdateConstraint update
 * constraints}.
 *
 */
@Immutable
@CommandSerialiser(spec = "update-constraint", valueType = UpdateConstraint.class)
public class UpdateConstraintSerialiser extends AbstractSerialiser<UpdateConstraint> {

    private static final UnconstrainedSerialiser UNCONSTRAINED_SERIALISER = new UnconstrainedSerialiser();

    private static final NoValueSerialiser NO_VALUE_SERIALISER = new NoValueSerialiser();

    private static final LockedSerialiser LOCKED_SERIALISER = new LockedSerialiser();
    private static final NoTopicSerialiser NO_TOPIC_SERIALISER = new NoTopicSerialiser();

    /**
     * Receives this instance, so unlike the static serialisers above it is tied to one object and
     * to that object's getSerialiser mapping.
     */
    private final ConjunctionSerialiser conjunctionSerialiser = new ConjunctionSerialiser(this);

    private final Serialiser<UpdateConstraint.PartialJSON> partialJSONSerialiser;
    private final Serialiser<TopicValueConstraint> topicValueConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param dataTypes the registered data-types.
     */
    public UpdateConstraintSerialiser(DataTypes dataTypes) {
        this(new PartialJSONSerialiser(dataTypes), new TopicValueConstraintSerialiser());
    }

    /**
     * Constructor.
     *
     * @param partialJSONSerialiser       A serialiser for partial JSON.
     * @param topicValueConstraintSerialiser A serialiser for value constraints.
     */
    protected UpdateConstraintSerialiser(
        Serialiser<UpdateConstraint.PartialJSON> partialJSONSerialiser,
        Serialiser<TopicValueConstraint> topicValueConstraintSerialiser) {
        this.partialJSONSerialiser = partialJSONSerialiser;
        this.topicValueConstraintSerialiser = topicValueConstraintSerialiser;
    }

    @Override
    protected final UpdateConstraint readUnchecked(InputStream in) throws IOException {
        return getSerialiser(EncodedDataCodec.readByte(in)).read(in);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void write(OutputStream out, UpdateConstraint value) throws IOException {
        // The id comes from the value itself, so any value that is not a Constraint fails this
        // cast with a ClassCastException. Because getSerialiser runs before anything is written,
        // an unknown id throws an IOException without leaving a stray type byte in the stream.
        Byte id = ((Constraint)value).getId();
        Serialiser<UpdateConstraint> serialiser =
            (Serialiser) getSerialiser(id);
        EncodedDataCodec.writeByte(out, id);
        serialiser.write(out, value);
    }

    Serialiser<? extends UpdateConstraint> getSerialiser(byte id) throws IOException {
        switch (id) {
            // Unconstrained
            case 0:
                return UNCONSTRAINED_SERIALISER;
            // Conjunction
            case 1:
                return conjunctionSerialiser;
            // Topic Value
            case 2:
                return topicValueConstraintSerialiser;
            // No Value
            case 3:
                return NO_VALUE_SERIALISER;
            // Locked
            case 4:
                return LOCKED_SERIALISER;
            // No Topic
            case 5:
                return NO_TOPIC_SERIALISER;
            // Partial JSON
            case 6:
                return partialJSONSerialiser;
            default:
                // Reading fails here on an unrecognised byte before any body bytes are consumed;
                // for example, 7 throws in this class but is handled by the protocol-27 subclass.
                throw new IOException("Unknown constrained ID: " + id);
        }
    }
}
