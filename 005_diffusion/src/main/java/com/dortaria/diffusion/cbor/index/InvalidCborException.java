package com.dortaria.diffusion.cbor.index;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * Exception to indicate invalid CBOR bytes.
 */
public final class InvalidCborException extends CheckedDiffusionException {
    /**
     * Fixed so serialized forms stay compatible across builds of this class.
     */
    private static final long serialVersionUID = 5053927683584845103L;

    /**
     * Constructor.
     *
     * @param msg the detail message.
     */
    public InvalidCborException(String msg) {
        super(msg);
    }
}
