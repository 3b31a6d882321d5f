package com.dortaria.diffusion.exceptions;

/**
 * The abstract class to all API Exceptions
 *
 */
public abstract class DiffusionBaseException extends Exception {


	private static final long serialVersionUID = 1L;

	/**
	 * @see Exception#Exception(String, Throwable)
	 * @param message the exception message
	 * @param cause the cause
	 */
	public DiffusionBaseException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * @see Exception#Exception(String)
	 * @param message the exception message
	 */
	public DiffusionBaseException(String message) {
		super(message);
	}
	
	/**
	 * 
	 * @return true if that exception ought to be considered as
	 * an unrecoverable error, i.e. it is a {@link DiffusionFatalException}.
	 */
	public boolean isFatalException() {
		// True for DiffusionFatalException and any subclass of it; every DiffusionException,
		// including the inbound, read and write exceptions, returns false.
		return (this instanceof DiffusionFatalException);
	}
}
