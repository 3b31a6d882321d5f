package com.dortaria.diffusion.nio.buffers;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.buffers.BufferPool;
import com.dortaria.diffusion.api.buffers.BufferType;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.properties.DiffusionProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * General API to manage pools of buffers.
 * <p>
 * An Application that subscribes to Diffusion Objects from the server could manage incoming chunks of binary data by
 * creating Buffer Pools that are the same size as the largest binary object that it wishes to handle without having
 * to allocate memory.
 * <p>
 * For best results, the Application should call {@link #loadPools} at startup. It can also configure default pools
 * and other parameters.
 * <p>
 * All the methods provided by this class are static and work with a single instance of the class.
 */
public class ByteBuffers
{

	/**
	 * The name of the default byte buffer pool to use if one is needed and not specified.
	 */
	static final String DEFAULT_POOL_NAME = "$default$";

	/**
	 * The singleton instance of this class.
	 */
	private static volatile ByteBuffers theInstance = null;

	/**
	 * Returns the singleton instance of the class.
	 *
	 * @return The singleton instance of the class.
	 */
	private static ByteBuffers instance()
	{
		// The null check is repeated under the class lock, so two threads that both see null
		// before the instance exists create only one.
		if (theInstance == null)
		{
			synchronized (ByteBuffers.class)
			{
				if (theInstance == null)
				{
					theInstance = new ByteBuffers();
				}
			}
		}
		return theInstance;
	}

	/**
	 * The Kind of Byte Buffer to use if one is not specified.
	 */
	private BufferType theDefaultBufferType;

	/**
	 * The collection of all {@link ByteBufferPool}s defined. The pools are stored in a map with the Pool's name as the
	 * key for easy lookup.
	 */
	private Map<String, ByteBufferPool> thePools = new LinkedHashMap<String, ByteBufferPool>();

	/**
	 * The collection of all {@link ByteBufferPool}s defined sorted into buffer size sequence.
	 */
	private SortedSet<ByteBufferPool> thePoolSet = Collections.synchronizedSortedSet(new TreeSet<ByteBufferPool>());

	/**
	 * The default pool to use if necessary and not defined.
	 */
	private volatile ByteBufferPool theDefaultPool = null;

	/**
	 * A special default pool to be used when loading data of unknown size.
	 */
	private ByteBufferPool theDefaultLoadPool = null;

	/**
	 * A special default pool to be used for delta encoding.
	 */
	private ByteBufferPool theDefaultDeltaPool = null;

	/**
	 * A collection of listeners for certain events relating to the {@link ByteBufferPool}s.
	 */
	private Set<ByteBuffersListener> theListeners = new LinkedHashSet<ByteBuffersListener>();

	/**
	 * A task that is used to 'tidy' all the pools when they are idle.
	 */
	private ByteBufferPoolTidier theTidier = null;

	/**
	 * The time in seconds between tidy events.
	 */
	private int theTidyInterval = 60;

	/**
	 * Is logging enabled? Logging is not enabled if running on a client machine.
	 */
	private boolean thisIsLogging = false;

	/**
	 * Create the singleton instance of the class. Make the constructor private so that it can only be created once.
	 */
	private ByteBuffers()
	{
		// Logging in this class is enabled only on a server VM. Elsewhere, problems found here are
		// not logged.
		thisIsLogging = DiffusionVM.INSTANCE.isServerVM();

		// The initial value of the 'direct buffers' flag is defined by the
		// static method in DiffusionProperties.
		if (DiffusionProperties.isDirectBuffers())
		{
			theDefaultBufferType = BufferType.DIRECT;
		}
		else
		{
			theDefaultBufferType = BufferType.HEAP;
		}

		// Create a tidier - this in itself will not start the scheduler -
		// the scheduler will be started when some pools are created.
		theTidier = new ByteBufferPoolTidier(this);

		// Get the initial tidy interval from the properties and set
		// the tidy frequency. Note that this may fail if the value is not
		// set to a valid number, or it is a valid number that is not
		// allowed.
		try
		{
			// If reading the property throws, the interval keeps its initial 60. Catching
			// Throwable means a bad value never stops the singleton from being built.
			theTidyInterval = DiffusionProperties.getBufferPoolsTidyInterval();
			theTidier.setFrequency(theTidyInterval);
		}
		catch (Throwable t)
		{
			// It is not valid - log the problem and move on
			if (thisIsLogging)
			{
				Logs.getLogger().severe("Buffer Pools Tidy Interval Invalid", t);
			}
		}
	}

	/**
	 * Returns the 'default' {@link BufferType}.
	 * <p>
	 * The 'default' buffer type is the type of {@link java.nio.ByteBuffer} that should be used when creating new
	 * Buffer Pools.
	 *
	 * @return The 'default' Buffer Type.
	 */
	public static BufferType getDefaultBufferType()
	{
		return instance().getDefaultBufferTypeImpl();
	}

	/**
	 * @return See {@link #getDefaultBufferType()}
	 */
	private BufferType getDefaultBufferTypeImpl()
	{
		return theDefaultBufferType;
	}

	/**
	 * Sets the 'default' {@link BufferType}.
	 * <p>
	 * The 'default' buffer type is the type of {@link java.nio.ByteBuffer} that should be used when creating new
	 * Buffer Pools. If this method is used by an Application, it should only be called once before any Buffer Pools
	 * have been created.
	 *
	 * @param bufferType
	 *            A new 'default' Buffer Type (if this is null, then this operation is ignored leaving the default
	 *            buffer type unchanged)
	 */
	public static void setDefaultBufferType(BufferType bufferType)
	{
		instance().setDefaultBufferTypeImpl(bufferType);
	}

	/**
	 * @param bufferType
	 *            See {@link #setDefaultBufferType(BufferType)}.
	 */
	private void setDefaultBufferTypeImpl(BufferType bufferType)
	{
		if (bufferType != null)
		{
			theDefaultBufferType = bufferType;
		}
	}

	/**
	 * Creates all the pools defined by properties for the Application.
	 * <p>
	 * Any properties that relate to Byte Buffer Pools are then processed, creating Byte Buffer Pools and optionally
	 * pre-loading the Pools with Byte Buffers.
	 * <p>
	 * It is recommended that all buffer pools are defined at application startup before any messages are processed (i.e.
	 * before the connection to the server is created) because this will ensure that the Byte Buffer Pools will cause
	 * minimal disruption during the processing of messages. If it is not possible to define all the pools at startup
	 * time, Byte Buffer Pools are created 'on-demand' as required to process certain messages but this may affect
	 * throughput and latency seen during the processing of messages.
	 * <p>
	 * Note that this method should be called by an Application before the connection to the server is created.
	 * <p>
	 * For standard Applications this method will handle the Byte Buffer Pools defined for the client machine via the
	 * Java properties. If an Application is hosted in an Application Server, it is up to the Application Server to
	 * create and register the Byte Buffer Pools.
	 * <p>
	 * This method can be called as many times as required (but it is really a one-off static method for an application
	 * to call at startup) but the effect is that buffer pool properties will be reloaded and newly-defined Byte Buffer
	 * Pools will be created.
	 */
	public static void loadPools()
	{
		instance().loadPoolsImpl();
	}

	/**
	 * See {@link #loadPools()}.
	 */
	private void loadPoolsImpl()
	{
		LogWriter logger = Logs.getLogger();

		// Each pool is loaded on its own. A failure such as a name already defined or a size under
		// 10 is logged, and the loop goes on to the next name. On a repeated call, pools that
		// already exist fail this way, so only newly defined ones are added.
		for (String poolName : DiffusionProperties.getBufferPools())
		{
			try
			{
				// Find all Byte Buffer Pools defined via properties (on the
				// client machine) and define them here.
				int bufferSize = DiffusionProperties.getBufferPoolBufferSize(poolName);
				ByteBufferPool pool = addPoolImpl(poolName, theDefaultBufferType, bufferSize);

				// Set the 'core' and retention properties of the pool
				pool.setCoreSize(DiffusionProperties.getBufferPoolCoreSize(poolName));
				// Core size and retention are applied after the pool is registered. If either
				// throws, the pool stays registered with whatever values it had.
				pool.setRetention(DiffusionProperties.getBufferPoolRetention(poolName));
			}
			catch (Throwable t)
			{
				logger.severe("Unable to Load Buffer Pool '" + poolName + "'", t);
			}
		}

		// At this stage, make sure there is a default pool defined for
		// the application if one has not yet been defined.
		getDefaultPoolImpl();

		// Is there a default load pool defined on the client
		// machine?
		String defaultPoolName = DiffusionProperties.getDefaultLoadBufferPool();

		if (defaultPoolName != null)
		{
			// Only pools already registered can be found here, so the named pool must be one
			// loaded above or added earlier. An unknown name leaves the field null, and the getter
			// then falls back to the default pool.
			theDefaultLoadPool = thePools.get(defaultPoolName);
			if (theDefaultLoadPool == null)
			{
				Logs.getLogger().severe("Default Load Buffer Pool '" + defaultPoolName + "' is not known");
			}
		}

		// Is there a default delta pool defined on the client
		// machine?
		defaultPoolName = DiffusionProperties.getDefaultDeltaBufferPool();

		if (defaultPoolName != null)
		{
			// Same lookup rule as for the load pool. An unknown name leaves the delta pool unset,
			// so the default pool is used.
			theDefaultDeltaPool = thePools.get(defaultPoolName);
			if (theDefaultDeltaPool == null)
			{
				Logs.getLogger().severe("Default Delta Buffer Pool '" + defaultPoolName + "' is not known");
			}
		}

		// Now we can be sure there is a default delta pool - which
		// will be used for Delta Encoding.
		getDefaultDeltaPoolImpl();
	}

	/**
	 * Add a new Byte Buffer Pool to the set of pools available.
	 * <p>
	 * Note that the Byte Buffer Pool will only be created in a 'cached' configuration if the pool has been configured
	 * as such via the Pool's properties - otherwise a 'non-cached' pool is created.
	 *
	 * @param name
	 *            The name of the new Buffer Pool.
	 * @param bufferSize
	 *            The size of Byte Buffers provided by the Pool.
	 * @return The new Byte Buffer Pool.
	 * @throws APIException
	 *             Thrown if any parameters are not valid or if a pool with the given name already exists.
	 */
	public static ByteBufferPool addPool(String name, int bufferSize) throws APIException
	{
		return instance().addPoolImpl(name, null, bufferSize);
	}

	/**
	 * Add a new Byte Buffer Pool to the set of pools available. The new pool is created with a specified 'type' of Byte
	 * Buffer Pool, regardless of the existing configuration.
	 *
	 * @param name
	 *            The name of the new Buffer Pool.
	 * @param type
	 *            The 'type' of Byte Buffer to use.
	 * @param bufferSize
	 *            The size of Byte Buffers provided by the Pool.
	 * @return The new Byte Buffer Pool.
	 * @throws APIException
	 *             Thrown if any parameters are not valid or if a pool with the given name already exists.
	 */
	public static ByteBufferPool addPool(String name, BufferType type, int bufferSize) throws APIException
	{
		return instance().addPoolImpl(name, type, bufferSize);
	}

	/**
	 * See {@link #addPool(String, int)}.
	 */
	private synchronized ByteBufferPool addPoolImpl(String name, BufferType bufferType, int bufferSize)
			throws APIException
	{
		// The name is the map key. Rejecting duplicates keeps the name map and the size-ordered
		// set holding the same pools.
		if (thePools.containsKey(name))
		{
			throw new APIException("Buffer Pool " + name + " already defined");
		}

		// The smallest size accepted is 10 bytes; 9 or less is rejected.
		if (bufferSize < 10)
		{
			throw new APIException("Buffer Pool buffer size of " + bufferSize + " is too small");
		}

		BufferType type = bufferType;
		if (type == null)
		{
			type = theDefaultBufferType;
		}

		ByteBufferPool pool = null;

		// Whether the pool caches buffers depends only on the per-name property, never on the type
		// argument.
		if (DiffusionProperties.isBufferPoolCached(name))
		{
			pool = new CachedByteBufferPool(name, type, bufferSize);
		}
		else
		{
			pool = new NonCachedByteBufferPool(name, type, bufferSize);
		}

		// Every pool goes into both collections. removePoolImpl takes it out of both, and the two
		// must stay in step.
		thePools.put(name, pool);
		thePoolSet.add(pool);

		if (thisIsLogging)
		{
			Logs.getLogger().info("Buffer Pool '" + name + "' created with buffer size " + bufferSize);
		}

		// Listeners run on the caller's thread while this object's lock is held.
		for (ByteBuffersListener listener : theListeners)
		{
			listener.byteBufferPoolAdded(pool);
		}

		// (Re-)start the scheduler here just in case it was stopped
		// because there was nothing to tidy (i.e. there were no pools)
		theTidier.start();

		return pool;
	}

	/**
	 * Sets the Application's 'default'. This is the Byte Buffer Pool that will be used if a Byte Buffer is needed and
	 * no Byte Buffer Pool is immediately available.
	 *
	 * @param pool
	 *            A new default Byte Buffer Pool. Normally, this should be one of the pools already returned by a call
	 *            to
	 *            {@link #addPool(String, BufferType, int)}, {@link #addPool(String, int)}, {@link #getPool(String)} or
	 *            {@link #getPool(int)}.
	 */
	public static void setDefaultPool(ByteBufferPool pool)
	{
		instance().setDefaultPoolImpl(pool);
	}

	/**
	 * @param pool
	 *            See {@link #setDefaultPool(ByteBufferPool)}
	 */
	private synchronized void setDefaultPoolImpl(ByteBufferPool pool)
	{
		theDefaultPool = pool;
	}

	/**
	 * Returns the Application's 'default' Byte Buffer Pool. If there is no default Byte Buffer Pool defined, the method
	 * first tries to use the one specified on the client machine, but as a last resort it creates a new pool.
	 *
	 * @return The Application's 'default' Byte Buffer Pool.
	 */
	public static ByteBufferPool getDefaultPool()
	{
		return instance().getDefaultPoolImpl();
	}

	/**
	 * @return See {@link #getDefaultPool()}.
	 */
	private ByteBufferPool getDefaultPoolImpl()
	{
		// The default is created lazily and checked again under the lock so that only one thread
		// creates it. A property naming an unknown pool leads to a new pool being created under
		// that name.
		if (theDefaultPool == null)
		{
			synchronized (this)
			{
				if (theDefaultPool == null)
				{
					// Check to see if there is a default Buffer Pool
					// specified on the client machine
					String defaultPoolName = DiffusionProperties.getDefaultBufferPool();

					if (defaultPoolName != null)
					{
						theDefaultPool = thePools.get(defaultPoolName);
						if (theDefaultPool == null)
						{
							Logs.getLogger().severe("Default Buffer Pool '" + defaultPoolName + "' is not known");
						}
					}
					else
					{
						// With no property set, the lazily created pool is named "$default$".
						defaultPoolName = DEFAULT_POOL_NAME;
					}

					// If necessary, create a new pool
					if (theDefaultPool == null)
					{
						// The default pool's buffers are as large as the maximum message size. If
						// creation fails, for example because that size is under 10, the field
						// stays null and the next call tries again.
						int bufferSize = SystemProperties.getMaximumMessageSize();
						try
						{
							theDefaultPool = addPoolImpl(defaultPoolName, theDefaultBufferType, bufferSize);
						}
						catch (Exception ex)
						{
							Logs.getLogger().severe("Default Buffer Pool Error", ex);
						}
					}
					else
					{
						if (thisIsLogging)
						{
							Logs.getLogger().info("Default Buffer Pool is '" + defaultPoolName + "'");
						}
					}
				}
			}
		}
		return theDefaultPool;
	}

	/**
	 * Specifies which is the Default Byte Buffer Pool to use when loading large amounts of Topic Data - when the total
	 * data size may not be known when the stream of Topic Data is started.
	 *
	 * @param pool
	 *            The Byte Buffer Pool to become the new default load buffer pool.
	 */
	public static void setDefaultLoadPool(ByteBufferPool pool)
	{
		instance().setDefaultLoadPoolImpl(pool);
	}

	/**
	 * @param pool
	 *            See {@link #setDefaultLoadPool(ByteBufferPool)}
	 */
	private synchronized void setDefaultLoadPoolImpl(ByteBufferPool pool)
	{
		theDefaultLoadPool = pool;
	}

	/**
	 * Returns the Default Byte Buffer Pool to use when loading large amounts of Topic Data - when the total data size
	 * may not be known when the stream of Topic Data is started.
	 *
	 * @return The Default Load Buffer Pool.
	 */
	public static ByteBufferPool getDefaultLoadPool()
	{
		return instance().getDefaultLoadPoolImpl();
	}

	/**
	 * @return See {@link #getDefaultLoadPool()}
	 */
	private ByteBufferPool getDefaultLoadPoolImpl()
	{
		// The field is read once into a local, so a concurrent setter cannot change it between the
		// null check and the return.
		ByteBufferPool pool = theDefaultLoadPool;

		// If there is no default load pool, return the default
		// pool
		if (pool == null)
		{
			pool = getDefaultPoolImpl();
		}

		return pool;
	}

	/**
	 * Specifies which is the Default Byte Buffer Pool to use when Delta Encoding.
	 *
	 * @param pool
	 *            The Byte Buffer Pool to become the new default Delta buffer pool.
	 */
	public static void setDefaultDeltaPool(ByteBufferPool pool)
	{
		instance().setDefaultDeltaPoolImpl(pool);
	}

	/**
	 * @param pool
	 *            See {@link #setDefaultDeltaPool(ByteBufferPool)}
	 */
	private synchronized void setDefaultDeltaPoolImpl(ByteBufferPool pool)
	{
		theDefaultDeltaPool = pool;
	}

	/**
	 * Returns the Default Byte Buffer Pool to use when Delta Encoding.
	 *
	 * @return The Default Delta Buffer Pool.
	 */
	public static ByteBufferPool getDefaultDeltaPool()
	{
		return instance().getDefaultDeltaPoolImpl();
	}

	/**
	 * @return See {@link #getDefaultDeltaPool()}
	 */
	private ByteBufferPool getDefaultDeltaPoolImpl()
	{
		ByteBufferPool pool = theDefaultDeltaPool;

		// If there is no pool, return the default
		// pool
		if (pool == null)
		{
			pool = getDefaultPoolImpl();
		}

		return pool;
	}

	/**
	 * Returns all the Byte Buffer Pools currently managed by this class.
	 * <p>
	 * It is recommended that all buffer pools are defined at application startup before any messages are processed (i.e.
	 * before the connection to the server is created) because this will ensure that the Byte Buffer Pools will cause
	 * minimal disruption during the processing of messages. If it is not possible to define all the pools at startup
	 * time, Byte Buffer Pools are created 'on-demand' as required to process certain messages but this may affect the
	 * throughput and latency seen during the processing of messages.
	 * <p>
	 * For standard Applications this method will return the Buffer Pools defined for the client machine via the Java
	 * properties. If an Application is hosted in an Application Server, it is up to that server to create the buffer
	 * pools and this method will only return those pools.
	 *
	 * @return A list of Byte Buffer Pools.
	 */
	public static List<BufferPool> getPools()
	{
		return instance().getPoolsImpl();
	}

	/**
	 * @return See {@link #getPools()}.
	 */
	private List<BufferPool> getPoolsImpl()
	{
		// Always make a copy of the entire set in size order
		synchronized (thePoolSet)
		{
			// Iterating a synchronized set needs the set's own lock held, so the copy is taken
			// inside it. The list is in the set's sort order.
			return new ArrayList<BufferPool>(thePoolSet);
		}
	}

	/**
	 * Returns all the Byte Buffer Pools currently managed by this class. One can only assume that this list can change
	 * as soon as it is used by the caller so it may be safest to make a copy and iterate through that.
	 *
	 * @return A list of Byte Buffer Pools.
	 */
	private List<ByteBufferPool> getByteBufferPoolsImpl()
	{
		// Always make a copy
		return new ArrayList<ByteBufferPool>(thePools.values());
	}

	/**
	 * Close all the current Byte Buffer Pools.
	 */
	public static void close()
	{
		instance().closeImpl();
	}

	/**
	 * @see #close()
	 */
	private synchronized void closeImpl()
	{
		// Iteration runs over a copy, because removePoolImpl removes entries from thePools and
		// iterating its live values would fail with ConcurrentModificationException.
		List<ByteBufferPool> byteBufferPools = getByteBufferPoolsImpl();

		for (ByteBufferPool pool : byteBufferPools)
		{
			removePoolImpl(pool);
		}
	}

	/**
	 * Removes the specified Byte Buffer Pool, so it has to be replaced or the Application has to rely on other Byte
	 * Buffer Pools.
	 * <p>
	 * This method will essentially tell the pool to become 'not active' by calling {@link ByteBufferPool#disable()}
	 * before removing the pool. Any Byte Buffers subsequently returned will be discarded immediately (this only applies
	 * to 'cached' Byte Buffer Pools). The Byte Buffers already created will remain valid, and in use, until the
	 * Application has finished with them or they are garbage-collected.
	 * <p>
	 * For example, if a new Byte Buffer Pool was created with a larger Byte Buffer size, the Application may wish to
	 * destroy an existing pool (if new data will never overwrite existing data) to get rid of smaller Buffers that will
	 * never be used.
	 * <p>
	 * Care should be taken when removing Byte Buffer Pools because the removal will cause a localized reduction in
	 * throughput whilst creating new Byte Buffers.
	 *
	 * @param pool
	 *            The Byte Buffer Pool to remove.
	 * @return <code>true</code> if the pool has been removed.
	 */
	public static boolean removePool(ByteBufferPool pool)
	{
		return instance().removePoolImpl(pool);
	}

	/**
	 * @see #removePool(ByteBufferPool)
	 */
	private synchronized boolean removePoolImpl(ByteBufferPool pool)
	{
		if (pool == null)
		{
			return false;
		}

		String poolName = pool.getName();

		// Membership is checked by name only. The object passed is the one disabled, and the entry
		// registered under its name is the one removed.
		if (thePools.containsKey(poolName))
		{
			// Tell the pool to shutdown without discarding all buffers.
			// The removal of the pool means they may even be
			// garbage-collected
			pool.disable();
			ByteBufferPool poolRemoved = thePools.remove(pool.getName());
			if (poolRemoved != null)
			{
				thePoolSet.remove(poolRemoved);

				for (ByteBuffersListener listener : theListeners)
				{
					listener.byteBufferPoolRemoved(poolRemoved);
				}
			}

			// The tidier stops once no pools remain. addPoolImpl starts it again when the next
			// pool is added.
			if (thePools.isEmpty())
			{
				// If there are no more pools, there is no need to
				// tidy-up
				theTidier.stop();
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns the Application's Byte Buffer Pool with the specified name.
	 *
	 * @param poolName
	 *            The name of the pool.
	 * @return The Buffer Pool with the specified name - if no such pool is known, this will return null.
	 */
	public static ByteBufferPool getPool(String poolName)
	{
		return instance().getPoolImpl(poolName);
	}

	/**
	 * @see #getPool(String)
	 */
	private synchronized ByteBufferPool getPoolImpl(String poolName)
	{
		return thePools.get(poolName);
	}

	/**
	 * Returns the Application's Byte Buffer Pool with the smallest Buffer size greater than the specified size.
	 *
	 * @param bufferSize
	 *            The minimum size of Byte Buffer required.
	 * @return The Byte Buffer with the smallest Buffer size greater than the specified size - this will return
	 *         <code>null</code> if no such pool has been defined and there is no Default Buffer Pool defined.
	 */
	public static ByteBufferPool getPool(int bufferSize)
	{
		return instance().getPoolImpl(bufferSize);
	}

	/**
	 * @see #getPool(int)
	 */
	private ByteBufferPool getPoolImpl(int bufferSize)
	{
		// The set is walked under its own lock, and the first pool large enough is returned. With
		// pools of 1024 and 4096, a request for 2000 or for 4096 returns the 4096 pool, because an
		// equal size is accepted.
		synchronized (thePoolSet)
		{
			for (ByteBufferPool candidate : thePoolSet)
			{
				if (candidate.getBufferSize() >= bufferSize)
				{
					return candidate;
				}
			}
		}

		// There does not appear to be a suitable pool defined, so try
		// to use the default one
		ByteBufferPool defaultPool = getDefaultPoolImpl();
		// Getting the default may create it, and it did not exist when the loop above ran, so its
		// size is checked here. A request larger than the default's size returns null.
		if (defaultPool != null && defaultPool.getBufferSize() >= bufferSize)
		{
			return defaultPool;
		}

		// we still dont have one
		return null;
	}

	/**
	 * Returns an existing Byte Buffer Pool with a smallest Byte Buffer large enough to accommodate a Buffer of the
	 * given size - or if no such pool is available, create a newly-sized Byte Buffer Pool.
	 *
	 * @param bufferSize
	 *            The size of Byte Buffer required.
	 * @return The Buffer Pool.
	 * @throws APIException
	 *             if a new pool could not be created.
	 */
	public static ByteBufferPool getOrAddPool(int bufferSize) throws APIException
	{
		return instance().getOrAddPoolImpl(bufferSize);
	}

	/**
	 * @see #getOrAddPool(int)
	 */
	private synchronized ByteBufferPool getOrAddPoolImpl(int bufferSize) throws APIException
	{
		// Firstly try to find an existing pool that would be suitable.
		ByteBufferPool pool = getPoolImpl(bufferSize);

		if (pool == null)
		{
			// No pool could be found so create a new one.
			try
			{
				// For a request of 2000 the name is "DynamicPool_2000". The method is
				// synchronized, so two threads asking for the same size do not both try to create
				// it. A size under 10 ends up as the wrapped APIException.
				pool = addPoolImpl("DynamicPool_" + bufferSize, null, bufferSize);
			}
			catch (Exception ex)
			{
				throw new APIException("Error creating a dynamic buffer pool of " + bufferSize + " bytes", ex);
			}
		}

		return pool;
	}

	/**
	 * Add a Listener to receive notification of {@link ByteBufferPool} events. The listener will be called when
	 * <ul>
	 * <li>a {@link ByteBufferPool} has been added;</li>
	 * <li>a {@link ByteBufferPool} has been destroyed.</li>
	 * </ul>
	 *
	 * @param listener
	 *            A Listener to add.
	 */
	public static void addListener(ByteBuffersListener listener)
	{
		instance().addListenerImpl(listener);
	}

	/**
	 * @see #addListener(ByteBuffersListener)
	 */
	private synchronized void addListenerImpl(ByteBuffersListener listener)
	{
		// Adding a listener that is already registered has no effect. Listeners are notified in
		// the order they were added.
		theListeners.add(listener);
	}

	/**
	 * Remove a {@link ByteBufferPool} event Listener.
	 *
	 * @param listener
	 *            A Listener to remove.
	 */
	public static void removeListener(ByteBuffersListener listener)
	{
		instance().removeListenerImpl(listener);
	}

	/**
	 * @see #removeListener(ByteBuffersListener)
	 */
	private synchronized void removeListenerImpl(ByteBuffersListener listener)
	{
		theListeners.remove(listener);
	}

	/**
	 * Set the time interval between pools being tidied
	 *
	 * @param seconds
	 *            time in seconds between tidying pools (0 = off)
	 */
	public static void setTidyInterval(int seconds)
	{
		instance().setTidyIntervalImpl(seconds);
	}

	/**
	 * @see #setTidyInterval(int)
	 */
	private void setTidyIntervalImpl(int seconds)
	{
		// A negative value is ignored and the interval is left unchanged. Zero is passed to the
		// tidier.
		if (seconds >= 0)
		{
			theTidyInterval = seconds;
			theTidier.setFrequency(seconds);
		}
	}

	/**
	 * Return the time in seconds between tidy attempts
	 *
	 * @return the current tidy interval
	 */
	public static int getTidyInterval()
	{
		return instance().getTidyIntervalImpl();
	}

	/**
	 * @see #getTidyInterval()
	 */
	private int getTidyIntervalImpl()
	{
		return theTidyInterval;
	}

	void tidyPools()
	{
		ArrayList<ByteBufferPool> pools;

		// The copy is taken under the lock, and the pools are tidied after it is released. Pools
		// added or removed meanwhile are not part of this pass.
		synchronized (this)
		{
			pools = new ArrayList<ByteBufferPool>(thePools.values());
		}

		for (ByteBufferPool byteBufferPool : pools)
		{
			byteBufferPool.tidy();
		}
	}
}
