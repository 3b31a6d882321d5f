package com.dortaria.diffusion.exceptions;

/**
 * The parent class for unchecked Diffusion exceptions.
 *
 */
public abstract class UncheckedDiffusionException extends RuntimeException {

    /**
     * Fixed so that serialized instances keep a stable identity whatever the class compiles to.
     */
    private static final long serialVersionUID = -3242887544877808692L;

    /**
     * Constructor.
     *
     * @param iMessage the message
     * @param iCause the cause
     */
    public UncheckedDiffusionException(String iMessage, Throwable iCause) {
        super(iMessage, iCause);
    }

    /**
     * Constructor.
     *
     * @param iMessage the message
     */
    public UncheckedDiffusionException(String iMessage) {
        super(iMessage);
    }

    /**
     * Constructor.
     *
     * @param iCause the cause
     */
    public UncheckedDiffusionException(Throwable iCause) {
        super(iCause);
    }

    /**
     * Constructor.
     */
    public UncheckedDiffusionException() {
        super();
    }
}
