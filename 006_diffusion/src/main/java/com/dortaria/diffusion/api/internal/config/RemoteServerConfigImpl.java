package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.config.RemoteServerConfig;
import com.dortaria.diffusion.api.publisher.PublisherServerConnectionFailPolicy;

/**
 * Settings for one remote server of a publisher. Server name, host and port are fixed at
 * construction. Every other setting calls failIfLocked before it assigns anything, so a rejected
 * call leaves the field unchanged.
 */
public final class RemoteServerConfigImpl extends ConfigImpl implements RemoteServerConfig {

    private final PublisherConfig thePublisher;
    private final String theServerName;
    private final String theHost;
    private final int thePort;
    private boolean thisIsSSL = false;
    private String theKeyStoreFileLocation = null;
    private String theKeyStorePassword = null;
    /**
     * Both buffers default to 64 * 1024 = 65536 bytes. The setters pass new sizes through
     * checkRange with a lower bound of 32.
     */
    private int theInputBufferSize = 64 * 1024;
    private int theOutputBufferSize = 64 * 1024;
    private PublisherServerConnectionFailPolicy theFailPolicy =
        PublisherServerConnectionFailPolicy.DEFAULT;
    /**
     * Milliseconds. setRetryInterval passes new values through checkRange with a lower bound of
     * 10.
     */
    private long theRetryInterval = 5000; // 5 Second
    private Credentials theCredentials = null;
    private String theQueueDefinition = null;

    /**
     * Constructor.
     *
     * @param publisher the parent object
     * @param serverName the name of the remote server within the publisher
     * @param host the remote host
     * @param port the remote port
     * @throws ConfigException if an error occurs
     */
    public RemoteServerConfigImpl(
        PublisherConfig publisher,
        String serverName,
        String host,
        int port) throws ConfigException {

        thePublisher = publisher;
        // The name and host stored are the values checkAndTrim returns, not the raw arguments. A
        // rejection surfaces as ConfigException from the constructor, so no instance is created.
        theServerName =
            checkAndTrim("Remote server name", serverName);
        theHost =
            checkAndTrim("Remote Server host", host);
        thePort = checkPort("Remote Server port", port);
    }

    /**
     * Get the parent publisher.
     *
     * @return the parent.
     */
    @Override
    public PublisherConfig getPublisher() {
        return thePublisher;
    }

    /**
     * Get the server name.
     *
     * @return the name
     */
    @Override
    public String getServerName() {
        return theServerName;
    }

    /**
     * Get the host name.
     *
     * @return the host
     */
    @Override
    public String getHost() {
        return theHost;
    }

    /**
     * Get the port.
     *
     * @return the port
     */
    @Override
    public int getPort() {
        return thePort;
    }

    /**
     * Set the SSL status.
     *
     * @param ssl the status (true means remote is SSL)
     * @throws ConfigException if an error occurs
     */
    @Override
    public void setSSL(boolean ssl) throws ConfigException {
        failIfLocked();
        thisIsSSL = ssl;
    }

    /**
     * Is this a SSL remote?
     *
     * @return true if SSL
     */
    @Override
    public boolean isSSL() {
        return thisIsSSL;
    }

    /**
     * Set the name of a local key store. You probably need to
     * also set the password.
     *
     * @param keystore the name of the file
     * @throws ConfigException if an error occurs
     */
    @Override
    public void setKeyStoreFileLocation(String keystore) throws ConfigException {
        failIfLocked();
        theKeyStoreFileLocation = keystore;
    }

    /**
     * Get the keystore.
     *
     * @return the name of the file
     */
    @Override
    public String getKeyStoreFileLocation() {
        return theKeyStoreFileLocation;
    }

    /**
     * Set the password for the keystore.
     *
     * @param password the password
     * @throws ConfigException if an error occurs.
     */
    @Override
    public void setKeyStorePassword(String password) throws ConfigException {
        failIfLocked();
        theKeyStorePassword = password;
    }

    /**
     * Get the keystore password.
     *
     * @return the password
     */
    @Override
    public String getKeyStorePassword() {
        return theKeyStorePassword;
    }

    /**
     * Set the size of the input byte buffer.
     *
     * @param size the size
     * @throws ConfigException if an error occurs
     */
    @Override
    public void setInputBufferSize(int size) throws ConfigException {
        failIfLocked();
        // The stored size is whatever checkRange returns for the range 32 to Integer.MAX_VALUE.
        theInputBufferSize =
            checkRange(
                "Remote server input buffer size",
                size,
                32,
                Integer.MAX_VALUE);
    }

    /**
     * Get the size of the input byte buffer.
     *
     * @return the size
     */
    @Override
    public int getInputBufferSize() {
        return theInputBufferSize;
    }

    /**
     * Set the size of the output byte buffer.
     *
     * @param size the size
     * @throws ConfigException if an error occurs
     */
    @Override
    public void setOutputBufferSize(int size) throws ConfigException {
        failIfLocked();
        theOutputBufferSize =
            checkRange(
                "Remote server output buffer size",
                size,
                32,
                Integer.MAX_VALUE);
    }

    /**
     * Get the size of the output byte buffer.
     *
     * @return the size
     */
    @Override
    public int getOutputBufferSize() {
        return theOutputBufferSize;
    }

    /**
     * Set the fail policy.
     *
     * @param policy the new policy
     * @throws ConfigException if an error occurs
     */
    @Override
    public void setFailPolicy(PublisherServerConnectionFailPolicy policy)
        throws ConfigException {

        failIfLocked();
        // A null policy is ignored and the current one is kept. The field starts at DEFAULT and
        // only ever receives non-null values, so getFailPolicy never returns null.
        if (policy != null) {
            theFailPolicy = policy;
        }
    }

    /**
     * Get the publisher server connection fail policy.
     *
     * @return the policy
     */
    @Override
    public PublisherServerConnectionFailPolicy getFailPolicy() {
        return theFailPolicy;
    }

    /**
     * Set the retry interval (milliseconds).
     *
     * @param interval the time interval
     * @throws ConfigException if an error occurs
     */
    @Override
    public void setRetryInterval(long interval) throws ConfigException {
        failIfLocked();
        theRetryInterval =
            checkRange(
                "Remote server retry interval",
                interval,
                10L,
                Long.MAX_VALUE);
    }

    /**
     * Get the retry interval.
     *
     * @return the time interval in milliseconds
     */
    @Override
    public long getRetryInterval() {
        return theRetryInterval;
    }

    /**
     * Set credentials for authentication.
     *
     * @param credentials the credentials (may be null)
     * @throws ConfigException if an error occurs
     */
    @Override
    public void setCredentials(Credentials credentials) throws ConfigException {
        failIfLocked();
        theCredentials = credentials;
    }

    /**
     * Get the remote server credentials.
     *
     * @return the credentials (may be null)
     */
    @Override
    public Credentials getCredentials() {
        return theCredentials;
    }

    /**
     * Set a local queue definition.
     *
     * @param definitionName the name of an existing definition
     * @throws ConfigException if an error occurs (e.g. no such definition)
     */
    @Override
    public void setQueueDefinition(String definitionName)
        throws ConfigException {

        failIfLocked();
        // Null clears the definition with no lookup. Any other name is trimmed and must already
        // exist in the server's queue config.
        if (definitionName != null) {
            String name =
                checkAndTrim(
                    "Remote Server Queue definition name",
                    definitionName);

            // check we have the queue defined properly
            if (getPublisher().getServer()
                .getQueues().getQueue(name) == null) {
                throw
                    new ConfigException(
                        "No queue definition named " +
                        name +
                        " exists in server configuration");
            }
            // The trimmed name is stored, so getQueueDefinition may differ from the argument by
            // surrounding whitespace.
            theQueueDefinition = name;
        } else {
            theQueueDefinition = null;
        }
    }

    /**
     * Get the queue definition.
     *
     * @return the name
     */
    @Override
    public String getQueueDefinition() {
        return theQueueDefinition;
    }
}
