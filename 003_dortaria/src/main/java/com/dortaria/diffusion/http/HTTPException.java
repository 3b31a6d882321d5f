package com.dortaria.diffusion.http;

import com.dortaria.diffusion.DiffusionException;

/**
 * An HTTP Exception that is thrown up from the HTTP Request when an error
 * occurs doing something in the handler. Mostly a normal Exception but with an
 * error code associated with it to send back to the client.
 */
public class HTTPException extends DiffusionException {

    private static final long serialVersionUID = 1L;
    private int theErrorCode;

    public HTTPException(String message, int HTTPErrorCode) {
        super(message);
        // The code is sent back to the client, for example 416 for a bad Range header or 501 for
        // an unknown method.
        theErrorCode = HTTPErrorCode;
    }

    public int getErrorCode(){
        return theErrorCode;
    }
}
