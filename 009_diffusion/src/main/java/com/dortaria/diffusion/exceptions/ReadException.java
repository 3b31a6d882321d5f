package com.dortaria.diffusion.exceptions;

/**
 * An exception class to represent any exception
 * that occurred during a read
 */
public class ReadException extends DiffusionException {

	private static final long serialVersionUID = 1L;

	/**
	 * @see DiffusionException#DiffusionException(String, Throwable)
	 */
	public ReadException(String message, Throwable ex) {
		// The cause takes part in the isIOError and getIOException checks inherited from
		// DiffusionException.
		super(message, ex);
	}
	
	/**
	 * @see DiffusionException#DiffusionException(String)
	 */
	public ReadException(String message) {
		super(message);
	}
}
