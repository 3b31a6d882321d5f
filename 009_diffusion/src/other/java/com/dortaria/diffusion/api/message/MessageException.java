package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.APIException;

/**
 * Exception thrown while validating messages, headers or tags
 */
public final class MessageException extends APIException {
	// //////////////////////
	// Constants & Members //
	// //////////////////////

	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = 1L;

	// /////////////
	// Constructor //
	// /////////////

	/**
	 * Create a message exception with a message and cause
	 * 
	 * @param message The exception message
	 * @param ex The originating exception
	 */
	public MessageException(String message, Throwable ex) {
		// Keeps the originating exception as the cause so its stack trace is reported with this
		// one.
		super(message, ex);
	}

	/**
	 * Create a message exception with a message
	 * 
	 * @param message The exception message
	 */
	public MessageException(String message) {
		// For validation failures that have no underlying exception.
		super(message);
	}
}
