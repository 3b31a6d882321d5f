package com.dortaria.diffusion.exceptions;

/**
 * An exception to represent that a write timed out after
 * some number of attempts
 *
 */
public class WriteTimeoutException extends DiffusionException {

	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * @param attempts the number of attempts on write(s)
	 * @param maxWaitMilis the timeout set for a write
	 */
	public WriteTimeoutException(int attempts, long maxWaitMilis) {
		// For example, 3 attempts with 500 gives "Write timeout after 3 attempts of 500 ms"; no
		// cause is attached.
		super("Write timeout after " + attempts + " attempts of " + maxWaitMilis + " ms");
	}

}
