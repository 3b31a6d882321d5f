package com.dortaria.diffusion.exceptions;

import java.io.IOException;

/**
 * Exception class to represent exceptions that <b>may</b>
 * be recoverable from.
 */
public class DiffusionException extends DiffusionBaseException {

	private static final long serialVersionUID = 1L;

	/**
	 * @see DiffusionBaseException#DiffusionBaseException(String, Throwable)
	 * @param message the exception message
	 * @param cause the cause
	 */
	public DiffusionException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @see DiffusionBaseException#DiffusionBaseException(String)
	 * @param message the exception message
	 */
	public DiffusionException(String message) {
		super(message);
	}

	/** 
	 * @return true if any throwable in the cause chain is
	 *  a {@link OutOfMemoryError}.
	 */
	public final boolean isMemoryError()  {
		// Starts at the cause, so this exception itself is never tested; the walk stops when
		// getCause returns null.
		for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof OutOfMemoryError) {
				return true;
			}
		}
		return false;
	}


	/** 
	 * @return true if any throwable in the cause chain is
	 *  a {@link IOException}.
	 */
	public final boolean isIOError()  {
		// Any depth counts: an IOException nested inside the cause of the cause still gives true.
		for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof IOException) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @return the first throwable in the cause chain that is
	 * an IOException, or null if there is none.
	 */
	public final IOException getIOException() {
		// Returns the nearest match when several IOExceptions are chained.
		for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof IOException) {
				return (IOException) cause;
			}
		}
		return null;
	}
}
