package com.dortaria.diffusion.whois;

/**
 * Signals a failure of the inet address locator.
 * <P>
 *
 */
public class InetAddressLocatorException extends Exception {

	/**
	 * An explicit serial version stops Java computing one from the class structure, which would
	 * change when the class is edited.
	 */
	private static final long serialVersionUID = 982369951L;

	/**
	 * The default constructor.
	 */
	public InetAddressLocatorException() {
		super();
	}

	/**
	 * Constructor with detailed message.
	 * 
	 * @param message the message string.
	 */
	public InetAddressLocatorException(String message) {
		super(message);
	}

	/**
	 * Constructor with detailed message and the root error causing this exception.
	 * 
	 * @param message the detailed error message.
	 * @param cause the underlying exception leading to this exception.
	 */
	public InetAddressLocatorException(String message, Throwable cause) {
		super(message, cause);
	}

}
