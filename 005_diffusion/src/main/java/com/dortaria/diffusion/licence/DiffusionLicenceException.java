package com.dortaria.diffusion.licence;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;

/**
 * Custom Diffusion exception.
 */
public final class DiffusionLicenceException extends RuntimeException {

    private static final long serialVersionUID = 541380568442177296L;
    private final ReplaceLicenceResponse type;

    /**
     * Creates custom Diffusion exception.
     * @param message exception message
     * @param type classify exception
     */
    public DiffusionLicenceException(String message, ReplaceLicenceResponse type) {
        super(message);
        // The type is stored as given with no null check; only the other constructors fix it to
        // UNKNOWN_ERROR.
        this.type = type;
    }

    /**
     * @param message exception message
     */
    public DiffusionLicenceException(String message) {
        super(message);
        // Every constructor without an explicit type classifies the failure as UNKNOWN_ERROR, so
        // getType returns null only if the two-argument constructor was passed null.
        type = ReplaceLicenceResponse.UNKNOWN_ERROR;
    }

    /**
     * Returns the type of replace licence response. Default to unknown.
     * @return replace licence response
     */
    public final ReplaceLicenceResponse getType() {
        return type;
    }

    /**
     * Wraps root cause.
     * @param cause exception to wrap
     */
    public DiffusionLicenceException(Exception cause) {
        // A call with an Exception binds here as the more specific overload; the outcome matches
        // the Throwable constructor.
        super(cause);
        type = ReplaceLicenceResponse.UNKNOWN_ERROR;
    }

    /**
     * Wraps root cause.
     * @param cause exception to wrap
     */
    public DiffusionLicenceException(Throwable cause) {
        super(cause);
        type = ReplaceLicenceResponse.UNKNOWN_ERROR;
    }

    /**
     * @param message exception message
     * @param cause exception
     */
    public DiffusionLicenceException(String message, Throwable cause) {
        super(message, cause);
        type = ReplaceLicenceResponse.UNKNOWN_ERROR;
    }

}
