/*
 * Holds the WhoIs lookup settings for one server config: whether the service is on, the provider
 * class, the thread count, the WhoIs host and port, and the limits of its result cache. Every
 * setter calls failIfLocked first, and all but setEnabled then pass the value through a helper
 * inherited from ConfigImpl before storing it. An unset config points at the default host on port
 * 43, with two threads and a 1000-entry cache tidied every 60000 ms.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.WhoIsConfig;

/**
 * Implementation of {@link WhoIsConfig}.
 */
public final class WhoIsConfigImpl extends ConfigImpl
    implements WhoIsConfig {

    /** The default class name for the WhoIs provider. */
    public static final String DEFAULT_PROVIDER =
        "com.dortaria.diffusion.api.whois.WhoIsDefaultProvider";

    /** The default WhoIs hostName. */
    public static final String DEFAULT_HOST = "whois.ripe.net";

    /** The default WhoIs port. */
    public static final int DEFAULT_PORT = 43;

    /** The Server config reference. */
    private ServerConfig theServer = null;

    /** Is the WhoIs service enabled? */
    private boolean thisIsEnabled = false;

    /** The WhoIs provider class name. */
    private String theProvider = DEFAULT_PROVIDER;

    /** The WhoIs provider number of threads. */
    private int theThreads = 2;

    /** The WhoIs hostName. */
    private String theHost = DEFAULT_HOST;

    /** The WhoIs port. */
    private int thePort = DEFAULT_PORT;

    /** The WhoIs cache maximum size */
    private int theCacheMaximum = 1000;

    /**
     * The WhoIs cache retention time (in milliseconds), 0 means forever.
     */
    private long theCacheRetention = 0;

    /**
     * Create a WhoIsConfig reference.
     * 
     * @param owner The ServerConfig owner.
     */
    public WhoIsConfigImpl(
        ServerConfig owner) {
        // The owner is stored as given, with no null check, and getServer returns it unchanged.
        theServer = owner;
    }

    @Override
    public ServerConfig getServer() {
        return theServer;
    }

    @Override
    public boolean isEnabled() {
        return thisIsEnabled;
    }

    @Override
    public void setEnabled(
        boolean enabled)
        throws ConfigException {
        // failIfLocked runs before the assignment, so if it throws, the flag keeps its old value.
        failIfLocked();
        thisIsEnabled = enabled;
    }

    @Override
    public void setProvider(
        String className)
        throws ConfigException {
        failIfLocked();
        // Stores the value that checkAndTrim returns rather than the raw argument, so getProvider
        // returns the checked form.
        theProvider =
            checkAndTrim("WhoIs provider class name", className);
    }

    @Override
    public String getProvider() {
        return theProvider;
    }

    @Override
    public void setThreads(
        int numberOfThreads)
        throws ConfigException {
        failIfLocked();
        // A lower bound of 0 means only negative thread counts fall outside this range, so zero is
        // allowed.
        checkRange(
            "numberOfThreads",
            numberOfThreads,
            0,
            Integer.MAX_VALUE);
        theThreads = numberOfThreads;
    }

    @Override
    public int getThreads() {
        return theThreads;
    }

    @Override
    public void setHost(
        String host)
        throws ConfigException {
        failIfLocked();
        theHost = checkAndTrim("WhoIs host", host);
    }

    @Override
    public String getHost() {
        return theHost;
    }

    @Override
    public void setPort(
        int port)
        throws ConfigException {
        failIfLocked();
        // checkPort both validates the port and supplies the stored value, so the field holds its
        // return.
        thePort = checkPort("WhoIs port", port);
    }

    @Override
    public int getPort() {
        return thePort;
    }

    @Override
    public void setCacheMaximumSize(
        int maximum)
        throws ConfigException {
        failIfLocked();
        // As with the thread count, only negative sizes fall outside this range, so a maximum of
        // zero is allowed.
        theCacheMaximum =
            checkRange(
                "WhoIs cache maximum size",
                maximum,
                0,
                Integer.MAX_VALUE);
    }

    @Override
    public int getCacheMaximumSize() {
        return theCacheMaximum;
    }

    @Override
    public void setCacheRetentionTime(
        long retention)
        throws ConfigException {
        failIfLocked();
        // The range starts at 0L, so zero, the value meaning forever, is allowed along with any
        // positive time.
        theCacheRetention =
            checkRange(
                "WhoIs cache retention time",
                retention,
                0L,
                Long.MAX_VALUE);
    }

    @Override
    public long getCacheRetentionTime() {
        return theCacheRetention;
    }

    /**
     * The WhoIs cache tidy interval.
     */
    private long theCacheTidyInterval = 60000L; // milliseconds

    @Override
    public void setCacheTidyInterval(
        long interval)
        throws ConfigException {
        failIfLocked();
        // Unlike the other ranges here, the lower bound is 10 rather than 0, so an interval of 5
        // falls outside it, while the default of 60000 lies well inside.
        theCacheTidyInterval =
            checkRange(
                "WhoIs cache tidy interval",
                interval,
                10L,
                Long.MAX_VALUE);
    }

    @Override
    public long getCacheTidyInterval() {
        return theCacheTidyInterval;
    }
}
