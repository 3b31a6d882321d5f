package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.DiffusionException;

/**
 * General exception on failure to connect a client to a server.
 */
public class ConnectionException extends DiffusionException {
	private static final long serialVersionUID = 1L;

	// the connection response, or -1 if none
	private byte theConnectionResponse = -1;

	/**
	 * Create a new connection exception.
	 * 
	 * @param detail
	 *            the detail
	 * @param ex
	 *            the underlying exception
	 */
	public ConnectionException(String detail, Throwable ex) {
		super(detail, ex);
	}

	/**
	 * Create a new connection exception.
	 * 
	 * @param detail
	 *            the detail
	 */
	public ConnectionException(String detail) {
		super(detail);
	}

	/**
	 * Create a new connection exception.
	 * 
	 * @param ex
	 *            the underlying exception
	 */
	public ConnectionException(Throwable ex) {
		super("Connection Exception", ex);
	}

	/**
	 * Create a new connection exception for a connection response that denotes
	 * that it failed.
	 * 
	 * @param connectionResponse
	 *            connection response
	 * @param detail
	 *            specific detail for that response e.g. substitution text
	 */
	public ConnectionException(byte connectionResponse, String detail) {
		super(detail);
		// -1 marks "no response", so passing a response byte of -1 here is indistinguishable from
		// having no response.
		theConnectionResponse = connectionResponse;
	}

	/**
	 * Obtain whether the exception was thrown due to a connection response from
	 * the server.
	 * 
	 * @return whether the exception was thrown due to a connection response
	 *         from the server.
	 */
	public boolean hasConnectionResponse() {
		return theConnectionResponse != -1;
	}

	/**
	 * Obtain the response from the server.
	 * 
	 * @return the response of the server or <code>-1</code> if no response has
	 *         been received.
	 */
	public byte getConnectionResponse() {
		return theConnectionResponse;
	}

	/**
	 * Has the exception originated because the server has rejected the
	 * connection.
	 * 
	 * @return whether the exception originated because the server rejected the
	 *         connection.
	 */
	public boolean isRejected() {
		// 111 is the client rejected response
		return theConnectionResponse == 111;
	}

	@Override
	public String getLocalizedMessage() {
		// When a response is present, the localized message is the same text as getMessage.
		if (theConnectionResponse != -1) {
			return getMessage();
		}
		return super.getLocalizedMessage();
	}

	@Override
	public String getMessage() {
		if (theConnectionResponse != -1) {
			// The message comes from the response byte, with the constructor's detail passed along
			// as the substitution text.
			return ConnectionResponse.getResponseMessage(theConnectionResponse, super.getMessage());
		}
		return super.getMessage();
	}
}
