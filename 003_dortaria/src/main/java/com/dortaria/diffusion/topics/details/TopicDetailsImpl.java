package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicDetails topic details}.
 *
 */
public abstract class TopicDetailsImpl implements TopicDetails {

    /**
     * A topic details instance that defines nothing.
     */
    public static final TopicDetails NONE = new None();

    /**
     * Shared counter that numbers instances from 1 upwards. Its only reader is getReference.
     */
    private static int theNextReference = 1;

    private static synchronized int nextReference() {
        return theNextReference++;
    }

    /**
     * Each instance takes the current counter value and then advances it. For example, the third
     * instance created gets 3. Being transient, it is not part of any serialized form.
     */
    private final transient int theReference = nextReference();
    private final TopicType theType;
    private final Level theLevel;
    private final Schema theSchema;
    private final Attributes theAttributes;

    /**
     * Constructor
     *
     * @param type the topic's type
     * @param schema the topic's schema
     * @param attributes the topic's attributes
     * @throws IllegalStateException if attributes are supplied without a
     *         schema
     */
    protected TopicDetailsImpl(TopicType type, Schema schema,
        Attributes attributes) throws IllegalStateException {
        theType = type;
        // The level follows from which inputs are present. With neither it is BASIC, with a schema
        // only it is SCHEMA, and with both it is FULL. Attributes without a schema are rejected.
        if (schema == null) {
            theSchema = null;
            if (attributes != null) {
                throw new IllegalStateException(
                    "Attributes may not be supplied without schema");
            }
            theAttributes = null;
            theLevel = Level.BASIC;
        } else {
            // The stored schema and attributes come from the subclass factories, so they may be
            // different objects from the arguments. These factories run before subclass field
            // initializers, so they must not depend on subclass instance fields.
            theSchema = newSchema(schema);
            if (attributes == null) {
                theAttributes = null;
                theLevel = Level.SCHEMA;
            } else {
                theAttributes = newAttributes(attributes);
                theLevel = Level.FULL;
            }
        }
    }

    /**
     * A reference number for this object, suitable for use in debug and error
     * messages.
     *
     * @return an integer that identifies this object
     */
    public final int getReference() {
        return theReference;
    }

    @Override
    public final Level getLevel() {
        return theLevel;
    }

    @Override
    public final TopicType getType() {
        return theType;
    }

    @Override
    public final Schema getSchema() {
        return theSchema;
    }

    @Override
    public final Attributes getAttributes() {
        return theAttributes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Exact class match, so two different subclasses are never equal even with the same type
        // and level.
        if (!getClass().equals(obj.getClass())) {
            return false;
        }
        TopicDetailsImpl other = (TopicDetailsImpl) obj;
        if (theType.equals(other.theType)
            && theLevel.equals(other.theLevel)) {
            // Equal levels mean both sides have a schema or both lack one, and the same holds for
            // attributes, so only this side's null check is needed.
            if (theSchema != null
                && !theSchema.equals(other.theSchema)) {
                return false;
            }
            if (theAttributes != null
                && !theAttributes.equals(other.theAttributes)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Absent parts are skipped, as in equals. For example, with no schema or attributes the
        // hash is 9 * type hash + level hash.
        int mult = 9;
        int hash = theType.hashCode();
        hash = (mult * hash) + theLevel.hashCode();
        if (theSchema != null) {
            hash = (mult * hash) + theSchema.hashCode();
        }
        if (theAttributes != null) {
            hash = (mult * hash) + theAttributes.hashCode();
        }
        return hash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Type=").append(theType).append(", Level=").append(theLevel);
        if (theSchema != null) {
            sb.append(", Schema=[").append(theSchema).append("]");
        }
        if (theAttributes != null) {
            sb.append(", Attributes=[").append(theAttributes).append("]");
        }
        return sb.toString();
    }

    /**
     * Factory method to create an immutable schema instance that is a sub-type
     * of {@link TopicDetails.Schema}.
     * <p>
     * Implementations are to attempt to create an instance of immutable sub-type
     * based upon the schema parameter that was supplied.
     *
     * @param schema non-null schema from the input
     * @return the new instance
     * @throws IllegalStateException when the schema is invalid for the sub-type
     */
    protected abstract Schema newSchema(Schema schema)
        throws IllegalStateException;

    /**
     * Factory method to create an immutable attributes instance that is a
     * sub-type of {@link TopicDetails.Attributes}.
     * <p>
     * Implementations are to attempt to create an instance of immutable sub-type
     * based upon the attributes parameter that was supplied.
     *
     * @param attributes non-null attributes from the input
     * @return the new instance
     * @throws IllegalStateException when the attributes are invalid for the
     *         sub-type
     */
    protected abstract Attributes newAttributes(Attributes attributes)
        throws IllegalStateException;

    /**
     * A dummy implementation.
     *
     */
    @Immutable
    private static final class None implements TopicDetails {

        /**
         * Every accessor returns null and toString is empty. NONE is not a TopicDetailsImpl, so it
         * has no reference number and compares by identity.
         */
        @Override
        public Level getLevel() {
            return null;
        }

        @Override
        public TopicType getType() {
            return null;
        }

        @Override
        public Schema getSchema() {
            return null;
        }

        @Override
        public Attributes getAttributes() {
            return null;
        }

        @Override
        public String toString() {
            return "";
        }
    }
}
