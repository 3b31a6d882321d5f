/*
 * Holds the server-wide settings: how messages are framed (length-prefix size, maximum size,
 * charset, default load and delta capacities), one child configuration per subsystem, and a
 * name-keyed map of multiplexers. The constructor creates each child with this root as its parent.
 * setLocked then passes the lock state down the whole tree, so one call freezes everything. Every
 * setter calls failIfLocked before changing anything, so values can only change while the tree is
 * unlocked. The length-prefix size and the maximum message size constrain each other, so the order
 * in which they are set matters.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConflationConfig;
import com.dortaria.diffusion.api.config.FormattingConfig;
import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;
import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.api.config.WriteSelectorConfig;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the class that holds the data from the main
 * configuration file. This class holds information relating to all configurable
 * components.
 *
 */
public abstract class RootConfigImpl extends ConfigImpl implements RootConfig {

	/** The number of bytes used to encode a message length */
	private int theMessageLengthSize = 4;

	/** The maximum size for any message */
	private int theMaxMessageSize = 32768;

	/** The character set to be used */
	private String theCharset = "UTF-8";

	/** Default capacity of a load message */
	private int theDefaultLoadMessageCapacity = 4096;

	/** Default capacity of a delta message */
	private int theDefaultDeltaMessageCapacity = 1024;

	/** Default multiplexer */
	private String theDefaultMultiplexer = null;

	/** The queues configuration */
	private final QueuesConfigImpl theQueues;

	/** The conflation configurations */
	private final ConflationConfigImpl theConflation;

	/** The timeouts configuration */
	private final TimeoutsConfigImpl theTimeouts;

	/** The configuration of the thread pools */
	private final ThreadsConfigImpl theThreadPools;

	/** The configuration of the multiplexers */
	private final Map<String, MultiplexerConfig> theMultiplexers;

	/** The logging configuration */
	private final LoggingConfigImpl theLogging;

	/** The message formatting configuration */
	private final FormattingConfigImpl theFormatting;

	/** The configuration of the write selectors */
	private final WriteSelectorConfigImpl theWriteSelector;

	/** The configuration of the connection types */
	private final ConnectionTypes theConnectionTypes = new ConnectionTypes();


	/**
	 * Construct an empty configuration containing default values.
	 *
	 */
	/* package */ RootConfigImpl() {
		// Each child receives this root as its parent, so every subsystem setting is reached from,
		// and locked through, this one object.
		theQueues = new QueuesConfigImpl(this);
		theConflation = new ConflationConfigImpl(this);
		theTimeouts = new TimeoutsConfigImpl(this);
		theThreadPools = new ThreadsConfigImpl(this);
		theMultiplexers = new LinkedHashMap<String, MultiplexerConfig>();
		theLogging = new LoggingConfigImpl(this);
		theFormatting = new FormattingConfigImpl(this);
		theWriteSelector = new WriteSelectorConfigImpl(this);
	}


	@Override
	public void setLocked(boolean lock) {
		// The root locks itself first, then each child. theConnectionTypes is never passed the
		// lock state, so it stays changeable after locking.
		super.setLocked(lock);
		theQueues.setLocked(lock);
		theConflation.setLocked(lock);
		theTimeouts.setLocked(lock);
		theThreadPools.setLocked(lock);
		theLogging.setLocked(lock);
		theFormatting.setLocked(lock);
		theWriteSelector.setLocked(lock);
		// The cast holds for every entry added through addMultiplexer, which only stores
		// MultiplexerConfigImpl instances.
		for (MultiplexerConfig multiplexer : theMultiplexers.values()) {
			((MultiplexerConfigImpl) multiplexer).setLocked(lock);
		}
	}


	@Override
	public final void setMessageLengthSize(int _size) throws ConfigException {
		failIfLocked();

		// Only 1, 2 or 4 bytes are accepted. For example, 3 falls to the default branch and throws
		// without changing any state.
		switch (_size) {
		case 1:
		case 2:
		case 4:
			break;
		default:
			throw new ConfigException("Invalid message length size " + _size);
		}
		theMessageLengthSize = _size;
		// Choosing 1 overwrites any larger maximum with 127. Switching back to 2 or 4 later does
		// not restore the earlier maximum, so 127 remains until setMaximumMessageSize is called
		// again.
		if (theMessageLengthSize == 1) {
			theMaxMessageSize = 127;
		}
	}


	@Override
	public final int getMessageLengthSize() {
		return theMessageLengthSize;
	}


	@Override
	public final void setMaximumMessageSize(int _max) throws ConfigException {
		failIfLocked();

		// Check that we have a sensible value
		if (_max < 64) {
			throw new ConfigException("Max message size is too small");
		}

		// The check uses the length size already set, so call order matters. Setting max 1000 and
		// then size 1 silently lowers the max to 127, while setting size 1 and then max 1000
		// throws.
		if (theMessageLengthSize == 1 && _max > 127) {
			throw new ConfigException("Message length size of " + theMessageLengthSize + " can not "
					+ "accommodate a message of size " + _max);
		}

		// Accept it.
		theMaxMessageSize = _max;
	}


	@Override
	public final int getMaximumMessageSize() {
		return theMaxMessageSize;
	}


	@Override
	public final void setCharset(String _charset) throws ConfigException {
		failIfLocked();
		theCharset = checkAndTrim("charset", _charset);
	}


	@Override
	public final String getCharset() {
		return theCharset;
	}


	@Override
	public final void setDefaultLoadMessageCapacity(int _capacity)
			throws ConfigException {
		failIfLocked();
		// Capacities below 10 are rejected: 9 throws, 10 is stored.
		if (_capacity < 10) {
			throw new ConfigException("capacity is too small");
		}
		theDefaultLoadMessageCapacity = _capacity;
	}


	@Override
	public final int getDefaultLoadMessageCapacity() {
		return theDefaultLoadMessageCapacity;
	}


	@Override
	public final void setDefaultDeltaMessageCapacity(int _capacity)
			throws ConfigException {
		failIfLocked();
		// Uses the same minimum of 10 as the load capacity.
		if (_capacity < 10) {
			throw new ConfigException("capacity is too small");
		}
		theDefaultDeltaMessageCapacity = _capacity;
	}


	@Override
	public final int getDefaultDeltaMessageCapacity() {
		return theDefaultDeltaMessageCapacity;
	}


	@Override
	public final void setDefaultMultiplexerDefinition(String _definition)
			throws ConfigException {
		failIfLocked();
		// No validation is done: null is stored as given, and the name is not checked against
		// theMultiplexers.
		theDefaultMultiplexer = _definition;
	}


	@Override
	public final String getDefaultMultiplexerDefinition() {
		return theDefaultMultiplexer;
	}


	@Override
	public final QueuesConfig getQueues() {
		return theQueues;
	}


	@Override
	public final ConflationConfig getConflation() {
		return theConflation;
	}


	@Override
	public final TimeoutsConfig getTimeouts() {
		return theTimeouts;
	}


	@Override
	public final ThreadsConfig getThreads() {
		return theThreadPools;
	}


	@Override
	public final List<MultiplexerConfig> getMultiplexers() {
		// Returns a new list in insertion order. Adding to or removing from it does not change the
		// map.
		return new ArrayList<MultiplexerConfig>(theMultiplexers.values());
	}


	@Override
	public final MultiplexerConfig getMultiplexer(String name) {
		return theMultiplexers.get(name);
	}


	@Override
	public final MultiplexerConfig addMultiplexer(String _name)
			throws ConfigException {
		failIfLocked();
		// The lookup and the map key use the value returned by checkAndTrim, while the duplicate
		// error quotes the raw argument.
		String name = checkAndTrim("Multiplexer name", _name);
		MultiplexerConfig multiplexer = theMultiplexers.get(name);
		if (multiplexer != null) {
			throw new ConfigException("Multiplexer " + _name + " is already defined");
		}

		multiplexer = new MultiplexerConfigImpl(this, name);
		theMultiplexers.put(name, multiplexer);
		return multiplexer;
	}


	public final MultiplexerConfig removeMultiplexer(String _name)
			throws ConfigException {
		failIfLocked();
		// Removal needs the tree to be unlocked and uses the key exactly as passed, returning null
		// if absent. A matching theDefaultMultiplexer value is left unchanged.
		return theMultiplexers.remove(_name);
	}


	@Override
	public final LoggingConfig getLogging() {
		return theLogging;
	}


	@Override
	public final FormattingConfig getFormatting() {
		return theFormatting;
	}


	/**
	 * Get the collection of connection types.
	 *
	 * @return The collection of connection types for the server
	 */
	public final ConnectionTypes getConnectionTypes() {
		// Returns the shared instance itself, which setLocked does not touch.
		return theConnectionTypes;
	}


	@Override
	public final WriteSelectorConfig getWriteSelectors() {
		return theWriteSelector;
	}
}
