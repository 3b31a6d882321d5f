/*
 * Keeps a named set of clients and delivers a message to each of them, leaving acknowledgement
 * setup, error reporting and the construction of derived groups to subclasses. Members live in a
 * copy-on-write list: mutators take the instance lock, while send, publishExclusiveMessage, union
 * and intersect read the list without locking. Once setAsClosed has been called, addClient refuses
 * new members; ClientGroupManager closes a group this way before clearing it.
 */
package com.dortaria.diffusion.clients.groups;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.ClientGroup;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.clients.InternalClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Basic implementation of the ClientGroup
 */
public abstract class ClientGroupImpl implements ClientGroup
{
    private final String theName;
    private List<TopicClient> theClients;
    private boolean thisIsClosed = false;

    /**
     * Constructor
     * @param name the name of the group
     */
    public ClientGroupImpl(String name)
    {
        theName = name;
        theClients = new CopyOnWriteArrayList<>();
    }

    /**
     * Used for union and intersect results. The given list is copied into a copy-on-write list.
     */
    public ClientGroupImpl(ArrayList<TopicClient> clients, String name)
    {
        theClients = new CopyOnWriteArrayList<>(clients);
        theName = name;
    }

    /** {@inheritDoc} */
    @Override public final String getName()
    {
        return theName;
    }

    /** {@inheritDoc} */
    @Override public final synchronized boolean addClient(TopicClient client)
    {
        // The check and the add happen under the same lock, so concurrent calls cannot add one
        // client twice; null clients and closed groups are refused with false.
        if (client != null && !thisIsClosed && !theClients.contains(client))
        {
            theClients.add(client);

            return true;
        }

        return false;
    }

    /** {@inheritDoc} */
    @Override public final void send(TopicMessage message) throws APIException
    {
        if (message.isAckRequired())
        {
            // The acknowledgement is set up before any client receives the message.
            createAck(message);
        }

        // Iterating the copy-on-write list walks a snapshot, so clients added or removed meanwhile
        // do not disturb delivery; each client is cast to InternalClient to send.
        for (TopicClient client : theClients)
        {
            try
            {
                ((InternalClient) client).sendInternal(message);
            }
            catch (Throwable ex)
            {
                // A failure for one client does not stop delivery to the rest. It is reported only
                // while that client is still connected, so failures for disconnected clients pass
                // without a report.
                if (client.isConnected())
                {
                    reportSendException(ex,
                        "Client Group " + this + " failed to send message to " + client);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override public final void publishExclusiveMessage(TopicMessage message, TopicClient excludeClient)
        throws APIException
    {
        if (message.isAckRequired())
        {
            createAck(message);
        }
        // excludeClient must be non-null, and clients are skipped by matching client ID rather
        // than by object identity.
        final String excludeClientID = excludeClient.getClientID();

        for (TopicClient client : theClients)
        {
            if (!excludeClientID.equals(client.getClientID()))
            {
                try
                {
                    ((InternalClient) client).sendInternal(message);
                }
                catch (Throwable ex)
                {
                    if (client.isConnected())
                    {
                        reportSendException(ex,
                            "Client Group " + this + " failed to send message to " + client);
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override public boolean containsClient(TopicClient client)
    {
        return theClients.contains(client);
    }

    protected abstract void reportSendException(Throwable ex, String message);

    /** {@inheritDoc} */
    @Override public final synchronized void close()
    {
        // Removal by name is handed to the object from getTopicProvider; this method does not
        // itself mark the group closed or clear its clients.
        getTopicProvider().removeClientGroup(getName());
    }

    /** Set this group as closed */
    public final void setAsClosed()
    {
        thisIsClosed = true;
    }

    /** {@inheritDoc} */
    @Override public final boolean isClosed()
    {
        return thisIsClosed;
    }

    /** {@inheritDoc} */
    @Override public final List<TopicClient> getClients()
    {
        // Returns a copy, so callers can change the list without affecting membership.
        return new ArrayList<>(theClients);
    }

    @Override public final ClientGroup union(ClientGroup group)
    {
        ArrayList<TopicClient> union = new ArrayList<>(theClients);
        union.addAll(group.getClients());

        // The subclass builds the result group, which holds this group's clients followed by the
        // other group's and is named "union".
        ClientGroupImpl unionGroup = createClientGroup(union, "union");

        return unionGroup;
    }

    @Override public final ClientGroup intersect(ClientGroup group)
    {
        ArrayList<TopicClient> intersect = new ArrayList<>(theClients);
        // The result keeps this group's order and only the clients that the other group's list
        // also contains, compared by equals.
        intersect.retainAll(group.getClients());

        ClientGroupImpl intersectGroup = createClientGroup(intersect, "intersect");

        return intersectGroup;
    }

    @Override public final synchronized void removeAllClients()
    {
        theClients.clear();
    }

    @Override public final synchronized boolean removeClient(TopicClient client)
    {
        return theClients.remove(client);
    }

    protected abstract void createAck(TopicMessage message) throws APIException;

    protected abstract ClientGroupImpl createClientGroup(ArrayList<TopicClient> clients, String name);

    /** {@inheritDoc} */
    @Override public final String toString()
    {
        // The text includes the topic provider's own string and is used in the send failure
        // messages above.
        StringBuilder sb = new StringBuilder(getName());
        sb.append("(of ");
        sb.append(getTopicProvider().toString());
        sb.append(")");

        return sb.toString();
    }
}
