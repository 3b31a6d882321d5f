package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;

import java.util.List;

/**
 * Represents a collection of TopicClient objects belonging to a specific TopicProvider on which common actions can be
 * performed in an efficient manner.
 **/
public interface ClientGroup
{
  /**
   * @return the immutable client group name.
   **/
  public String getName ();

  /**
   * @return the associated topic provider (null if not bound to one).
   **/
  public TopicProvider getTopicProvider ();

  /**
   * Sends the specified message to all of the group's clients (if they are subscribed to the message's topic).
   *
   * @param inMessage to send to all clients.
   * @throws APIException if unable to send the message.
   **/
  public void send (TopicMessage inMessage) throws APIException;

  /**
   * Sends the specified message to all of the group's clients (if they are subscribed to the message's topic) except
   * the one specified.
   *
   * @param inMessage to send to all clients.
   * @param inExcludeClient that will not receive the message.
   * @throws APIException if unable to send the message.
   **/
  public void sendExclusive (TopicMessage inMessage, TopicClient inExcludeClient) throws APIException;

  /**
   * Sends the specified message to all of the group's clients (if they are subscribed to the message's topic).
   *
   * @param inMessage to send to all clients.
   * @param inPriority of the message.
   * @throws APIException if unable to send the message.
   **/
  public void send (TopicMessage inMessage, MessagePriority inPriority) throws APIException;

  /**
   * Sends the specified message to all of the group's clients (if they are subscribed to the message's topic) except
   * the one specified.
   *
   * @param inMessage to send to all clients.
   * @param inExcludeClient that will not receive the message.
   * @param inPriority of the message.
   * @throws APIException if unable to send the message.
   **/
  public void sendExclusive (TopicMessage inMessage, TopicClient inExcludeClient, MessagePriority inPriority)
          throws APIException;


  /**
   * Removes the specified client from the group. This does not mean it is automatically unsubcribed from anything.
   *
   * @param inClient to remove.
   * @return true if the client was removed, false if not.
   **/
  public boolean removeClient (TopicClient inClient);


  /**
   * Adds the specified client to the group.
   *
   * @param inClient to add.
   * @return true if the client was added, false if not.
   **/
  public boolean addClient (TopicClient inClient);


  /**
   * Returns all of the TopicClient objects in this group.
   *
   * @return the clients in the group. List order should not be relied upon.
   **/
  public List<TopicClient> getClients ();


  /**
   * Removes all clients from the group. This does not mean they are automatically unsubcribed from anything.
   **/
  public void removeAllClients ();


  /**
   * Closes this client group. All items in the group will be removed and the group can no longer be used.
   **/
  public void close ();


  /**
   * @return true if the group has been closed and can no longer be used, false if not.
   **/
  public boolean isClosed ();

  /**
   * Indicates whether or not the specified client is contained by this client group. 
   * 
   * @param inClient to check
   * @return true if the client is a member of the group, otherwise false.
   */
  public boolean containsClient (TopicClient inClient);
  
  /**
   * Retrieve a new client group which is the intersection of this client group and the provided client group, i.e.
   * containing only the clients contained in both.
   * 
   * @param inClientGroup the client group with which to intersect the current client group.
   * 
   * @return the resulting client group of intersecting this client group with the provided client group. 
   */
  public ClientGroup intersect (ClientGroup inClientGroup);
  
  /**
   * Retrieve a new client group which is the union of this client group and the provided client group.
   * The union of two client groups is a new client group representing all of the clients contained
   * in the current client group and all of the clients contained in the provided client group.
   * 
   * @param inClientGroup the client group with which to union the current client group.
   * 
   * @return the resulting client group of union-ing this client group with the provided client group. 
   */
  public ClientGroup union (ClientGroup inClientGroup);
}
