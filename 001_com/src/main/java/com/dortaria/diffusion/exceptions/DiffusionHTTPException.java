package com.dortaria.diffusion.exceptions;

/**
 * This exception represents an exception which should cause an HTTP error
 * response to be returned to clients. The HTTP error code is contained inside
 * this exception.
 *
 */
public class DiffusionHTTPException extends DiffusionException {

	private static final long serialVersionUID = 1L;
	private int theErrorCode;
	
	/**
	 * The HTTP status to return is stored as given, with no range check.
	 */
	public DiffusionHTTPException(String message, int HTTPErrorCode) {
		super(message);
		theErrorCode = HTTPErrorCode;
	}

	public int getErrorCode() {
		return theErrorCode;
	}
	
}
