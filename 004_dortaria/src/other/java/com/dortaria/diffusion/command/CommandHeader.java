package com.dortaria.diffusion.command;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Header of a command, identifying the service and the conversation.
 */
@Immutable
public final class CommandHeader {

	/**
	 * Same as calling the constructor.
	 */
	public static CommandHeader createHeader(int serviceID, ConversationId cid) {
		return new CommandHeader(serviceID, cid);
	}

	private final int serviceID;
	private final ConversationId cid;

	/**
	 * Constructs a {@link CommandHeader} with a service id and a
	 * conversation id.
	 * 
	 * @param serviceID
	 *            -the ID of this message.
	 * @param cid
	 *            - a {@link ConversationId}.
	 */
	public CommandHeader(int serviceID, ConversationId cid) {
		this.serviceID = serviceID;
		this.cid = cid;
	}

	public int getServiceID() {
		return serviceID;
	}

	public ConversationId getConversationID() {
		return cid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// cid must be non-null, since hashCode and equals dereference it.
		result = prime * result + cid.hashCode();
		result = prime * result + serviceID;
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null || getClass() != o.getClass()) {
			return false;
		} else {
			final CommandHeader other = (CommandHeader) o;
			// Headers are equal only when both the service id and the conversation id match.
			return serviceID == other.serviceID && cid.equals(other.cid);
		}
	}

	@Override
	public String toString() {
		return String.format("service %d cid=%s", serviceID, cid);
	}
}
