package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.SessionEstablishmentException;

/**
 * A transient exception during session establishment.
 */
public final class SessionEstablishmentTransientException
    extends SessionEstablishmentException {

    /**
     * Fixed so serialised instances stay compatible. Change it only when the serialised form
     * changes.
     */
    private static final long serialVersionUID = 545529631431672297L;

    /**
     * Constructor.
     *
     * @param cause for the failure
     */
    public SessionEstablishmentTransientException(Throwable cause) {
        super(cause);
    }

}
