package com.dortaria.diffusion.message.extpub;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.message.MessageHeaderTransformer;
import com.dortaria.diffusion.message.MessageTypes;
import com.dortaria.diffusion.whois.ResolvedWhoIsDetails;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

/**
 * A notification to an external data provider that a client
 * has been resolved.
 */
public final class ClientResolvedNotification extends ExternalPublisherControlMessage {

	/* Instance data */
	/**
	 * The id of the client that has been resolved
	 */
	private String theClientID;

	/**
	 * The resolved details of the client
	 */
	private WhoIsDetails theWhoIsDetails;

	/**
	 * Create a message from a buffer
	 */
	public ClientResolvedNotification(ByteBuffer aByteBuffer) throws MessageException {
		// Client id and details stay unset until applyFixedHeaders runs.
		super(MessageTypes.CLIENT_RESOLVED, aByteBuffer);
	}

	/**
	 * Create a client resolved notification
	 * @param aClientID - the client id
	 * @param whoIs - the client details
	 * @throws MessageException 
	 */
	public ClientResolvedNotification(String aClientID, WhoIsDetails whoIs) throws MessageException {
		super(MessageTypes.CLIENT_RESOLVED);
		theClientID = aClientID;
		theWhoIsDetails = whoIs;
		// whoIs and its locale must be non-null, or this throws before any header is set.
		String country = whoIs.getLocale().getCountry();
		if(country == null) {
			country = "??";
		}
		String language = whoIs.getLocale().getLanguage();
		if(language == null) {
			language = "??";
		}
		// Six headers in order: id, address, host name, resolved name, country, language.
		// applyFixedHeaders reads them by these indices.
		setFixedHeaders(theClientID, whoIs.getAddress(), whoIs.getHostName(),
														 whoIs.getResolvedName(),
														 country, language);
	}

	/**
	 * Is this a client resolved message?
	 * 
	 * @return true if it is a client resolved message
	 */
	public boolean isClientResolved() {
		return true;
	}


	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.message.MessageImpl#applyFixedHeaders(java.util.List, com.dortaria.diffusion.message.MessageHeaderTransformer)
	 */
	protected void applyFixedHeaders(List<String> aListOfHeaders,
			MessageHeaderTransformer aTransformer) throws MessageException {
		theClientID = aListOfHeaders.get(0);	
		// Header 1, the address, is the only value given to the constructor; the rest are applied
		// through setters.
		ResolvedWhoIsDetails details = new ResolvedWhoIsDetails(aListOfHeaders.get(1));
		details.setHostName(aListOfHeaders.get(2));
		details.setResolvedName(aListOfHeaders.get(3));
		// header 4 is the country, header 5 the language
		final Locale locale = new Locale(aListOfHeaders.get(5), aListOfHeaders.get(4));
		// The Locale is built language first, so header 5 is passed before header 4. Swapping them
		// would exchange country and language.
		details.setLocale(locale);
		theWhoIsDetails = details;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.message.MessageImpl#getNumberOfFixedHeaders()
	 */
	protected int getNumberOfFixedHeaders() {
		// Must equal the six values passed to setFixedHeaders.
		return 6;
	}

	/**
	 * Get the client ID
	 * @return the client ID
	 */
	public String getClientID() {
		return theClientID;
	}

	/**
	 * Get the who is details
	 * @return the who is details
	 */
	public WhoIsDetails getWhoIsDetails() {
		return theWhoIsDetails;
	}
}
