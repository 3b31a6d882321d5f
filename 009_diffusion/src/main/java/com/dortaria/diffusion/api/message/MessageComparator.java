package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.message.MessageImpl;

import java.util.Comparator;

/**
 * The class MessageComparator enables the comparison of two messages
 * based on timestamp.
 */
public class MessageComparator implements Comparator<Message> {

	// ///////////
	// Methods //
	// ///////////

	/**
	 * 
	 * @param message1
	 *            First message to be compared
	 * @param message2
	 *            Second message to be compared
	 * @return A boolean indicating if the two messages are equal
	 *         (equality is determined by the equal operator)
	 */
	public boolean equals(Message message1, Message message2) {
		return message1 == message2;
	}

	/**
	 * 
	 * @param message1
	 *            First message to be compared
	 * @param message2
	 *            Second message to be compared
	 * @return -1, 0 or +1 if the first message is smaller, equal to or larger.
	 *         Null messages are defined to be smaller than non-null
	 */
	@Override
	public int compare(Message message1, Message message2) {
		if (message1 == null)
			return message2 == null ? 0 : -1;
		else if (message2 == null)
			return +1;

		// This is an identity check only. Two distinct message objects never compare as 0 here.
		if (equals(message1, message2))
			return 0;

		// otherwise compare them
		long timestamp1 = ((MessageImpl) message1).getTimestamp();
		long timestamp2 = ((MessageImpl) message2).getTimestamp();

		// Equal timestamps are ordered consistently by identity hash code. Both arguments
		// must be MessageImpl, or the casts above throw ClassCastException.
		int result = Long.compare(timestamp1, timestamp2);
		if (result == 0)
			result = Integer.compare(System.identityHashCode(message1), System.identityHashCode(message2));
		return result;
	}
	
}
