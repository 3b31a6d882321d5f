package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.data.metadata.MRecord;

/**
 * Interface used to define a class that can read a data message body.
 * 
 * Multiple readers can be create from a single message and can simultaneously
 * retrieve data from the data body independent of any other reader for the same
 * message.
 * 
 */
public interface MessageReader {
	// ////////////
	// Methods   //
	// ////////////

	/**
	 * Return the message that this reader reading from
	 * 
	 * @return The message
	 */
	DataMessage getMessage();

	/**
	 * Returns the next byte in the data body of the associated message. 
	 * 
	 * @return The next byte of the data.
	 * @throws MessageException
	 */
	public abstract byte nextByte() throws MessageException;
	
	/**
	 * Reads the next chunk of bytes from the data body of the associated
	 * message into the supplied array.
	 *
	 * The first byte read is stored into element data[0], the second one in
	 * data[1], and so on. If the message body data is handled as fields and
	 * records, this method may return a part of a record (or field).
	 *
	 * @param bytes The byte[] array to read into
	 * @throws MessageException
	 */
	public abstract void nextBytes(byte[] bytes) throws MessageException;
	

	/**
	 * Reads the next complete record from the message.
	 * Note that a message can contain any number of records and can be of any structure.
	 * This method and the other related methods assume a simple byte array of bytes
	 * which can be broken into records and fields based on the delimiters defined in
	 * messages. It is up to the client to then use these to implement reading the
	 * data according to the message structure required. For example, in a simple case,
	 * a message might include one just record or it could include multiple sub
	 * messages each of which might include multiple records.
	 * Note that you should continually use to read through the message until it returns
	 * null, then either rewind to read through again or close the reader.
	 * @return the complete Record read or null if no record remains.
	 * @throws MessageException
	 */
	public Record nextRecord() throws MessageException;

	/**
	 * Reads the next complete record from the message. The record will be validated
	 * against the provided metadata. The Record object returned (assuming validation
	 * works correctly) will include the metadata supplied and any repeating fields
	 * will be supplied with the correct number of values.
	 * Note that a message can contain any number of records and can be of any structure.
	 * This method and the other related methods assume a simple byte array of bytes
	 * which can be broken into records and fields based on the delimiters defined in
	 * messages. It is up to the client to then use these to implement reading the
	 * data according to the message structure required. For example, in a simple case,
	 * a message might include one just record or it could include multiple sub
	 * messages each of which might include multiple records.
	 * Note that you should continually use to read through the message until it returns
	 * null, then either rewind to read through again or close the reader.
	 * @return the complete Record read or null if no record remains.
	 * @throws MessageException
	 */
	public Record nextRecord(MRecord metadata) throws MessageException;

	/**
	 * Reads the next complete field from the message.
	 * Note that a message can contain any number of records and can be of any structure.
	 * This method and the other related methods assume a simple byte array of bytes
	 * which can be broken into records and fields based on the delimiters defined in
	 * messages. It is up to the client to then use these to implement reading the
	 * data according to the message structure required. For example, in a simple case,
	 * a message might include one just record or it could include multiple sub
	 * messages each of which might include multiple records.
	 * Note that you should continually use to read through the message until it returns
	 * null, then either rewind to read through again or close the reader.
	 * @return the complete field read or null if no field remains.
	 * @throws MessageException
	 */
	public String nextField() throws MessageException;
	
	/**
	 * Set the reader to point at the beginning of the data body of the associated
	 * message.
	 */
	public abstract void rewind();

	/**
	 * Returns whether there is more data remaining to be read in the message.
	 * @return True if there is data remaining to be read.
	 */
			public abstract boolean hasRemaining();

	/**
	 * Returns how much data remaining to be read in the message.
	 * @return Number of bytes of data remaining to be read.
	 */
	public abstract int remaining();
	
	
}
