package com.dortaria.diffusion.connection;

/**
 * Connection Response from Diffusion Server.
 */
public final class ConnectionResponse
{
	/** Diffusion acknowledges connection */
	public static final byte RESPONSE_OK = 100;
	
	/** Incorrect credentials supplied */
	public static final byte RESPONSE_INVALID = 101;

	/** Attempt to create an invalid topic */
	public static final byte RESPONSE_TOPIC_INVALID = 103;
	
	/** Attempt to create an already existing topic */
	public static final byte RESPONSE_TOPIC_EXISTS = 110;

	/** Any other reason that refuses connection */
	public static final byte RESPONSE_REJECTED = 111;
	
	/** Server Error */
	public static final byte RESPONSE_ERROR = 127;
	
	/** The next free response after all responses */
	private static final byte NEXT_FREE_RESPONSE = 112;


	
	/** String version of RESPONSE_OK */
	public static final String RESPONSE_OK_STRING = "100";

	/** String version of RESPONSE_REJECTED */
	public static final String RESPONSE_REJECTED_STRING = "111";
	
	/** Message for response code */
	private static final String[] RESPONSE_MESSAGES =
	{
		"Connected Successfully",					//	0	OK
		"Invalid Connection Details",				//	1   INVALID 
		"Unknown Response - 102",					//	2
		"One or more Topics are Invalid",			//	3	TOPIC_INVALID	
		"Unknown Response - 104",					//	4
		"Unknown Response - 105",					//	5
		"Unknown Response - 106",					//	6
		"Unknown Response - 107",					//	7
		"Unknown Response - 108",					//	8
		"Unknown Response - 109",					//	9
		"Topic(s) Already Exist",					//	10	TOPIC_EXISTS
		"Connection Rejected"		    			//	11	REJECTED
	};

	/** Message for ERROR connection response */
	private static final String ERROR_MESSAGE = "Connection Failed Due To Server Error";

	/** Default message for other response codes */
	private static final String DEFAULT_MESSAGE = "Connection Refused - Reason Code ";


	/**	The response code value */
	private byte theResponseCode = RESPONSE_OK;

	/** Message supplied with messge code */
	private String theMessage = null;

	/** 
	 * Constructor
	 */
	public ConnectionResponse()
	{}
	
	/**
	 * Constructor
	 * @param aResponseCode Response code
	 * @param aMessage Substituted message
	 */
	public ConnectionResponse(byte aResponseCode, String aMessage)
	{
		theResponseCode = aResponseCode;
		theMessage = aMessage;
	}
	
	/**
	 * Is the response OK i.e. RESPONSE_OK?
	 * @return true if OK
	 */
	public boolean isOK()
	{
		// Only the code is compared. The default constructor yields an OK response.
		return theResponseCode == RESPONSE_OK;
	}
	

	/**
	 * @return Returns the responseCode.
	 */
	public byte getResponseCode()
	{
		return theResponseCode;
	}
	
	/**
	 * @param aResponseCode The responseCode to set.
	 */
	public void setResponseCode(byte aResponseCode)
	{
		theResponseCode = aResponseCode;
	}
	
	/**
	 * @return Returns the message.
	 */
	public String getMessage()
	{
		return theMessage;
	}
	
	/**
	 * @param aMessage The message to set.
	 */
	public void setMessage(String aMessage)
	{
		theMessage = aMessage;
	}
	
	
	/**
	 * @param aResponsCode
	 * @param aDetail
	 * @return Text description of response code
	 */
	public static String getResponseMessage(int aResponsCode, String aDetail)
	{
		// Codes 99 and below, 112 to 126, and negative bytes all fall through to the default text.
		// For example, 115 gives "Connection Refused - Reason Code 115".
		if ( aResponsCode > 99 )
		{
			if ( aResponsCode == RESPONSE_ERROR )
			{
				return ConnectionResponse.ERROR_MESSAGE;
			}
			
			else if ( aResponsCode < NEXT_FREE_RESPONSE )
			{
				// 100 to 111 map to table indexes 0 to 11, so 110 gives index 10, "Topic(s)
				// Already Exist". A new code below NEXT_FREE_RESPONSE needs a table entry, and the
				// bound must move with the table.
				int theIndex = aResponsCode - RESPONSE_OK;
				StringBuilder theMessage = new StringBuilder(RESPONSE_MESSAGES[theIndex]);
				// A detail is appended as " - detail", giving e.g. "Connection Rejected - full".
				if ( aDetail != null )
				{
					theMessage.append(" - ");
					theMessage.append(aDetail);
				}
				return theMessage.toString();
			}
		}
		return DEFAULT_MESSAGE + aResponsCode;
		
	}
}
