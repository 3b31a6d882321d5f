package com.dortaria.diffusion.clients.groups;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.topic.TopicClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * manager for groups
 */
public class ClientGroupManager
{
    /**
     * Iteration over this map is always done on a copy of the values. ArrayList's constructor
     * calls toArray, which the synchronized view runs under the map lock.
     */
    private Map<String, ClientGroupImpl> theGroups = Collections
            .synchronizedMap(new HashMap<String, ClientGroupImpl>());

    /**
     * Constructor
     */
    public ClientGroupManager()
    {
        // Registers with the static ClientGroups registry so client removal reaches this manager.
        // Only close unregisters it.
        ClientGroups.addGroupManager(this);
    }

    /**
     * Add group to manager
     * @param group group to add
     * @throws APIException if that group name already exists
     */
    public void addGroup(ClientGroupImpl group) throws APIException
    {
        String groupName = group.getName();
        // Group names are unique per manager. A second group with an existing name throws and
        // leaves the first in place.
        synchronized (theGroups)
        {
            if (theGroups.containsKey(groupName))
            {
                throw new APIException("Group " + groupName + " already exists");
            }
            theGroups.put(groupName, group);
        }
    }

    /**
     * Get a group
     * @param groupName name of group to get
     * @return the group or null
     */
    public ClientGroupImpl getGroup(String groupName)
    {
        return theGroups.get(groupName);
    }

    /**
     * remove a group
     * @param groupName name of group to remove
     * @return true group removed
     */
    public boolean removeGroup(String groupName)
    {
        // Returns false for an unknown name.
        ClientGroupImpl clientGroup = theGroups.get(groupName);
        if (clientGroup != null)
        {
            removeGroup(clientGroup);
            return true;
        }

        return false;
    }

    private void removeGroup(ClientGroupImpl group)
    {
        // Marked closed first so that an addClient racing with removal is refused, then emptied,
        // then dropped from the map.
        group.setAsClosed();
        group.removeAllClients();
        theGroups.remove(group.getName());
    }

    /**
     * List of groups that contain a client
     * @param client the client to find
     * @return a list of names of groups that contain the client
     */
    public List<String> clientInWhichGroups(TopicClient client)
    {
        ArrayList<String> groupList = new ArrayList<>();
        ArrayList<ClientGroupImpl> groups = new ArrayList<>(theGroups.values());
        for (ClientGroupImpl group : groups)
        {
            if (group.containsClient(client))
            {
                groupList.add(group.getName());
            }
        }

        return groupList;
    }

    /**
     * remove a client from groups
     * @param client
     */
    void removeClientFromGroups(TopicClient client)
    {
        ArrayList<ClientGroupImpl> groups = new ArrayList<>(theGroups.values());
        for (ClientGroupImpl group : groups)
        {
            group.removeClient(client);
        }
    }

    /**
     * close all the groups
     */
    public void close()
    {
        // Closes every group before unregistering the manager, so no group stays reachable through
        // the registry.
        ArrayList<ClientGroupImpl> groups = new ArrayList<>(theGroups.values());
        for (ClientGroupImpl group : groups)
        {
            removeGroup(group);
        }
        ClientGroups.removeGroupManager(this);
    }
}
