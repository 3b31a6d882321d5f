package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.ManagementConfig;
import com.dortaria.diffusion.api.config.ManagementUserConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link ManagementConfig}.
 * 
 */
public final class ManagementConfigImpl extends ConfigImpl implements ManagementConfig {

    /** The management host. */
    private String theHost = "localhost";

    /** The RMI registry port. */
    private int theRegistryPort = 1099;

    /** The RMI connector port. */
    private int theConnectionPort = 1100;

    /** Whether the management interface registers topics. */
    private boolean thisRegistersTopics = false;

    /** The key store of the connector, if secured. */
    private KeyStoreConfig theKeystoreConfig = new KeyStoreConfigImpl();

    /**  Whether the management interface is enabled. */
    private boolean thisIsEnabled = false;

    /** The collection of configured management user accounts. */
    private final Map<String, ManagementUserConfig> theUsers;

    /**
     * Construct a new management configuration.
     */
    public ManagementConfigImpl() {
        // Insertion order is kept, so getUsers lists accounts in the order they were added.
        theUsers = new LinkedHashMap<String, ManagementUserConfig>();
    }

    /**
     * @see com.dortaria.diffusion.api.internal.config.ConfigImpl
     *      #setLocked(boolean)
     */
    /** {@inheritDoc} */
    @Override
    public void setLocked(boolean locked) {
        // The lock state cascades to every user account. The cast relies on each entry being a
        // ManagementUserConfigImpl, as addUser creates.
        super.setLocked(locked);

        // Lock/unlock all of the user configurations
        for (ManagementUserConfig user : theUsers.values()) {
            ((ManagementUserConfigImpl) user).setLocked(locked);
        }
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementConfig#setHost(java.lang.String)
     */
    /** {@inheritDoc} */
    @Override
    public void setHost(String host) throws ConfigException {
        failIfLocked();
        // The host is "localhost" until replaced here.
        theHost = checkAndTrim("Management host", host);
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementConfig#getHost()
     */
    /** {@inheritDoc} */
    @Override
    public String getHost() {
        return theHost;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementConfig#setRegistryPort(int)
     */
    /** {@inheritDoc} */
    @Override
    public void setRegistryPort(int port) throws ConfigException {
        failIfLocked();
        // The default is 1099, the usual RMI registry port. The connection port defaults to 1100
        // and is checked separately below.
        theRegistryPort = checkPort("Management registry port", port);
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementConfig#getRegistryPort()
     */
    /** {@inheritDoc} */
    @Override
    public int getRegistryPort() {
        return theRegistryPort;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementConfig#setConnectionPort(int)
     */
    /** {@inheritDoc} */
    @Override
    public void setConnectionPort(int port) throws ConfigException {
        failIfLocked();
        theConnectionPort = checkPort("Management connection port", port);
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementConfig#getConnectionPort()
     */
    /** {@inheritDoc} */
    @Override
    public int getConnectionPort() {
        return theConnectionPort;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementConfig#setRegisterTopics(boolean)
     */
    /** {@inheritDoc} */
    public void setRegisterTopics(boolean registerTopics)
        throws ConfigException {
        failIfLocked();
        thisRegistersTopics = registerTopics;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementConfig#isRegisteringTopics()
     */
    /** {@inheritDoc} */
    public boolean isRegisteringTopics() {
        return thisRegistersTopics;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementConfig#setEnabled(boolean)
     */
    /** {@inheritDoc} */
    @Override
    public void setEnabled(boolean enabled) throws ConfigException {
        failIfLocked();
        thisIsEnabled = enabled;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementConfig#isEnabled()
     */
    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        return thisIsEnabled;
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementConfig#getUsers()
     */
    /** {@inheritDoc} */
    public List<ManagementUserConfig> getUsers() {
        // A fresh copy is returned on each call. Changes to the list do not affect the stored
        // users, though the user objects are shared.
        return new ArrayList<ManagementUserConfig>(theUsers.values());
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementConfig#getUser(java.lang.String)
     */
    /** {@inheritDoc} */
    public ManagementUserConfig getUser(String name) {
        // This is an exact-match lookup against the trimmed names used as keys by addUser. It
        // returns null when absent.
        return theUsers.get(name);
    }

    /**
     * @see com.dortaria.diffusion
     *      .api.config.ManagementConfig#addUser(java.lang.String)
     */
    /** {@inheritDoc} */
    public ManagementUserConfig addUser(String name) throws ConfigException {
        failIfLocked();
        // The trimmed name is the key, so names differing only in surrounding whitespace are
        // duplicates.
        String userName = checkAndTrim("Management user", name);
        ManagementUserConfig user = theUsers.get(userName);
        if (user != null) {
            // An existing user is rejected rather than replaced, unlike addMime, which overwrites.
            // The message shows the name as passed.
            throw new ConfigException("Management User " + name + " is already defined");
        }

        // The user constructor runs checkAndTrim again, this time on the already trimmed name.
        user = new ManagementUserConfigImpl(this, userName);
        theUsers.put(userName, user);

        return user;
    }

    @Override
    public KeyStoreConfig getKeystoreConfig() {
        return theKeystoreConfig;
    }

    @Override
    public void setKeystoreConfig(final KeyStoreConfig keystoreConfig) throws ConfigException {
        failIfLocked();
        theKeystoreConfig = keystoreConfig;
    }
}
