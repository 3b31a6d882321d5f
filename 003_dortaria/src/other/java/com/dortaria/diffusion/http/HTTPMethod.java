/*
 * Classifies a request method name as one of six supported kinds, marks eight other known names as
 * unsupported, and rejects any other name. The constructor sets the flags once and the accessors
 * only read them. At most one is-flag is therefore true, and isSupported is false only for the
 * names that are recognized but unsupported.
 */
package com.dortaria.diffusion.http;

/**
 * The HTTP Method Object extracted from a request.
 * We keep this in a shared location to use in HTTP-Request
 * parsers and responders
 */
public class HTTPMethod {

    private static final String GET_METHOD = "GET";
    private static final String POST_METHOD = "POST";
    private static final String HEAD_METHOD = "HEAD";
    private static final String OPTIONS_METHOD = "OPTIONS";
    private static final String PUT_METHOD = "PUT";
    private static final String MOVE_METHOD = "MOVE";
    private static final String DELETE_METHOD = "DELETE";
    private static final String TRACE_METHOD = "TRACE";
    private static final String PROPFIND_METHOD = "PROPFIND";
    private static final String PROPPATCH_METHOD = "PROPPATCH";
    private static final String MKCOL_METHOD = "MKCOL";
    private static final String COPY_METHOD = "COPY";
    private static final String LOCK_METHOD = "LOCK";
    private static final String UNLOCK_METHOD = "UNLOCK";
    
    private boolean isPost = false;
    private boolean isGet = false;
    private boolean isHead = false;
    private boolean isOptions = false;
    private boolean isPut = false;
    private boolean isDelete = false;
    /**
     * Starts as true, so each of the six matched methods counts as supported without setting it.
     */
    private boolean isMethodSupported = true;

    private final String theMethodName;

    /**
     * Match the method - only supports a few of the definable methods.
     * Other known methods are marked as unsupported.
     * @param methodName
     * @throws HTTPException
     */
    HTTPMethod(String methodName) throws HTTPException {
        
        theMethodName = methodName;
        // Matching is case-sensitive through String.equals, so "get" does not match GET and ends
        // in the 501 exception. A null name throws NullPointerException here.
        if (methodName.equals(POST_METHOD)) {
            isPost = true;
        } else if (methodName.equals(GET_METHOD)) {
            isGet = true;
        } else if (methodName.equals(HEAD_METHOD)) {
            isHead = true;
        } else if (methodName.equals(OPTIONS_METHOD)) {
            isOptions = true;
        } else if (methodName.equals(PUT_METHOD)) {
            isPut = true;
        } else if (methodName.equals(DELETE_METHOD)) {
            isDelete = true;
        } else if (methodName.equals(COPY_METHOD)
                || methodName.equals(LOCK_METHOD)
                || methodName.equals(MKCOL_METHOD)
                || methodName.equals(MOVE_METHOD)
                || methodName.equals(PROPFIND_METHOD)
                || methodName.equals(PROPPATCH_METHOD)
                || methodName.equals(TRACE_METHOD)
                || methodName.equals(UNLOCK_METHOD)) {
            // Names such as PROPFIND or TRACE leave all six flags false and only clear
            // isMethodSupported, so callers should check isSupported before relying on the flags.
            isMethodSupported = false;
        } else {
            // Any other name becomes an HTTPException with code 501, and the message includes the
            // name.
            throw new HTTPException("HTTPMethod Parse error [" + methodName + "]", 501);
        }
    }

    public boolean isPost() {
        return isPost;
    }

    public boolean isGet() {
        return isGet;
    }

    public boolean isHead() {
        return isHead;
    }

    /**
     * True for the six matched methods and false only for the eight names in the unsupported
     * branch.
     */
    public boolean isSupported() {
        return isMethodSupported;
    }

    public boolean isOptions() {
        return isOptions;
    }

    public boolean isPut() {
        return isPut;
    }

    public boolean isDelete() {
        return isDelete;
    }
    
    /**
     * Returns the name exactly as passed, with no case normalization.
     */
    public String getMethodName(){
        return theMethodName;
    }

    /**
     * Gives the bare method name, e.g. "GET".
     */
    @Override
    public String toString() {
        return getMethodName();
    }
}
