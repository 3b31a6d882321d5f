package com.dortaria.diffusion.hazelcast.cluster;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * Wrapper for an RTE that is detected in a remote cluster server.
 *
 */
public final class RemoteOperationUncheckedException extends DiffusionRuntimeException {

    private static final long serialVersionUID = -7035120376611485334L;

    /**
     * Constructor.
     *
     * @param cause
     *            the cause of the exception
     */
    public RemoteOperationUncheckedException(Throwable cause) {
        // A null cause gives the fixed "unknown" message. Otherwise the cause's message is
        // appended, e.g. a cause with message "boom" gives "...unchecked exception: boom".
        super(cause == null ? "A remote operation failed because of an unknown unchecked exception"
            : "A remote operation failed because of an unchecked exception: "
                + cause.getMessage(), cause);
    }

}
