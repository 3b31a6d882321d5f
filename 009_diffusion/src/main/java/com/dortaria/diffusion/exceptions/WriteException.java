package com.dortaria.diffusion.exceptions;

/**
 * An exception class to represent any exception
 * that occurred during a write operation.
 */
public class WriteException extends DiffusionException {

	private static final long serialVersionUID = 1L;

	/**
	 * @see DiffusionException#DiffusionException(String, Throwable)
	 */
	public WriteException(String message, Throwable ex) {
		// As for reads, the cause is searched by isIOError, isMemoryError and getIOException.
		super(message, ex);
	}
	
	/**
	 * @see DiffusionException#DiffusionException(String)
	 */
	public WriteException(String message) {
		super(message);
	}
}
