/*
 * Holds a named set of clients belonging to one publisher and sends messages to all of them or to
 * all but one. If a message requires acknowledgement, each send first registers an ACK with
 * ClientAckManager. Then it passes the message to each member in turn and logs failures without
 * stopping. Membership changes are synchronized, while sends iterate the list without the lock.
 * union and intersect build new groups from snapshots, and close leaves removal to the topic
 * provider.
 */
package com.dortaria.diffusion.clients.groups;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.ClientAckListener;
import com.dortaria.diffusion.api.topic.ClientGroup;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.clients.ack.ClientAckManager;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.publisher.BasePublisher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the client group representation.
 *
 */
public final class ClientGroupImpl implements ClientGroup {

  /**
   * The logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ClientGroupImpl.class);

  private final String theName;

  private final BasePublisher thePublisher;

  /**
   * The public constructor uses a copy-on-write list so send loops can run while members change;
   * the private constructor stores the given list as passed.
   */
  private List<TopicClient> theClients;

  /**
   * Set only by setAsClosed. Only addClient checks it.
   */
  private boolean thisIsClosed = false;

  /**
   * Constructor.
   *
   * @param name The client group name.
   * @param publisher The publisher associated with the client group.
   */
  public ClientGroupImpl(String name, BasePublisher publisher) {

    theName = name;
    thePublisher = publisher;

    theClients = new CopyOnWriteArrayList<>();
  }

  /**
   * Called only by union and intersect.
   */
  private ClientGroupImpl(ArrayList<TopicClient> clients,
                          String name,
                          BasePublisher publisher) {
    theClients = clients;
    theName = name;
    thePublisher = publisher;
  }

  @Override
  public String getName() {
    return theName;
  }

  @Override
  public TopicProvider getTopicProvider() {
    // Requires the publisher to also implement TopicProvider, otherwise this throws
    // ClassCastException.
    return (TopicProvider) thePublisher;
  }

  @Override
  public synchronized boolean addClient(TopicClient client) {

    // Duplicates are found with equals(); returns false for null, a closed group, or an existing
    // member.
    if (client == null || thisIsClosed || theClients.contains(client)) {
      return false;
    }

    theClients.add(client);
    return true;
  }

  @Override
  public void send(TopicMessage message) throws APIException {
    send(message, MessagePriority.NORMAL);
  }

  @Override
  public void sendExclusive(TopicMessage message, TopicClient excludeClient)
    throws APIException {
    sendExclusive(message, excludeClient, MessagePriority.NORMAL);
  }

  @Override
  public void send(TopicMessage message, final MessagePriority priority)
    throws APIException {

    // The ACK must exist before any client is sent the message so its queue and sent events find
    // it. A duplicate ACK ID throws here, before anyone receives the message.
    if (message.isAckRequired()) {
      // Set up ACK monitoring.
      createAck(message);
    }

    for (TopicClient client : theClients) {

      // Every member is cast to ClientImpl. Any Throwable, including a failed cast, is caught so
      // the remaining clients are still sent to.
      try {
        ((ClientImpl)client).sendTopicMessage(message, priority);
      }
      catch (final Throwable ex) {

        // Failures for clients that are no longer connected are not logged.
        if (client.isConnected() && LOG.isWarnEnabled()) {
          LOG.warn(I18nUtils.getText("CLIENTS_GROUP_FAILED_TO_SEND_MESSAGE"),
            this,
            client,
            ex);
        }
      }
    }
  }

  @Override
  public void sendExclusive(TopicMessage message,
                            TopicClient excludeClient,
                            MessagePriority priority)
    throws APIException {

    // Checked before ACK setup, so a rejected call registers no ACK.
    if (excludeClient == null) {
      throw new APIException("Null exclude client");
    }

    if (message.isAckRequired()) {
      // Set up ACK monitoring.
      createAck(message);
    }

    final String excludeClientID = excludeClient.getClientID();

    for (TopicClient client : theClients) {

      // Matches by client ID, not equals(), so every member with that ID is skipped.
      if (excludeClientID.equals(client.getClientID())) {
        continue;
      }

      try {
        ((ClientImpl)client).sendTopicMessage(message, priority);
      }
      catch (final Throwable ex) {

        if (client.isConnected() && LOG.isWarnEnabled()) {
          LOG.warn(I18nUtils.getText("CLIENTS_GROUP_FAILED_TO_SEND_MESSAGE"),
            this,
            client,
            ex);
        }
      }
    }
  }

  private void createAck(TopicMessage message) throws APIException {

    // Example: a message timeout of 0 or -1 falls back to the publisher's ACK timeout, while 5000
    // stays 5000 milliseconds.
    long timeout = message.getAckTimeout();
    if (timeout <= 0) {
      timeout = ((Publisher) thePublisher).getAckTimeout();
    }

    // The publisher is the listener told at timeout which clients did not acknowledge.
    ClientAckManager.INSTANCE.createAck(message,
                                        (ClientAckListener) thePublisher,
                                        timeout);
  }

  @Override
  public boolean containsClient(TopicClient client) {
    return theClients.contains(client);
  }

  @Override
  public synchronized void close() {
    // This method does not set thisIsClosed itself.
    getTopicProvider().removeClientGroup(getName());
  }

  public void setAsClosed() {
    thisIsClosed = true;
  }

  @Override
  public boolean isClosed() {
    return thisIsClosed;
  }

  @Override
  public List<TopicClient> getClients() {
    // Returns a copy, so callers cannot change membership through it.
    return new ArrayList<>(theClients);
  }

  @Override
  public ClientGroup union(ClientGroup group) {
    final ArrayList<TopicClient> union = new ArrayList<>(theClients);
    // A client in both groups, equal by equals(), appears only once in the result.
    for (TopicClient client : group.getClients()) {
      if (!union.contains(client)) {
        union.add(client);
      }
    }

    // Keeps this group's order, then appends the other group's new members. Example: [a,b] with
    // [b,c] gives [a,b,c], named "union".
    return new ClientGroupImpl(union, "union", thePublisher);
  }

  @Override
  public ClientGroup intersect(ClientGroup group) {
    final ArrayList<TopicClient> intersect = new ArrayList<>(theClients);
    // Keeps this group's order. Example: [a,b,c] with [c,a] gives [a,c].
    intersect.retainAll(group.getClients());

    return new ClientGroupImpl(intersect, "intersect", thePublisher);
  }

  @Override
  public synchronized void removeAllClients() {
    theClients.clear();
  }

  @Override
  public synchronized boolean removeClient(TopicClient client) {
    return theClients.remove(client);
  }

  @Override
  public final String toString() {
    // Example: a group "prices" gives "prices(of " plus the provider's text plus ")".
    final StringBuilder sb = new StringBuilder(getName());
    sb.append("(of ");
    sb.append(getTopicProvider().toString());
    sb.append(")");

    return sb.toString();
  }
}
