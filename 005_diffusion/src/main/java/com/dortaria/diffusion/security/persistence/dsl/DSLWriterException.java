/*
 * Unchecked wrapper for failures while writing DSL text; CommandWriter wraps its Appendable's
 * IOException in one.
 */
package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * Unable to write.
 */
public final class DSLWriterException extends DiffusionRuntimeException {

    private static final long serialVersionUID = -1998532837665701958L;

    /**
     * @param cause The reason.
     */
    public DSLWriterException(Throwable cause) {
        super("Failure writing DSL", cause);
    }
}
