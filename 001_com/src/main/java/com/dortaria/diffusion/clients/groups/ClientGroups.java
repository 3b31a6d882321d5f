/*
 * Keeps one process-wide registry of every ClientGroupManager, so that a departing client can be
 * removed from the groups of all managers with one static call. A manager adds itself when it is
 * constructed and removes itself in close. The static methods reach the registry through a single
 * instance created lazily.
 */
package com.dortaria.diffusion.clients.groups;

import com.dortaria.diffusion.api.topic.TopicClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utility class
 */
public final class ClientGroups
{
    private static volatile ClientGroups theInstance;
    private List<ClientGroupManager> theGroupManagers = new CopyOnWriteArrayList<>();

    private ClientGroups()
    {
    }

    private static ClientGroups instance()
    {
        // Double-checked locking: the volatile field makes the instance built inside the lock
        // visible to threads that skip the lock on the fast path.
        if (theInstance == null)
        {
            synchronized (ClientGroups.class)
            {
                if (theInstance == null)
                {
                    theInstance = new ClientGroups();
                }
            }
        }

        return theInstance;
    }

    static void addGroupManager(ClientGroupManager groupManager)
    {
        instance().addGroupManagerImpl(groupManager);
    }

    private void addGroupManagerImpl(ClientGroupManager groupManager)
    {
        theGroupManagers.add(groupManager);
    }

    static void removeGroupManager(ClientGroupManager groupManager)
    {
        instance().removeGroupManagerImpl(groupManager);
    }

    private void removeGroupManagerImpl(ClientGroupManager groupManager)
    {
        theGroupManagers.remove(groupManager);
    }

    public static void removeClientFromGroups(TopicClient client)
    {
        instance().removeClientFromGroupsImpl(client);
    }

    private void removeClientFromGroupsImpl(TopicClient client)
    {
        // The copy-on-write list lets this loop walk a snapshot while managers are added or closed
        // on other threads.
        for (ClientGroupManager groupManager : theGroupManagers)
        {
            groupManager.removeClientFromGroups(client);
        }
    }
}
