package com.dortaria.diffusion.client.content.metadata;

/**
 * Runtime exception indicating that one or more metadata layer constraints
 * has been violated by a user code.
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public class MetadataViolationException
    extends RuntimeException {

    /**
     * A fixed value keeps serialised instances compatible. Changing it makes reading older streams
     * fail with InvalidClassException.
     */
    private static final long serialVersionUID = 8606848050328929825L;

    /**
     * @param message Exception message.
     */
    public MetadataViolationException(String message) {
        // This exception is unchecked, so the throws clauses that name it do not force callers to
        // catch it.
        super(message);
    }

}
