package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.data.metadata.MRecord;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface used to define and access a message that contains a body of data and headers
 */
public interface DataMessage extends Message 
{
	// ///////////////////////////////
	// Message body charset Methods //
	// ///////////////////////////////

	/**
	 * Return the charset used to write the data body.
	 * 
	 * @see com.dortaria.diffusion.api.SystemProperties#setDefaultCharset(String)
	 * @return Charset used.
	 */
	public String getCharset(); 


	/**
	 * Set the charset used to write the data body so that international
	 * data may be supported.
	 * 
	 * @see com.dortaria.diffusion.api.SystemProperties#setDefaultCharset(String)
	 * @param charset The charset
	 * @throws MessageException
	 */
	public void setCharset(String charset) throws MessageException; 

	
	// //////////////
	// Encoding    //
	// ////////////

	/**
	 * Return the current encoding used to encode the data body.
	 * 
	 * @return The encoding.
	 */
	public Encoding getEncoding(); 


	/**
	 * Sets the current encoding used to encode the data body to its default.
	 */
	public void setEncoding(); 

	/**
	 * Sets the current encoding used to encode the data body.
	 * 
	 * @param encoding The encoding.
	 * @throws MessageException 
	 */
	public void setEncoding(Encoding encoding) throws MessageException; 

	// //////////////////////////////
	// Add Data Methods           //
	// //////////////////////////////

	/**
	 * Adds a byte to the end of the data message's
	 * variable length data body.
	 *
	 * Note that adding data to the data body means that the next read 
	 * index cannot be guaranteed to be unchanged. Therefore the Message 
	 * reader is no longer guaranteed to point at row zero.
	 * 
	 * @throws MessageException if called when a read operations have been performed 
	 * on the message
	 */
	public void put(byte b) throws MessageException;
	

	/**
	 * Adds the bytes supplied to the end of the data message's
	 * variable length data body.
	 *
	 * Note that adding data to the data body means that the next read 
	 * index cannot be guaranteed to be unchanged. Therefore the Message 
	 * reader is no longer guaranteed to point at row zero.
	 * 
	 * @throws MessageException if called when a read operations have been performed 
	 * on the message
	 */
	public void put(byte[] data) throws MessageException;

	

	/**
	 * Adds the strings as a single record of individual fields to the 
	 * end of the data message's variable length data body. 
	 *
	 * Note that adding data to the data body means that the next read 
	 * index cannot be guaranteed to be unchanged. Therefore the Message 
	 * reader is no longer guaranteed to point at row zero.
	 * 
	 * @throws MessageException if called when a read operations have been performed 
	 * on the message
	 */
	public void put(String... fields) throws MessageException;

	
	/**
	 * Adds the data message as a single sub message to the 
	 * end of the data message's variable length data body.
	 *
	 * Note that adding data to the data body means that the next read 
	 * index cannot be guaranteed to be unchanged. Therefore the Message 
	 * reader is no longer guaranteed to point at row zero.
	 * 
	 * @throws MessageException if called when a read operations have been performed 
	 * on the message
	 * @see setEncoding
	 * @see getEncoding
	 */
	public void put(DataMessage message) throws MessageException;
		

	/**
	 * Add the strings as a single record of individual fields to the 
	 * end of the data message's  data body. Note that although we refer to this as
	 * record - the data is essentially transparent.
	 *
	 * Note that adding data to the data body means that the next read 
	 * index cannot be guaranteed to be unchanged. Therefore the Message 
	 * reader is no longer guaranteed to point at row zero.
	 * 
	 * @throws MessageException if called when a read operations have been performed 
	 * on the message
	 */
	public void putRecord(String... fields) throws MessageException;
	
	/**
	 * Add the byte array as a single record of individual fields to the 
	 * end of the data message's  data body. Note that although we refer to this as
	 * record - the data is essentially transparent.
	 *
	 * Note that adding data to the data body means that the next read 
	 * index cannot be guaranteed to be unchanged. Therefore the Message 
	 * reader is no longer guaranteed to point at row zero.
	 * 
	 * @throws MessageException if called when a read operations have been performed 
	 * on the message
	 */
	public void putRecord(byte[]... fields) throws MessageException;
	

	/**
	 * Add the records to the 
	 * end of the data message's  data body. Note that although we refer to this as
	 * record - the data is essentially transparent.
	 *
	 * Note that adding data to the data body means that the next read 
	 * index cannot be guaranteed to be unchanged. Therefore the Message 
	 * reader is no longer guaranteed to point at row zero.
	 * 
	 * @throws MessageException if called when a read operations have been performed 
	 * on the message
	 */
	public void putRecords(Record... records) throws MessageException;
	
	/**
	 * Add the strings as fields to the 
	 * end of the data message's  data body. Note that although we refer to this as
	 * record - the data is essentially transparent.
	 *
	 * Note that adding data to the data body means that the next read 
	 * index cannot be guaranteed to be unchanged. Therefore the Message 
	 * reader is no longer guaranteed to point at row zero.
	 * 
	 * @throws MessageException if called when a read operations have been performed 
	 * on the message
	 */
	public void putFields(String... fields) throws MessageException;

	/**
	 * Add the byte arrays as the fields to the 
	 * end of the data message's  data body. Note that although we refer to this as
	 * record - the data is essentially transparent.
	 *
	 * Note that adding data to the data body means that the next read 
	 * index cannot be guaranteed to be unchanged. Therefore the Message 
	 * reader is no longer guaranteed to point at row zero.
	 * 
	 * @throws MessageException if called when a read operations have been performed 
	 * on the message
	 */
	public void putFields(byte[]... fields) throws MessageException;

	// //////////////////////
	// Data methods        //
	// ////////////////////
	
	/**
	 * Return the message body as a string.
	 * 
	 * @see getCharset
	 * @return String value of message body.
	 */
	public String asString() throws MessageException;

	/**
	 * Return the message body as a byte array.
	 * 
	 * @return byte array value of the message body.
	 */
	public byte[] asBytes() throws MessageException;

	/**
	 * Set the message reader to point at the beginning of the data body.
	 */
	public void rewind() throws MessageException;

	/**
	 * Return the message body data's length.
	 * @return Length of the data in the data body.
	 */
	public int length() throws MessageException;

	/**
	 * Returns whether there is more data remaining to be read in the message.
	 * @return True if there is data remaining to be read.
	 */
			public abstract boolean hasRemaining() throws MessageException;

	/**
	 * Returns how much data remaining to be read in the message.
	 * @return Number of bytes of data remaining to be read.
	 */
	public abstract int remaining() throws MessageException;
	
	/**
	 * Reads a byte from the message body and advances the 
	 * message reader.
	 * @return the next byte from the message.
	 * @throws MessageException
	 */
	public abstract byte nextByte() throws MessageException;
	
	/**
	 * Reads bytes from the message body into the supplied array and advances
	 * the message reader.
	 * @param bytes The array to read into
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
	 * Returns a message reader that can be used to read through the message
	 * provided by this data message. Once created, the new reader can be used
	 * to read the message from the start regardless of the state of any existing
	 * reader that has been used for the same message.
	 * @return a new instance of a message reader for this data message
	 */
	public MessageReader getReader() throws MessageException;
	
	/**
	 * Returns an InputStream for reading the body of the data message.
	 * 
	 * @return an InputStream which can be used to read the body of the
	 * data message
	 */
	public InputStream getInputStream(); 
	
	/**
	 * Returns an OutputStream that can be used to write to the body of the
	 * message
	 * 
	 * @return an OutputStream which can be used to write to the body of the
	 * data message
	 */
	public OutputStream getOutputStream(); 
	
}
