package com.dortaria.diffusion.topics.views.process.operations;

/**
 * Exception thrown by {@link Operation} implementations if unrecoverable errors occur calculating a result.
 * For example the calculation based on the source could not be made, or the result of the calculation could
 * not be added to the target.
 */
public final class OperationException extends Exception {

    /**
     * Fixed serial version for this serializable checked exception.
     */
    private static final long serialVersionUID = 4020563370600075163L;

    /**
     * @param message The message describing the error
     */
    public OperationException(String message) {
        super(message);
    }
}
