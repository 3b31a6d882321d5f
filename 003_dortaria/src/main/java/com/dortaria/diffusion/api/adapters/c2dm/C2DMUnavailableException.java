package com.dortaria.diffusion.api.adapters.c2dm;

import javax.net.ssl.HttpsURLConnection;

/**
 * This exception occurs when the C2DM service is unavailable.
 */
@Deprecated
public final class C2DMUnavailableException extends C2DMException {
    private static final long serialVersionUID = 4039543343601762595L;
    private static final String RETRY_AFTER = "Retry-After";
    private String theRetryAfter;

    /**
     * Constructor.
     *
     * @param message
     *     The message.
     * @param conn
     *     The associated HTTPS connection, from which the Retry-After field
     *     is read.
     */
    public C2DMUnavailableException(String message, HttpsURLConnection conn) {
        super(message);
        // Read once, at construction. conn must not be null, and the field is null when the
        // response has no Retry-After header.
        theRetryAfter = conn.getHeaderField(RETRY_AFTER);
    }

    /**
     * Returns the Retry-After field value in string form.
     * The value is not validated by this adapter.
     *
     * @return the Retry-After field value, or null if it is not set.
     */
    public String getRetryAfter() {
        // Per HTTP, this is either a number of seconds or an HTTP date, so callers must parse both
        // forms.
        return theRetryAfter;
    }
}
