package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Thrown when a {@link TopicRemovalPolicyFactory} encounters an invalid combination of operands/operators/arguments.
 *
 */
public final class TopicRemovalPolicyFactoryException extends CheckedDiffusionException {

    /**
     * Fixed so the serialized form stays compatible while the class's fields are unchanged.
     */
    private static final long serialVersionUID = -9204987864924124206L;

    /**
     * Constructor.
     * <P>
     * @param message the message for the exception
     */
    public TopicRemovalPolicyFactoryException(final String message) {
        super(message);
    }
}
