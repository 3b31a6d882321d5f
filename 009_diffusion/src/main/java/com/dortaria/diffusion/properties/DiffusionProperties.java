package com.dortaria.diffusion.properties;

import com.dortaria.diffusion.api.PropertyException;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Set;

/**
 * Singleton class wrapper for Diffusion Properties
 */
public class DiffusionProperties extends BaseProperties
{
	// ************************************************************
	// Fields
	// ************************************************************

	public static final String PROPERTIES_NAME = "diffusion";

	/**
	 * Names of keys looked up in diffusion.properties.
	 */
	public static final String MAX_MESSAGE_SIZE = "max.message.size";
	public static final String MESSAGE_LENGTH_SIZE = "message.length.size";
	public static final String DIRECT_BUFFERS = "direct.buffers";
	public static final String BUFFER_POOLS = "buffer.pools";
	public static final String BUFFER_POOLS_TIDY_INTERVAL = "buffer.pools.tidy.interval";
	public static final String DEFAULT_BUFFER_POOL = "default.buffer.pool";
	public static final String DEFAULT_LOAD_BUFFER_POOL = "default.load.buffer.pool";
	public static final String DEFAULT_DELTA_BUFFER_POOL = "default.delta.buffer.pool";
	/**
	 * Per-pool keys are prefix + pool + suffix. For example, pool "small" gives
	 * "buffer.pool.small.buffer.size".
	 */
	public static final String BUFFER_POOL_PREFIX = "buffer.pool.";
	public static final String BUFFER_POOL_BUFFER_SIZE_SUFFIX = ".buffer.size";
	public static final String BUFFER_POOL_CORE_SIZE_SUFFIX = ".core.size";
	public static final String BUFFER_POOL_RETENTION_SUFFIX = ".retention";
	public static final String BUFFER_POOL_CACHE_SUFFIX = ".cache";
	public static final String CLIENT_CONNECTION_VALIDATION_POLICY = "client.connection.validation.policy";
	public static final String CLIENT_MAX_QUEUE_DEPTH = "client.max.queue.depth";
	public static final String CLIENT_QUEUE_CONFLATES = "client.queue.conflates";
	public static final String DEFAULT_TOPIC_COMPARATOR = "default.topic.message.comparator";
	public static final String SERVER_NAME = "server.name";
	public static final String CHARSET = "charset";
	public static final String DEFAULT_WRITE_TIMEOUT = "default.write.timeout";
	public static final String CONNECTION_TIMEOUT = "connection.timeout";
	public static final String NUMBER_OF_CLIENT_MULTIPLEXERS = "client.multiplexers.size";
	public static final int DEFAULT_NUMBER_OF_CLIENT_MULTIPLEXERS = 2;
	public static final String OUTBOUND_CORE_POOL_SIZE = "outbound.core.pool.size";
	public static final String OUTBOUND_MAX_POOL_SIZE = "outbound.max.pool.size";
	public static final String OUTBOUND_QUEUE_SIZE = "outbound.queue.size";
	/**
	 * The outbound and inbound defaults apply when the value is missing, cannot be read, or is
	 * negative.
	 */
	private static final int DEFAULT_OUTBOUND_CORE_POOL_SIZE = 1;
	private static final int DEFAULT_OUTBOUND_MAX_POOL_SIZE = 10;
	private static final int DEFAULT_OUTBOUND_QUEUE_SIZE = 10;
	public static final String INBOUND_CORE_POOL_SIZE = "inbound.core.pool.size";
	public static final String INBOUND_MAX_POOL_SIZE = "inbound.max.pool.size";
	public static final String INBOUND_QUEUE_SIZE = "inbound.queue.size";
	private static final int DEFAULT_INBOUND_CORE_POOL_SIZE = 3;
	private static final int DEFAULT_INBOUND_MAX_POOL_SIZE = 10;
	private static final int DEFAULT_INBOUND_QUEUE_SIZE = 20;
	public static final String BACKGROUND_POOL_SIZE = "background.pool.size";
	private static final int DEFAULT_BACKGROUND_POOL_SIZE = 2;
	public static final String CLIENT_QUEUE_UPPER_THRESHOLD =
		"client.message.queue.upper.threshold";
	public static final String CLIENT_QUEUE_LOWER_THRESHOLD =
		"client.message.queue.lower.threshold";
	public static final String WHOIS_PROVIDER = "whois.provider";
	public static final String WHOIS_HOST = "whois.host";
	public static final String WHOIS_PORT = "whois.port";
	public static final String WHOIS_THREADS = "whois.threads";
	public static final String WHOIS_CACHE_MAXIMUM = "whois.cache.maximum";
	public static final String WHOIS_CACHE_RETENTION = "whois.cache.retention";
	public static final String WHOIS_CACHE_TIDY_INTERVAL = "whois.cache.tidy.interval";
	public static final String WHOIS_DEFAULT_HOST = "whois.ripe.net";
	public static final int WHOIS_DEFAULT_PORT = 43;
	public static final String DATE_FORMAT = "date.format";
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	public static final String TIME_FORMAT = "time.format";
	private static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";
	public static final String DATE_TIME_FORMAT = "dateTime.format";
	private static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String TIMESTAMP_FORMAT = "timeStamp.format";
	private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String USR_LIB = "usr.lib";
	private static final String AUTHORISATION_HANDLER_CLASS = "authorisation.handler.class";
	public static final String OUTPUT_WRITER_SELECTORS =
		"output.writer.selectors";

	/**
	 * Singleton
	 */
	private static volatile DiffusionProperties theDiffusionProperties = null;

	// ************************************************************
	// Constructors
	// ************************************************************

	/**
	 * Constructor - singleton with dynamic properties
	 */
	private DiffusionProperties()
	{
		// The singleton rereads the file whenever its modification time changes.
		super(true);
	}

	/**
	 * Constructor for subclasses
	 * @param isDynamic boolean set true to reload properties when updated
	 */
	protected DiffusionProperties(final boolean isDynamic)
	{
		super(isDynamic);
	}

	// ************************************************************
	// Accessor Methods
	// ************************************************************

	/**
	 * @return the singleton instance
	 */
	public static DiffusionProperties instance()
	{
		// Create if necessary
		if (theDiffusionProperties == null)
		{
			synchronized (DiffusionProperties.class)
			{
				if (theDiffusionProperties == null)
				{
					// Every static accessor goes through here, so all of them read the same
					// instance.
					theDiffusionProperties = new DiffusionProperties();
				}
			}
		}
		return theDiffusionProperties;
	}

	/**
	 * Set the singleton instance
	 * @param diffusionProperties DiffusionProperties to set
	 */
	public static void setInstance(DiffusionProperties diffusionProperties)
	{
		// This replaces the instance used by every static accessor. Setting null makes the next
		// instance() call build a default one.
		theDiffusionProperties = diffusionProperties;
	}

	/**
	 * @return name of server or derive if not specified
	 */
	public static String getServerName()
	{
		String name = instance().getProperty(SERVER_NAME);
		// If the key is absent, the local host name is used.
		if (name == null)
		{
			try
			{
				InetAddress addr = InetAddress.getLocalHost();
				name = addr.getHostName();
			}
			catch (UnknownHostException e)
			{
				name = "**Unknown**";
			}
		}

		return name;
	}

	/**
	 * @return name of the authorisation handler
	 */
	public static String getAuthorisationHandlerClassName()
	{
		return instance().getProperty(AUTHORISATION_HANDLER_CLASS);
	}

	/**
	 * @return max client queue depth
	 * @throws PropertyException if problem with property
	 */
	public static int getClientMaxQueueDepth() throws PropertyException
	{
		int depth = instance().getIntegerProperty(
											CLIENT_MAX_QUEUE_DEPTH, -1);
		// -1, the default, and any positive value are valid. Zero and values below -1 throw.
		if ((depth < -1) || (depth == 0))
		{
			throw new PropertyException("Invalid " + CLIENT_MAX_QUEUE_DEPTH);
		}
		return depth;
	}

	/**
	 * @return number of client multiplexers
	 * @throws PropertyException if problem with property
	 */
	public static int getClientMultiplexersSize() throws PropertyException
	{
		int number = instance().getIntegerProperty(NUMBER_OF_CLIENT_MULTIPLEXERS,
									DEFAULT_NUMBER_OF_CLIENT_MULTIPLEXERS);
		// Zero or negative throws, so at least one multiplexer is required.
		if (number < 1)
		{
			throw new PropertyException("Invalid number of client multiplexers "
										+ number);
		}
		return number;
	}

	/**
	 * @return outbound pool size
	 */
	public static int getOutboundCorePoolSize()
	{
		int corePoolSize = DEFAULT_OUTBOUND_CORE_POOL_SIZE;
		try
		{
			// Any exception while reading keeps the default. A zero core size is returned as
			// given.
			corePoolSize =
					instance().getIntegerProperty(OUTBOUND_CORE_POOL_SIZE);
			if (corePoolSize < 0)
			{
				corePoolSize = DEFAULT_OUTBOUND_CORE_POOL_SIZE;
			}
		}
		catch (Exception ex)
		{
			// Use default
		}
		return corePoolSize;
	}

	/**
	 * @return outbound pool size
	 */
	public static int getOutboundMaxPoolSize()
	{
		int maxPoolSize = DEFAULT_OUTBOUND_MAX_POOL_SIZE;
		try
		{
			maxPoolSize =
					instance().getIntegerProperty(OUTBOUND_MAX_POOL_SIZE);
			// Zero maps to Integer.MAX_VALUE, and negative values fall back to the default.
			if (maxPoolSize == 0)
			{
				maxPoolSize = Integer.MAX_VALUE;
			}
			else if (maxPoolSize < 0)
			{
				maxPoolSize = DEFAULT_OUTBOUND_MAX_POOL_SIZE;
			}
		}
		catch (Exception ex)
		{
			// Use default
		}
		return maxPoolSize;
	}

	/**
	 * @return outbound queue size
	 */
	public static int getOutboundQueueSize()
	{
		int queueSize = DEFAULT_OUTBOUND_QUEUE_SIZE;
		try
		{
			queueSize =
					instance().getIntegerProperty(OUTBOUND_QUEUE_SIZE);
			// Zero maps to Integer.MAX_VALUE here too.
			if (queueSize == 0)
			{
				queueSize = Integer.MAX_VALUE;
			}
			else if (queueSize < 0)
			{
				queueSize = DEFAULT_OUTBOUND_QUEUE_SIZE;
			}
		}
		catch (Exception ex)
		{
			// Use default
		}
		return queueSize;
	}

	/**
	 * @return inbound pool size
	 */
	public static int getInboundCorePoolSize()
	{
		int corePoolSize = DEFAULT_INBOUND_CORE_POOL_SIZE;
		try
		{
			corePoolSize =
					instance().getIntegerProperty(INBOUND_CORE_POOL_SIZE);
			if (corePoolSize < 0)
			{
				corePoolSize = DEFAULT_INBOUND_CORE_POOL_SIZE;
			}
		}
		catch (Exception ex)
		{
			// Use default
		}
		return corePoolSize;
	}

	/**
	 * @return inbound pool size
	 */
	public static int getInboundMaxPoolSize()
	{
		int maxPoolSize = DEFAULT_INBOUND_MAX_POOL_SIZE;
		try
		{
			// Unlike the outbound maximum, zero is returned as zero, not mapped to
			// Integer.MAX_VALUE.
			maxPoolSize =
					instance().getIntegerProperty(INBOUND_MAX_POOL_SIZE);
			if (maxPoolSize < 0)
			{
				maxPoolSize = DEFAULT_INBOUND_MAX_POOL_SIZE;
			}
		}
		catch (Exception ex)
		{
			// Use default
		}
		return maxPoolSize;
	}

	/**
	 * @return inbound queue size
	 */
	public static int getInboundQueueSize()
	{
		int queueSize = DEFAULT_INBOUND_QUEUE_SIZE;
		try
		{
			queueSize =
					instance().getIntegerProperty(INBOUND_QUEUE_SIZE);
			// Zero is returned as given; only negative values revert to the default.
			if (queueSize < 0)
			{
				queueSize = DEFAULT_INBOUND_QUEUE_SIZE;
			}
		}
		catch (Exception ex)
		{
			// Use default
		}
		return queueSize;
	}

	/**
	 * @return background pool size
	 */
	public static int getBackgroundPoolSize()
	{
		int poolSize = DEFAULT_BACKGROUND_POOL_SIZE;
		try
		{
			poolSize =
					instance().getIntegerProperty(BACKGROUND_POOL_SIZE);
			if (poolSize < 0)
			{
				poolSize = DEFAULT_BACKGROUND_POOL_SIZE;
			}
		}
		catch (Exception ex)
		{
			// Use default
		}
		return poolSize;
	}

	/**
	 * @param defaultValue int default
	 * @return number of output writer selectors
	 */
	public static int getOutputWriterSelectors(int defaultValue)
	{
		try
		{
			// The caller's default applies both when the key is absent and when reading fails. Any
			// value, negative included, is returned unchecked.
			return instance().getIntegerProperty(
						OUTPUT_WRITER_SELECTORS, defaultValue);
		}
		catch (Exception ex)
		{
			return defaultValue;
		}
	}

	/**
	 * @return queue conflates property
	 */
	public static boolean isClientQueueConflating()
	{
		try
		{
			// Any exception reads as false.
			return instance().getBooleanProperty(CLIENT_QUEUE_CONFLATES);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * @return default topic message comparator
	 */
	public static String getDefaultTopicMessageComparator()
	{
		return instance().getProperty(DEFAULT_TOPIC_COMPARATOR);
	}

	/**
	 * @return Direct Buffer property
	 */
	public static boolean isDirectBuffers()
	{
		// Nothing catches an exception here, unlike isClientQueueConflating.
		return instance().getBooleanProperty(DIRECT_BUFFERS);
	}

	/**
	 * @return WhoIs Provider
	 */
	public static String getWhoIsProvider()
	{
		return instance().getProperty(WHOIS_PROVIDER);
	}

	/**
	 * @return WhoIs Host
	 */
	public static String getWhoIsHost()
	{
		return instance().getProperty(WHOIS_HOST, WHOIS_DEFAULT_HOST);
	}

	/**
	 * @return WhoIs Port
	 */
	public static int getWhoIsPort()
	{
		try
		{
			// No range check is made, so any integer read is returned.
			return instance().getIntegerProperty(WHOIS_PORT, WHOIS_DEFAULT_PORT);
		}
		catch (Exception ex)
		{
			return WHOIS_DEFAULT_PORT;
		}
	}

	/**
	 * @return WhoIs Threads
	 */
	public static int getWhoIsThreads()
	{
		try
		{
			return instance().getIntegerProperty(WHOIS_THREADS, 2);
		}
		catch (Exception ex)
		{
			return 2;
		}
	}

	/**
	 * @return The WhoIs maximum cache size
	 */
	public static int getWhoIsCacheMaximum()
	{
		try
		{
			return instance().getIntegerProperty(WHOIS_CACHE_MAXIMUM, 1000);
		}
		catch (Exception ex)
		{
			return 1000;
		}
	}

	/**
	 * @return The WhoIs cache entry maximum retention in milliseconds
	 */
	public static long getWhoIsCacheRetentionMillis()
	{
		try
		{
			// Property is in minutes
			int value = instance().getIntegerProperty(WHOIS_CACHE_RETENTION, 0);
			// Minutes are converted to milliseconds, so 5 gives 300000. The default of 0 gives 0.
			return value * 60000L;
		}
		catch (Exception ex)
		{
			return 0L;
		}
	}

	/**
	 * @return The WhoIs cache tidy interval
	 */
	public static long getWhoIsCacheTidyInterval()
	{
		try
		{
			int interval =
				instance().getIntegerProperty(WHOIS_CACHE_TIDY_INTERVAL, 30);
			// No unit conversion is made here; the default is 30.
			return interval;
		}
		catch (Exception ex)
		{
			return 30;
		}
	}

	/**
	 * @return the date format to use
	 */
	public static DateFormat getDateFormat()
	{
		// Surrounding whitespace is trimmed from the configured pattern. An invalid pattern falls
		// back to the default. Each call builds a new SimpleDateFormat, so callers never share
		// one.
		String value = instance().getProperty(DATE_FORMAT,
								  				DEFAULT_DATE_FORMAT).trim();
		try
		{
			return new SimpleDateFormat(value);
		}
		catch (Exception ex)
		{
			return new SimpleDateFormat(DEFAULT_DATE_FORMAT);
		}
	}

	/**
	 * @return the TIME format to use
	 */
	public static DateFormat getTimeFormat()
	{
		String value = instance().getProperty(TIME_FORMAT,
			    									DEFAULT_TIME_FORMAT).trim();
		try
		{
			return new SimpleDateFormat(value);
		}
		catch (Exception ex)
		{
			return new SimpleDateFormat(DEFAULT_TIME_FORMAT);
		}
	}

	/**
	 * @return the DATE TIME format to use
	 */
	public static DateFormat getDateTimeFormat()
	{
		String value = instance().getProperty(DATE_TIME_FORMAT,
													DEFAULT_DATE_TIME_FORMAT).trim();
		try
		{
			return new SimpleDateFormat(value);
		}
		catch (Exception ex)
		{
			return new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT);
		}
	}

	/**
	 * @return the TIME STAMP format to use
	 */
	public static DateFormat getTimeStampFormat()
	{
		String value = instance().getProperty(TIMESTAMP_FORMAT,
												DEFAULT_TIMESTAMP_FORMAT).trim();
		try
		{
			return new SimpleDateFormat(value);
		}
		catch (Exception ex)
		{
			return new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT);
		}
	}

	/**
	 * @return the client upper queue threshold
	 * @throws PropertyException if problem with setting
	 */
	public static int getClientMessageQueueUpperThreshold()
												throws PropertyException
	{
		int upper =
				instance().getIntegerProperty(CLIENT_QUEUE_UPPER_THRESHOLD,
											  -1);
		// Valid values are -1 or 1 to 100.
		if ((upper < -1) ||
			(upper == 0) ||
			(upper > 100))
		{
			throw new PropertyException("Upper queue threshold " + upper
										+ " Invalid");
		}
		return upper;
	}

	/**
	 * @return the client lower queue threshold
	 * @throws PropertyException if problem with setting
	 */
	public static int getClientMessageQueueLowerThreshold()
												throws PropertyException
	{
		int lower =
				instance().getIntegerProperty(CLIENT_QUEUE_LOWER_THRESHOLD,
											  -1);
		// Valid values are -1 or 0 to 99. No check is made against the upper threshold.
		if ((lower < -1) ||
			(lower > 99))
		{
			throw new PropertyException("Lower queue threshold " + lower
										+ " Invalid");
		}
		return lower;
	}

	/**
	 * @return the client connection validation policy file
	 */
	public static File getClientConnectionValidationPolicy()
	{
		File file = null;
		String fileName = instance().getProperty(CLIENT_CONNECTION_VALIDATION_POLICY);
		// If the key is unset, the result is null. The file is not checked for existence.
		if (fileName != null)
		{
			file = new File(fileName);
		}
		return file;
	}

	/**
	 * @return the Buffer Pools
	 */
	public static Set<String> getBufferPools()
	{
		return instance().getSetProperty(BUFFER_POOLS);
	}

	/**
	 * @return the Buffer Pools Tidy Interval
	 * @throws PropertyException if the interval is invalid
	 */
	public static int getBufferPoolsTidyInterval()
				throws PropertyException
	{
		int interval = instance().
			getIntegerProperty(BUFFER_POOLS_TIDY_INTERVAL, 60);
		// Zero is accepted; the default is 60.
		if (interval < 0)
		{
			throw new PropertyException("Invalid Buffer Pools Tidy Interval "
					+ interval);
		}
		return interval;
	}

	/**
	 * @return the Default Buffer Pool
	 */
	public static String getDefaultBufferPool()
	{
		return instance().getProperty(DEFAULT_BUFFER_POOL);
	}

	/**
	 * @return the Default Load Buffer Pool
	 */
	public static String getDefaultLoadBufferPool()
	{
		return instance().getProperty(DEFAULT_LOAD_BUFFER_POOL);
	}

	/**
	 * @return the Default Delta Buffer Pool
	 */
	public static String getDefaultDeltaBufferPool()
	{
		return instance().getProperty(DEFAULT_DELTA_BUFFER_POOL);
	}

	/**
	 * @param pool String pool prefix
	 * @return the buffer size
	 * @throws PropertyException if problem with property
	 */
	public static int getBufferPoolBufferSize(String pool)
					throws PropertyException
	{
		// Unlike the other per-pool getters, no default is passed.
		return instance().getIntegerProperty(
				BUFFER_POOL_PREFIX + pool + BUFFER_POOL_BUFFER_SIZE_SUFFIX);
	}
	/**
	 * @param pool String pool prefix
	 * @return the buffer pool core size
	 * @throws PropertyException if problem with property
	 */
	public static int getBufferPoolCoreSize(String pool)
	throws PropertyException
	{
	// The core size defaults to 0, and retention below defaults to 600.
	return instance().getIntegerProperty(
			BUFFER_POOL_PREFIX + pool + BUFFER_POOL_CORE_SIZE_SUFFIX, 0);
	}

	/**
	 * @param pool String pool prefix
	 * @return the buffer retention
	 * @throws PropertyException if problem with property
	 */
	public static int getBufferPoolRetention(String pool)
		throws PropertyException
	{
		return instance().getIntegerProperty(
					BUFFER_POOL_PREFIX + pool + BUFFER_POOL_RETENTION_SUFFIX, 600);
	}

	/**
	 * @param pool String pool prefix
	 * @return true if buffer pool cached
	 * @throws PropertyException if problem with property
	 */
	public static boolean isBufferPoolCached(String pool)
		throws PropertyException
	{
		return instance().getBooleanProperty(
						BUFFER_POOL_PREFIX + pool + BUFFER_POOL_CACHE_SUFFIX);
	}

	/**
	 * @return user lib directory
	 */
	public static String getUserLib()
	{
		return instance().getProperty(USR_LIB);
	}

	//************************************************************
	// Override Methods
	//************************************************************

	/**
	 * @return properties name i.e. diffusion
	 * @see com.dortaria.diffusion.properties.BaseProperties#getPropertiesName()
	 */
	@Override
	String getPropertiesName()
	{
		return PROPERTIES_NAME;
	}

}
