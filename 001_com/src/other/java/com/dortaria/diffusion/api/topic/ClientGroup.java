package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.List;

/**
 * Interface in a client server for a Client Group. This interface specifies the methods to be performed by a in a client server for a Client Group.
 */
public interface ClientGroup {
	
	/**
	 * Gets the name of the group.
	 * @return the name of this group.
	 */
	public abstract String getName ();
	
	/**
	 * Gets the TopicProvider that this client group is attached to.
	 * @return the TopicProvider that supports this group.
	 */
	public abstract TopicProvider getTopicProvider ();
	
	/**
	 * Send the topic message to all clients in this group.
	 * @param message the message to be sent to the clients
	 * @throws APIException
	 */
	public abstract void send(TopicMessage message) throws APIException;
	
	/**
	 * Send the topic message to all clients in this group, except for client to be excluded.
	 * @param message the message to be sent
	 * @param excludedMember the member to be excluded from the clients to be sent to
	 * @throws APIException
	 */
	public abstract void publishExclusiveMessage(TopicMessage message, TopicClient excludedMember) throws APIException;
	
	/**
	 * Remove from the client group the required client.
	 * @param client the client to be removed from this client group.
	 * @return true if the client was removed successfully.
	 */
	public abstract boolean removeClient (TopicClient client);
	
	/**
	 * Add the required client to the client group.
	 * @param client the client to be added to this group.
	 * @return true if the client was added successfully.
	 */
	public abstract boolean addClient (TopicClient client);
	
	/**
	 * Get the clients in this group.
	 * @return an ordered list of the clients in this group.
	 */
	public abstract List<TopicClient> getClients ();

	/**
	 * Remove all clients from this group.
	 */
	public abstract void removeAllClients ();
	
	/**
	 * Cleans up references from the client group.
	 */
	public abstract void close ();
	
	/**
	 * Checks to see if the client group has been closed.
	 * @return true if the client is closed, false otherwise.
	 */
	public abstract boolean isClosed ();
	
	/**
	 * Checks if the supplied client exists in this group.
	 * @param client the client to be check for membership in this group.
	 * @return true if the client is a member of this group, false otherwise
	 */
	public abstract boolean containsClient (TopicClient client);
	
	/**
	 * Create a new client group that includes this client group and the supplied client group.
	 * @param clientGroup the client group to be unioned with this client group.
	 * @return a new client group that includes this client group and the supplied group.
	 */
	public abstract ClientGroup union (ClientGroup clientGroup);
	
	/**
	 * Create a new client group that is the intersection between this client group and the supplied client group.
	 * @param clientGroup the client group to be intersected with this client group.
	 * @return a new group that includes clients that are members of both this client group and the supplied client group.
	 */
	public abstract ClientGroup intersect (ClientGroup clientGroup);
}
