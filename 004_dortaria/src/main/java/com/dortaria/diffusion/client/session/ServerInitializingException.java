package com.dortaria.diffusion.client.session;

/**
 * The session could not be established because the server is still starting.
 */
public class ServerInitializingException extends SessionEstablishmentTransientException {

    private static final long serialVersionUID = -1248705338275917345L;

    /**
     * Constructor.
     *
     * @param message the exception details
     */
    public ServerInitializingException(String message) {
        super(message);
    }
}
