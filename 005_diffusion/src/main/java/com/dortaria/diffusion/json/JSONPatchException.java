package com.dortaria.diffusion.json;

/**
 * Exception for JSON Patch operations.
 *
 */
public final class JSONPatchException extends Exception {

    /**
     * Fixed so that serialized instances stay compatible; changing it breaks deserialisation of
     * instances written with the old value.
     */
    private static final long serialVersionUID = -6144440832605687106L;

    /**
     * The 0-based index of the failed operation, or -1 when the whole patch failed rather than one
     * operation.
     */
    private final int theFailedOperation;

    /**
     * Constructs an exception that causes the whole patch to fail.
     *
     * @param message the message
     * @param cause the cause
     */
    public JSONPatchException(String message, Throwable cause) {
        super(message, cause);
        // -1 marks a failure not tied to any single operation.
        theFailedOperation = -1;
    }

    /**
     * Constructs an exception that causes the whole patch to fail.
     *
     * @param message the message
     */
    public JSONPatchException(String message) {
        super(message);
        theFailedOperation = -1;
    }

    /**
     * Constructs an exception that indicates that a single operation failed.
     *
     * @param message the message
     * @param failedOperation the number of the failed operation
     * @param cause the cause
     */
    public JSONPatchException(String message, int failedOperation,
        Throwable cause) {
        super(message, cause);
        // Stored 0-based exactly as given. For example, JSONPatcherImpl reports the third of five
        // operations as "[3] of [5]" in the message but passes 2 here.
        theFailedOperation = failedOperation;
    }

    /**
     * If this exception corresponds to a single operation failing, get the
     * 0-based number of the failed operation (in the patch array).
     *
     * @return the number of the operation that caused this exception to be
     * thrown or -1 if this exception is not associated with the failure of a
     * single operation
     */
    public int getFailedOperation() {
        return theFailedOperation;
    }

}
