/*
 * Holds one realm of a virtual host: a name and path fixed at construction, plus users keyed by
 * name. addUser and removeUser call failIfLocked first, and setLocked passes the realm's lock
 * state on to each user. Users enter the map only through addUser, which creates
 * VirtualHostRealmUserConfigImpl instances, so the cast in setLocked holds.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.VirtualHostRealmConfig;
import com.dortaria.diffusion.api.config.VirtualHostRealmUserConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration of a virtual host realm.
 *
 */
public final class VirtualHostRealmConfigImpl extends ConfigImpl implements
    VirtualHostRealmConfig {

    private final String theName;
    private final String thePath;
    private final Map<String, VirtualHostRealmUserConfig> theUsers;

    /**
     * Constructor.
     *
     * @param name the name of the virtual host realm
     * @param path the path for the realm
     * @throws ConfigException if the name or path is not valid
     */
    public VirtualHostRealmConfigImpl(String name, String path)
        throws ConfigException {

        // The LinkedHashMap keeps users in insertion order, and getUsers returns them in that
        // order.
        theUsers = new LinkedHashMap<>();

        theName = checkAndTrim("Virtual host realm name", name);
        thePath = checkAndTrim("Virtual host realm path", path);
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);

        // Propagate lock status
        for (VirtualHostRealmUserConfig user : theUsers.values()) {
            ((VirtualHostRealmUserConfigImpl) user).setLocked(locked);
        }
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getPath() {
        return thePath;
    }

    @Override
    public List<VirtualHostRealmUserConfig> getUsers() {
        return new ArrayList<>(theUsers.values());
    }

    @Override
    public VirtualHostRealmUserConfig getUser(String name) {
        // Returns null when no user is stored under that exact name.
        return theUsers.get(name);
    }

    @Override
    public VirtualHostRealmUserConfig addUser(String name, String password)
        throws ConfigException {

        failIfLocked();

        // The duplicate check and the key both use the checked name. A second user whose name
        // checks to the same value is refused rather than replacing the first.
        String userName = checkAndTrim("Virtual Host Realm user name", name);

        if (theUsers.containsKey(userName)) {
            throw new ConfigException(
                "Virtual Host Realm User " + name + " is already defined");
        }

        // The user constructor checks the name and password and can throw before anything is
        // stored.
        VirtualHostRealmUserConfig user =
            new VirtualHostRealmUserConfigImpl(userName, password);

        theUsers.put(userName, user);

        return user;
    }

    @Override
    public VirtualHostRealmUserConfig removeUser(String name)
        throws ConfigException {

        failIfLocked();

        // Returns the removed user, or null when no user matched.
        return theUsers.remove(name);
    }
}
