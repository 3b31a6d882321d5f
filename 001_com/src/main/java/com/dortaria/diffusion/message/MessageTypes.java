package com.dortaria.diffusion.message;

/**
 * The message type codes
 */
public class MessageTypes {
	// DATA MESSAGES
	public static final byte			LOAD				= 20;
	/**
	 * The unpackers compare a single type byte with ==, so every value must stay distinct and
	 * within the byte range (at most 127).
	 */
	public static final byte			DELTA				= 21;
	public static final byte			TOPIC_ADD			= 22;
	public static final byte			TOPIC_REMOVE		= 23;
	public static final byte			PING_SERVER			= 24;
	public static final byte			PING_CLIENT			= 25;
	/**
	 * Codes 26 and 27 are unassigned; every unpacker rejects them as unrecognised.
	 */
	public static final byte			ABORT				= 28;
	public static final byte			CLOSE				= 29;
	public static final byte			LOAD_ACK			= 30;
	public static final byte			DELTA_ACK			= 31;
	public static final byte			ACK					= 32;

	// CLIENT MESSAGES
	public static final byte			CLIENT_LOAD			= 60;
	public static final byte			CLIENT_DELTA		= 61;
	public static final byte			CLIENT_DELTA_EXCLUSIVE = 62;
	public static final byte			CLIENT_DELTA_EXPEDITED = 63;

	// CLIENT NOTIFICATIONS
	public static final byte			CLIENT_SUBSCRIBED			= 70;
	/**
	 * Code 71 is unassigned.
	 */
	public static final byte			CLIENT_CLOSED				= 72;
	public static final byte			CLIENT_UNSUBSCRIBED			= 73;
	public static final byte			CLIENT_CONNECTED			= 74;
	public static final byte			CLIENT_INVALID_SUBSCRIPTION	= 75;
	public static final byte			CLIENT_RESOLVED				= 76;

	// EXTERNAL PUBLISHER CLIENT NOTIFICATIONS
	public static final byte			PUBLISHER_STARTED			= 77;
	public static final byte			PUBLISHER_STOPPED			= 78;
	/**
	 * This client notification sits among the publisher codes; only AnyMessageUnpacker decodes it.
	 */
	public static final byte			CLIENT_QUEUE_THRESHOLD			= 79;

	/**
	 * Get the name of a message type.
	 *
	 * @param messageType the message type code
	 * @return the name of the constant holding <code>messageType</code>, or "unknown"
	 */
	static String getMessageTypeName(byte messageType) {
		for (java.lang.reflect.Field field : MessageTypes.class.getFields()) {
			try {
				if (field.getType() == byte.class && field.getByte(null) == messageType) {
					return field.getName();
				}
			} catch (IllegalAccessException e) {
				// public constants are always accessible
			}
		}
		return "unknown";
	}
}
