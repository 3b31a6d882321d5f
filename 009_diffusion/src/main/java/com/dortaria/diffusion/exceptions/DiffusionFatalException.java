package com.dortaria.diffusion.exceptions;

/**
 * Exception class to represent exceptions that must stop
 * the API without being recovered.
 *
 */
public class DiffusionFatalException extends DiffusionBaseException {


	private static final long serialVersionUID = 1L;

	/**
	 * @see DiffusionBaseException#DiffusionBaseException(String, Throwable)
	 * @param message the exception message
	 * @param cause the cause
	 */
	public DiffusionFatalException(String message, Exception cause ) {
		// The only constructor requires a cause, and typing it as Exception rules out wrapping an
		// Error.
		super(message, cause);
	}
}
