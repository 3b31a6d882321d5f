package com.dortaria.diffusion.client.session;

/**
 * A {@code SessionException} that will be thrown if a problem caused by a
 * security permission problem, such as credentials or permissions.
 *
 * @see SessionFactory#credentials(com.dortaria.diffusion.client.types.Credentials)
 */
@SuppressWarnings("serial")
public class SessionSecurityException extends SessionException {
    /**
     * Create exception.
     */
    public SessionSecurityException() {
        // Resolves to the Throwable constructor, giving the fixed message and no cause.
        this(null);
    }

    /**
     * Create with a cause.
     *
     * @param cause cause of this exception
     */
    public SessionSecurityException(Throwable cause) {
        // Both constructors share this message. No constructor accepts a custom one.
        super("The session operation failed due to a violated security constraint", cause);
    }
}
