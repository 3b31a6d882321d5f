package com.dortaria.diffusion.http;

import com.dortaria.diffusion.io.http.ParseHTTPException;

/**
 * The different methods of a client request.
 *
 */
public enum HTTPMethod {

    POST,
    GET,
    HEAD,
    OPTIONS,
    PUT,
    DELETE,
    /**
     * parse accepts these methods, but isSupported reports them as unsupported.
     */
    TRACE(false),
    MOVE(false),
    PROPFIND(false),
    PROPPATCH(false),
    MKCOL(false),
    COPY(false),
    LOCK(false),
    UNLOCK(false);

    private final boolean isMethodSupported;

    /**
     * Constants declared without an argument are supported.
     */
    HTTPMethod() {
        this(true);
    }

    HTTPMethod(boolean isMethodSupported) {
        this.isMethodSupported = isMethodSupported;
    }

    /**
     * Check that a request method is valid.
     * @param methodName the HTTP method name
     * @return the HTTPMethod
     * @throws ParseHTTPException Unknown method
     */
    static HTTPMethod parse(String methodName) throws ParseHTTPException {
        try {
            // valueOf is case sensitive, so "get" is rejected. A null name throws
            // NullPointerException, which is not converted here.
            return valueOf(methodName);
        }
        catch (IllegalArgumentException e) {
            throw new ParseHTTPException("HTTPMethod Parse error [" + methodName + "]");
        }
    }

    /**
     * Is the method supported?
     * @return true if the method is supported
     */
    public boolean isSupported() {
        return isMethodSupported;
    }
}
