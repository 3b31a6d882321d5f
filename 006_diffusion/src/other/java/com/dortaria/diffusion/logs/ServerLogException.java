package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.DiffusionException;

/**
 * Wraps a failure while creating server log files, keeping the cause.
 */
public class ServerLogException extends DiffusionException {
	private static final long serialVersionUID = 1L;

	/**
	 * 'Server Log Exception' with a message and other exception
	 *
	 * @param message to use
	 * @param ex to wrap
	 */
	public ServerLogException(String message, Throwable ex) {

		super(message, ex);
	}
}
