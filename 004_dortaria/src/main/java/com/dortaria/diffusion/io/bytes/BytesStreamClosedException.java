package com.dortaria.diffusion.io.bytes;

/**
 * Exception thrown if a closed bytes stream is written to.
 *
 */
public class BytesStreamClosedException extends IllegalStateException {
    /**
     * The ID is fixed so serialized instances still match after the class is rebuilt.
     */
    private static final long serialVersionUID = -5086237232774022272L;
}
