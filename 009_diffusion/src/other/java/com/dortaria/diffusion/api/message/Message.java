package com.dortaria.diffusion.api.message;

import java.util.List;

/**
 * Interface used to define and access a message that can be communicated
 * between the server and the client.
 * 
 * Messages may also include optional secondary headers. These can be used by the
 * client and/or the server to route the message or just give more information
 * about the message that can be monitored. The optional headers are a list of
 * strings.
 * 
 * @see TopicMessage
 * @see DataMessage
 * @see MessageReader
 * @see Record
 */
public interface Message extends Comparable<Message> {
	// ///////////////
	// Constants //
	// ///////////////

	/**
	 * ASCII code for the record delimiter 0x01
	 */
	public static final byte RECORD_DELIMITER = (byte) 0x01;

	/**
	 * The delimiter character 0x01.
	 */
	public static final char RECORD_DELIMITER_CHAR = RECORD_DELIMITER;

	/**
	 * The delimiter character 0x01 but represented as a string.
	 */
	public static final String RECORD_DELIMITER_STRING = Character
			.toString(RECORD_DELIMITER_CHAR);

	/**
	 * ASCII code for the field delimiter 0x02
	 */
	public static final byte FIELD_DELIMITER = (byte) 0x02;

	/**
	 * The delimiter character 0x02.
	 */
	public static final char FIELD_DELIMITER_CHAR = FIELD_DELIMITER;

	/**
	 * The delimiter character 0x02 but represented as a string.
	 */
	public static final String FIELD_DELIMITER_STRING = Character
			.toString(FIELD_DELIMITER_CHAR);

	/**
	 * ASCII code for the message separator 0x00
	 */
	public static final byte MESSAGE_SEPARATOR = 0x00;

	/**
	 * ASCII code for the message separator 0x00
	 */
	public static final char MESSAGE_SEPARATOR_CHAR = MESSAGE_SEPARATOR;

    // ///////////////////////////////
    // isTopic Methods //
    // ///////////////////////////////
    
    /**
     * Return true if the message is associated with a topic of any type.
     * @return True if the message is associated with a topic
     */
    public abstract boolean isTopicMessage();

	// ///////////////////////////////
	// Headers and Optional Headers //
	// ///////////////////////////////

	/**
	 * Set the secondary headers in the message.
	 * 
	 * @param headers
	 *            The headers.
	 * @throws MessageException
	 */
	public abstract void setHeaders(String... headers) throws MessageException;

	/**
	 * Set the secondary headers in the message from a list.
	 * 
	 * @param headers
	 *            A list containing the headers.
	 * @throws MessageException
	 */
	public abstract void setHeaders(List<String> headers)
			throws MessageException;

	/**
	 * Return a list containing the secondary headers.
	 * 
	 * @return A list containing the headers.
	 */
	public abstract List<String> getHeaders();

	/**
	 * Return a header located the position indicated.
	 * 
	 * @param header
	 *            The position to get the header from.
	 * @return The corresponding header.
	 */
	public abstract String getHeader(int header);

	// ////////////////
	// Message Size //
	// ////////////////

	/**
	 * Return the message's size.
	 * 
	 * @return The message's size.
	 */
	public abstract int getMessageSize();

	/**
	 * Return the message's maximum size.
	 * 
	 * @return The maximum size of the message.
	 */
	public abstract int getMaximumMessageSize();

	// ////////////////////
	// Expedited Methods //
	// ////////////////////

	/**
	 * Sets the expedited attribute for the message.
	 * 
	 * @param expedited
	 *            True if the message should have the expedited property set.
	 */
	public abstract void setExpedited(boolean expedited);

	/**
	 * Checks if the message has to be sent as a expedited.
	 * 
	 * @return True if the message will be sent as expedited.
	 */
	public abstract boolean isExpedited();

	// ///////////////////////////////
	// Compare Message Methods //
	// ///////////////////////////////

	/**
	 * Compares this message with another using the supplied comparator.
	 * 
	 * @param message
	 *            The message to compare to
	 * @param comparator
	 *            The comparator to use
	 * @return +1, 0, or -1 based on comparison
	 */
	public int compareTo(Message message, MessageComparator comparator);

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 * @param obj
	 *            The object to compare to
	 * @return +1, 0, or -1 based on comparison
	 */
	public int compareTo(Message obj);
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 * @param obj
	 *            The object to compare to
	 * @return True if the objects are equal
	 */
	@Override
	public boolean equals(Object obj);
}
