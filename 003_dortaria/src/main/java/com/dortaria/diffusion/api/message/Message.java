package com.dortaria.diffusion.api.message;

import java.util.List;

public interface Message extends Comparable<Message> {
	/**
	 * The byte value used to separate messages within a stream
	 */
	public byte MESSAGE_SEPARATOR = 0x0000;

	public char MESSAGE_SEPARATOR_CHAR = '\u0000';

	/**
	 * The byte value used to separate records ([header]) within a message
	 */
	public byte RECORD_DELIMITER = 0x0001; // Ctrl-A

	public char RECORD_DELIMITER_CHAR = '\u0001'; // Ctrl-A

	public String RECORD_DELIMITER_STRING = Character
			.toString(RECORD_DELIMITER_CHAR);

	/**
	 * The byte value used to separate fields within a record
	 */
	public byte FIELD_DELIMITER = 0x0002; // Ctrl-B

	public char FIELD_DELIMITER_CHAR = '\u0002'; // Ctrl-B

	public String FIELD_DELIMITER_STRING = Character
			.toString(FIELD_DELIMITER_CHAR);

	/**
	 * The byte value used to represent empty fields within a record
	 */
	public byte EMPTY_FIELD = 0x0003; // Ctrl-C

	public char EMPTY_FIELD_CHAR = '\u0003'; // Ctrl-C

	public String EMPTY_FIELD_STRING = Character.toString(EMPTY_FIELD_CHAR);

	/**
	 * The byte value used to other record separation when initializing modified
	 * UTF (record_delim has been occupied by Ctrl-A)
	 */
	public byte RECORD_MU = 0x0004; // Ctrl-D

	/**
	 * The byte value used to other field separation when initializing modified
	 * UTF (field_delim has been occupied by Ctrl-B)
	 */
	public byte FIELD_MU = 0x0005; // Ctrl-E

	/**
	 * The byte value used to separate list entries within a message
	 */
	public byte LIST_DELIMITER = 0x0006; // Ctrl-F

	public char LIST_DELIMITER_CHAR = '\u0006'; // Ctrl-F

	public String LIST_DELIMITER_STRING = Character
			.toString(LIST_DELIMITER_CHAR);

	public boolean isTopicMessage();

	public void setHeaders(String... theHeaders) throws MessageException;

	/**
	 * Gets the {@code List} of headers associated with this message
	 * 
	 * @return the {@code List} of headers associated with this message
	 */
	public List<String> getHeaders();

	/**
	 * Gets the header at the specified {@code index}
	 * 
	 * @param index
	 *            the zero-based index of the header to retrieve
	 * 
	 * @return the header at the specified {@code index}
	 */
	public String getHeader(int index);

	public void setHeaders(List<String> theHeaders) throws MessageException;

	public int size();

	public int compareTo(Message anOtherMessage,
			MessageComparator aMessageComparator);

	public int compareTo(Message anOtherMessage);

	@Override
	public boolean equals(Object anOtherMessage);

	@Override
	public String toString();

	public String toString(boolean aFlag);
}
