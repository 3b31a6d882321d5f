package com.dortaria.diffusion.io.message;

import java.util.List;

/**
 * Use this to compine parsing of messages.
 * Depending on need, this may be more complex than a simple all-in-one approach.
 *
 */
public interface MessageParser {

	/**
	 * Parse an object to retrieve a specific message.
	 *
	 * @param src -
	 * @return the message, or null if no message parsed.
	 *
	 * @throws MessageChannelException - if parsing has failed.
	 */
	ChannelMessage parseMessage(Object src) throws MessageChannelException;
	
	/**
	 * Parse an object to retrieve a specific message.
	 *
	 * @param src -
	 * @return the message(s), or null if no message parsed.
	 *
	 * @throws MessageChannelException - if parsing has failed.
	 */
	List<ChannelMessage> parseMessages(Object src) throws MessageChannelException;
}
