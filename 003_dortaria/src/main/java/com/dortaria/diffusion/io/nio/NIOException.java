package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.InputOutputException;

/**
 * NIO Exception
 */
public class NIOException extends InputOutputException {

	/**
	 * Generated SUID.
	 */
	static private final long serialVersionUID = 1L;

	/**
	 * Constructor
	 *
	 * @param message
	 * @param ex the cause
	 */
	public NIOException(String message, Throwable ex) {
		// Raised for NIO setup failures, such as input buffer allocation or configuring blocking
		// mode.
		super(message, ex);
	}

	/**
	 * Constructor
	 *
	 * @param message
	 */
	public NIOException(String message) {
		super(message);
	}
}
