package com.dortaria.diffusion.connection;

import com.dortaria.diffusion.exceptions.DiffusionException;

/**
 * A Diffusion exception
 */
public final class ConnectionException extends DiffusionException
{	
	/** Serialisation Id */
	private static final long serialVersionUID = 1L;

	/** Does this object have a response? */
	private boolean thisHasReponse = false;
	
	/** Response code for connection failure */
	private byte theConnectionResponse = 0;
	
	/** Response detail text */
	private String theConnectionResponseDetail = null;
	
	/**
	 * A Diffusion Connection Exception
	 * @param aMessage The error message
	 * @param aParent The throwable that caused the exception (or null)
	 */
	public ConnectionException(String aMessage, Throwable aParent)
	{
		super(aMessage, aParent);
	}

	/**
	 * A Diffusion Connection Exception
	 * @param aMessage The error message
	 */
	public ConnectionException(String aMessage)
	{
		super(aMessage);
	}

	/**
	 * A Diffusion Connection Exception
	 * @param aParent The throwable that caused the exception (or null)
	 */
	public ConnectionException(Throwable aParent)
	{
		super("Connection Exception", aParent);
	}

	/**
	 * A Diffusion Connection rejected exception
	 * @param aConnectionResponse the failure response
	 * @param aDetail further reason for the failure
	 */
	public ConnectionException(byte aConnectionResponse, String aDetail)
	{
		// The message passed up is empty. For this form, getMessage builds the text from the
		// response code instead.
		super("");
		theConnectionResponse = aConnectionResponse;
		theConnectionResponseDetail = aDetail;
		thisHasReponse = true;
	}

	/**
	 * A Diffusion Connection rejected exception
	 * @param aConnectionResponse the failure response
	 */
	public ConnectionException(byte aConnectionResponse)
	{
		// A null detail produces just the base text for the code.
		this(aConnectionResponse, null);
	}

	/**
	 * Was the connection rejected by the server
	 * @return true if rejected
	 */
	public boolean isRejected()
	{
		// Only code 111 counts as rejected. Codes such as 101 return false, and so do the non-code
		// constructors, which leave the code at 0.
		return theConnectionResponse == ConnectionResponse.RESPONSE_REJECTED;
	}

	/**
	 * Get a localized message
	 * @return The error message describing the exception
	 */
	@Override
	public String getLocalizedMessage()
	{
		// Both message accessors route through the response-code text, so logging and display stay
		// consistent.
		if ( thisHasReponse )
		{
			return getMessage();
		}
		else
		{
			return super.getLocalizedMessage();
		}
	}

	/**
	 * Get a message
	 * @return The error message describing the exception
	 */
	@Override
	public String getMessage()
	{
		if ( thisHasReponse )
		{
			return ConnectionResponse.getResponseMessage(theConnectionResponse, theConnectionResponseDetail);
		}
		else
		{
			return super.getMessage();
		}
	}

}
