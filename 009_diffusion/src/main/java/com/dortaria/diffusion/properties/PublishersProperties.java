package com.dortaria.diffusion.properties;

import com.dortaria.diffusion.api.PropertyException;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.io.File;
import java.util.Set;

/**
 * This class represents the properties that are used to configure
 * the Publishers and Publisher Servers.
 */
public class PublishersProperties extends BaseProperties
{
    /**
     * The base name for the Publishers Properties
     */
    public static final String      PROPERTIES_NAME                  = "publishers";

    /**
     * Return the list of Publisher IDs for this entity
     */
    private static final String     PUBLISHERS                       = "publishers";


    /**
     * Per-publisher keys are this prefix, the id, then a suffix, e.g. "publisher.P1.class".
     */
    public static final String      PUBLISHER_PREFIX                 = "publisher.";

    /**
     * Publisher Server IDs list
     */
    private static final String     SERVERS                          = "servers";


    /**
     * Per-server keys take the form "server.S1.port". The same prefix is also nested after a
     * publisher id for settings of a publisher/server pair.
     */
    private static final String     SERVER_PREFIX                    = "server.";

    /**
     * Human-readable name for the Publisher(s) or Server(s)
     */
    private static final String     NAME_SUFFIX                      = ".name";

    /**
     * The name of the Java class that implements the Publisher
     */
    private static final String     CLASS_SUFFIX                     = ".class";

    /**
     * The list of the topics of the Publisher
     */
    private static final String     TOPICS_SUFFIX                    = ".topics";

    /**
     * The single topic of the Publisher, used when no topics list is given.
     */
    private static final String     TOPIC_SUFFIX                     = ".topic";

    /**
     * Explicitly configure whether topic aliasing applies
     */
    private static final String     TOPIC_ALIASING_SUFFIX            = ".topic.aliasing";

    /**
     * The system start setting for the publishers
     */
    private static final String     START_SUFFIX                     = ".start";

    /**
     * The number of milliseconds to wait for publish acks
     */
    private static final String     ACK_TIMEOUT_SUFFIX               = ".ack.timeout";

    /**
     * The host name (or IP address) of the Publisher Server
     */
    private static final String     HOST_SUFFIX                      = ".host";

    /**
     * The port number of the Publishers server
     */
    private static final String     PORT_SUFFIX                      = ".port";

    /**
     * An '&' separated list of Publisher message buffer pools
     */
    private static final String     BUFFER_POOLS_SUFFIX              = ".buffer.pools";

    /**
     * Base for Publisher message buffer pools properties
     */
    private static final String     BUFFER_POOL                      = ".buffer.pool.";

    /**
     * Publisher message buffer pool buffer size
     */
    private static final String     BUFFER_SIZE_SUFFIX               = ".buffer.size";

    /**
     * Core size of a Publisher message buffer pool
     */
    private static final String     BUFFER_POOL_CORE_SIZE_SUFFIX     = ".core.size";

    /**
     * Retention setting of a Publisher message buffer pool
     */
    private static final String     BUFFER_POOL_RETENTION_SUFFIX     = ".retention";

    /**
     * Pair keys join both ids, e.g. "publisher.P1.server.S1.fail.policy".
     */
    private static final String     FAIL_POLICY_SUFFIX               = ".fail.policy";

    private static final String     INPUT_BUFFER_SIZE_SUFFIX         = ".input.buffer.size";

    private static final String     OUTPUT_BUFFER_SIZE_SUFFIX        = ".output.buffer.size";

    /**
     * Used as "publisher.P1.servers". This is separate from the top-level "servers" list.
     */
    private static final String     SERVERS_SUFFIX                   = ".servers";

    private static final String     SERVER_RETRY_INTERVAL_SUFFIX     = ".server.retry.interval";

    /**
     * The value is a file path.
     */
    private static final String     SUBSCRIPTION_POLICY_SUFFIX       = ".client.subscription.validation.policy";

    /**
     * The default host name of a Publisher Server
     */
    public static final String      DEFAULT_HOST                     = "localhost";

    /**
     * Stays null until instance() first runs.
     */
    private static volatile PublishersProperties   thePublishersProperties           = null;

    /**
     * Private, so instances come only from instance().
     */
    private PublishersProperties()
    {
        super(false);
    }

    /**
     * Returns the sole instance of this class, creating it on first use.
     * @return the PublishersProperties
     */
    public static PublishersProperties instance()
    {
        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (thePublishersProperties == null)
         {
            synchronized (PublishersProperties.class)
            {
                if (thePublishersProperties == null)
                {
                    thePublishersProperties = new PublishersProperties();
                }
            }
        }
        return thePublishersProperties;
    }


    /**
     * Supplies "publishers" as the name of this property set.
     */
    @Override
    String getPropertiesName()
    {
        return PROPERTIES_NAME;
    }

    /**
     * Returns the list of configured publisher IDs.
     * @return the list of IDs (possibly zero length)
     */
    public static Set<String> getPublishers()
    {
        // The value is '&'-separated. Duplicate ids are dropped and the configured order is kept.
        return instance().getSetProperty(PUBLISHERS);
    }


    /**
     * Returns the name of publisher with specified Id.
     * <P>
     * If no name is specified, the Id itself is returned.
     * @param anId the Id of the Publisher
     * @return the corresponding Publisher name
     */
    public static String getPublisherName(String anId)
    {
        // A missing or blank name falls back to the id itself.
        return instance().getProperty(PUBLISHER_PREFIX + anId + NAME_SUFFIX,
                anId);
    }


    /**
     * Returns the implementation class name for the specified publisher.
     * @param anId the Id of the Publisher
     * @return the Publisher implementation class name
     * @throws PropertyException if there is no specified class name
     */
    public static String getPublisherClassName(String anId) throws PropertyException
    {
        // Throws if the class name is missing or blank.
        return instance().getMandatoryProperty(PUBLISHER_PREFIX + anId + CLASS_SUFFIX);
    }


    /**
     * Gets the TopicSet used by the specified publisher.
     * @param anId the Id of the Publisher
     * @return a TopicSet (possibly empty)
     */
    public static TopicSet getPublisherTopics(String anId)
    {
        String theKey = PUBLISHER_PREFIX + anId + TOPICS_SUFFIX;

        // If ".topics" is missing or blank, the single ".topic" key is read instead. If both are
        // absent, the TopicSet is built from an empty set.
        if (!instance().propertyExists(theKey))
        {
            // For backward compatibility
            theKey = PUBLISHER_PREFIX + anId + TOPIC_SUFFIX;
        }

        TopicSet theTopicSet = new TopicSet(instance().getSetProperty(theKey));
        return theTopicSet;
    }


    /**
     * Returns <code>true</code> if the publisher uses (or might use) topic aliasing
     * @param anId the publisher Id
     * @return True if the publisher uses (or might use) topic aliasing
     */
    public static final boolean isPublisherTopicAliasing(String anId)
    {
        // Only a value of "true" (any case) enables aliasing. A missing key gives false.
        return instance().getBooleanProperty(PUBLISHER_PREFIX + anId + TOPIC_ALIASING_SUFFIX);
    }


    /**
     * Returns <code>true</code> if the specified publisher shall automatically start.
     * @param anId the identity of the publisher.
     * @return true if Publisher shall auto-start
     */
    public static boolean publisherAutoStarts(String anId)
    {
        return instance().publisherAutoStartsImpl(anId);
    }


    /**
     * Precedence is "publisher.ID.start", then the global "publishers.start", then true. A blank
     * per-publisher value falls through to the global one. Any set value other than "true"
     * disables auto-start.
     */
    private boolean publisherAutoStartsImpl(String anId)
    {
        if (propertyExists(PUBLISHER_PREFIX + anId + START_SUFFIX))
        {
            return getBooleanProperty(PUBLISHER_PREFIX + anId + START_SUFFIX);
        }
        if (propertyExists(PUBLISHERS + START_SUFFIX))
        {
            return getBooleanProperty(PUBLISHERS + START_SUFFIX);
        }
        return true;
    }


    /**
     * Returns the number of milliseconds to wait for acks.
     * @param anId the Id of the Publisher
     * @return the number of milliseconds to wait for acks (default 1000).
     * @throws PropertyException if the property value is invalid
     */
    public static long getPublisherAckTimeout(String anId) throws PropertyException
    {
        String theKey = PUBLISHER_PREFIX + anId + ACK_TIMEOUT_SUFFIX;
        // Defaults to 1000 ms when missing or blank. A malformed value throws from
        // getLongProperty, and zero or negative values are rejected below.
        long theTimeout =  instance().getLongProperty(theKey, 1000L);
        if (theTimeout < 1L)
        {
            throw new PropertyException(theKey + " property value " + theTimeout + " invalid");
        }
        return theTimeout;
    }


    /**
     * Returns the Publisher Server Ids configured by the
     * {@code publisher.{ID}.servers} property.
     * @param anId the Id of the Publisher
     * @return the list of Publisher Server Ids (possibly zero length)
     */
    public static Set<String> getPublisherServers(String anId)
    {
        return instance().getSetProperty(PUBLISHER_PREFIX + anId + SERVERS_SUFFIX);
    }


    /**
     * Returns the server retry interval for the specified publisher (default 5).
     */
    public static long getPublisherServerRetryInterval(String aServerId)
            throws PropertyException
    {
        // The key uses the publisher prefix. It defaults to 5, and any parsed long, including zero
        // or negative, is returned as is.
        String theKey = PUBLISHER_PREFIX + aServerId + SERVER_RETRY_INTERVAL_SUFFIX;
        return instance().getLongProperty(theKey, 5L);
    }


    /**
     * Reports the behavior the specified [Publisher] Server shall exhibit
     * following a 'failure event'.
     * @param aPublisherId the Id of the Publisher
     * @param aPublisherServerId the Id of the [Publisher] Server
     * @param aDefaultValue the value returned if the property is not specified
     * @param aValues the permitted values
     * @return the fail policy
     * @throws PropertyException if the property value is not one of the permitted values
     */
    public static String getPublisherServerFailPolicy(String aPublisherId, String aPublisherServerId, String aDefaultValue, String... aValues)
            throws PropertyException
    {
        // The check against aValues ignores case. The default is returned without being checked,
        // and an empty aValues accepts any value.
        return instance().getProperty(
                PUBLISHER_PREFIX + aPublisherId + "." + SERVER_PREFIX + aPublisherServerId + FAIL_POLICY_SUFFIX,
                aDefaultValue,
                aValues);
    }


    /**
     * Returns 0 when unset and throws if the value is not an integer.
     */
    public static int getPublisherServerInputBufferSize(String aPublisherId,
                                                        String aPublisherServerId) throws PropertyException
    {
        return instance().getIntegerProperty(
                PUBLISHER_PREFIX + aPublisherId + "." + SERVER_PREFIX + aPublisherServerId + INPUT_BUFFER_SIZE_SUFFIX, 0);
    }


    /**
     * Returns 0 when unset and throws if the value is not an integer.
     */
    public static int getPublisherServerOutputBufferSize(String aPublisherId,
                                                         String aPublisherServerId) throws PropertyException
    {
        return instance().getIntegerProperty(
                PUBLISHER_PREFIX + aPublisherId + "." + SERVER_PREFIX + aPublisherServerId + OUTPUT_BUFFER_SIZE_SUFFIX, 0);
    }


    // *************************************
    // Methods related to Publisher* Servers
    // *************************************

    /**
     * Returns the list of configured [Publisher] Servers (<code>(*)[Publisher] Server Ids</code>).
     * @return the list of configured [Publisher] Servers Ids
     */
    public static Set<String> getServers()
    {
        // The top-level '&'-separated "servers" list, not a per-publisher one.
        return instance().getSetProperty(SERVERS);
    }


    /**
     * Returns the network address (TCP/IP) that the publisher server binds to.
     * @param anId the Identifier of the qualifying [Publisher] Server
     * @return the bind host name
     */
    public static final String getServerHost(String anId)
    {
        // Falls back to "localhost" when missing or blank.
        return instance().getProperty(SERVER_PREFIX + anId + HOST_SUFFIX, DEFAULT_HOST);
    }


    /**
     * Returns the port number that the Publish Server binds to.
     * @param anId the Identifier of the qualifying [Publisher] Server
     * @return the port number
     * @throws PropertyException if the port property is missing or invalid
     */
    public static final int getServerPort(String anId) throws PropertyException
    {
        // Key takes the form "server.S1.port".
        return instance().getPort(SERVER_PREFIX + anId + PORT_SUFFIX);
    }


    /**
     * Returns the human readable name for the publish Server.
     * @param anId the Identifier of the qualifying [Publisher] Server Id.
     * @return the human readable name.
     */
    public static final String getServerName(String anId)
    {
        // Falls back to the server id when missing or blank.
        return instance().getProperty(SERVER_PREFIX + anId + NAME_SUFFIX, anId);
    }


    /**
     * Returns the file that describes the client subscription validation policy.
     * If no such file is specified then <code>null</code> is returned.
     * @param anId the Id of the Publisher
     * @return the file (possibly null)
     */
    public static File getClientSubscriptionValidationPolicy(String anId)
    {
        File theFile = null;
        // Returns null when the key is missing or blank. Creating a File does not check that the
        // path exists.
        String theFileName = instance().getProperty(
                PUBLISHER_PREFIX + anId + SUBSCRIPTION_POLICY_SUFFIX);

        if (theFileName != null)
        {
            theFile = new File(theFileName);
        }
        return theFile;
    }

    // *********************************************
    // Methods related to Publisher Message Processor
    // *********************************************

    /**
     * Returns the pool Ids configured for the Publisher messages
     * handler.
     * @param anId the Id of the Publishers
     * @return A List of pool IDs (possible empty)
     */
    public static Set<String> getPublisherBufferPools(String anId)
    {
        // Key takes the form "publisher.P1.buffer.pools", with '&'-separated pool ids.
        return instance().getSetProperty(PUBLISHER_PREFIX + anId + BUFFER_POOLS_SUFFIX);
    }


    /**
     * Returns the buffer size for the specified publisher/pool.
     * @param anId the Id of the Publishers
     * @param pool the pool identifier
     * @return the size
     * @throws PropertyException if the buffer size is missing or invalid
     */
    public static int getPublisherBufferPoolBufferSize(String anId, String pool)
            throws PropertyException
    {
        // Key takes the form "publisher.P1.buffer.pool.small.buffer.size". There is no default, so
        // a missing value throws.
        return instance().getIntegerProperty(
                PUBLISHER_PREFIX + anId + BUFFER_POOL + pool + BUFFER_SIZE_SUFFIX);
    }


    /**
     * Returns the core size for the specified publisher/pool.
     * @param anId the Id of the Publishers
     * @param pool the pool identifier
     * @return the size (default 0)
     */
    public static int getPublisherBufferPoolCoreSize(String anId, String pool)
            throws PropertyException
    {
        // Defaults to 0 when missing. A malformed value throws.
        return instance().getIntegerProperty(
                PUBLISHER_PREFIX + anId + BUFFER_POOL + pool + BUFFER_POOL_CORE_SIZE_SUFFIX, 0);
    }


    /**
     * Returns the retention size for the specified publisher/pool.
     * @param anId the Id of the Publishers
     * @param pool the pool identifier
     * @return the size (default 0)
     */
    public static int getPublisherBufferPoolRetention(String anId, String pool)
            throws PropertyException
    {
        return instance().getIntegerProperty(
                PUBLISHER_PREFIX + anId + BUFFER_POOL + pool + BUFFER_POOL_RETENTION_SUFFIX,
                0);
    }
}
