package com.dortaria.diffusion.topics.details;

import net.jcip.annotations.Immutable;

/**
 * A topic schema that carries a metadata object.
 */
@Immutable
public abstract class TopicSchemaWithMetadata extends TopicSchema {

    /**
     * Metadata is dereferenced in equals, hashCode and toString, so those methods need it to be
     * non-null.
     */
    private final Object theMetadata;

    /**
     * Constructor.
     * <p>
     * The nature and type of this constructor changes according to the concrete
     * sub-class.
     *
     * @param metadata metadata
     */
    public TopicSchemaWithMetadata(Object metadata) {
        theMetadata = metadata;
    }

    /**
     * Get the metadata.
     *
     * @return the metadata
     */
    public final Object getMetadataObject() {
        return theMetadata;
    }

    @Override
    public final boolean equals(Object obj) {
        if (super.equals(obj)) {
            TopicSchemaWithMetadata other = (TopicSchemaWithMetadata) obj;
            return theMetadata.equals(other.theMetadata);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // For example, a superclass hash of 2 and a metadata hash of 3 give 31 * 2 + 3 = 65.
        int mult = 31;
        int hash = super.hashCode();
        hash = (mult * hash) + theMetadata.hashCode();
        return hash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // Only the metadata is shown. Nothing from the superclass is included.
        sb.append("Metadata=[").append(theMetadata.toString()).append("]");
        return sb.toString();
    }
}
