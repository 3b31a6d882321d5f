package com.dortaria.diffusion.io.bytes;

/**
 * An exception raised by methods in {@link IBytesOutputStream} when the stream
 * has been closed. Unchecked, so that writers to the in-memory stream need not handle
 * IOException.
 */
public class IBytesStreamClosedException extends IllegalStateException {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;
}
