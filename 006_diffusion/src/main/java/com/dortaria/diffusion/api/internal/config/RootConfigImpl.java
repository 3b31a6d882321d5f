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
 * Shared base of the top-level configs. It holds message framing limits, the charset, default
 * message capacities and the read selector count, and it owns its sub-configs; the conflation,
 * logging, formatting and write selector configs are created with this object as their parent.
 */
public abstract class RootConfigImpl
    extends ConfigImpl implements RootConfig {

    private int theMessageLengthSize = 4;
    private int theMaxMessageSize = 32768;
    private String theCharset = "UTF-8";
    private int theDefaultLoadMessageCapacity = 4096;
    private int theDefaultDeltaMessageCapacity = 1024;
    private String theDefaultMultiplexer = null;
    private int theNumberOfReadSelectors = 1;
    private final QueuesConfigImpl theQueues;
    private final ConflationConfigImpl theConflation;
    private final TimeoutsConfigImpl theTimeouts;
    private final ThreadsConfigImpl theThreadPools;

    private final Map<String, MultiplexerConfig> theMultiplexers;
    private final LoggingConfigImpl theLogging;
    private final FormattingConfigImpl theFormatting;
    private final WriteSelectorConfigImpl theWriteSelector;
    private final ConnectionTypes theConnectionTypes = new ConnectionTypes();

    /**
     * Constructor.
     */
    RootConfigImpl() {
        // The sub-configs are created once and are final. setLocked relies on always having the
        // same instances to propagate the lock to.
        theQueues = new QueuesConfigImpl();
        theConflation = new ConflationConfigImpl(this);
        theTimeouts = new TimeoutsConfigImpl();
        theThreadPools = new ThreadsConfigImpl();

        theMultiplexers = new LinkedHashMap<String, MultiplexerConfig>();
        theLogging = new LoggingConfigImpl(this);
        theFormatting = new FormattingConfigImpl(this);
        theWriteSelector = new WriteSelectorConfigImpl(this);
    }

    /**
     * Set the locked status of this config and all its parts.
     *
     * @param locked the new status
     */
    @Override
    public void setLocked(boolean locked) {
        // Locks this object, then each owned part, then every multiplexer registered at this
        // moment. The cast holds because addMultiplexer is the only place that stores entries, and
        // it stores only MultiplexerConfigImpl.
        super.setLocked(locked);
        theQueues.setLocked(locked);
        theConflation.setLocked(locked);
        theTimeouts.setLocked(locked);
        theThreadPools.setLocked(locked);
        theLogging.setLocked(locked);
        theFormatting.setLocked(locked);
        theWriteSelector.setLocked(locked);

        for (MultiplexerConfig multiplexer : theMultiplexers.values()) {
            ((MultiplexerConfigImpl) multiplexer).setLocked(locked);
        }

    }

    /**
     * Set the message length size in bytes.
     *
     * @param size the new length size
     * @throws ConfigException if an error occurs
     */
    @Override
    public final void setMessageLengthSize(int size) throws ConfigException {
        // Passing the current value returns before failIfLocked, so reapplying an unchanged value
        // succeeds even on a locked config. Several setters below follow the same pattern.
        if (size == theMessageLengthSize) {
            return;
        }
        failIfLocked();
        if (size != 1 && size != 2 && size != 4) {
            throw new ConfigException("Invalid message length size " + size);
        }
        theMessageLengthSize = size;
        // A 1-byte length cannot describe more than 127, so the maximum is lowered to match.
        // Moving back to 2 or 4 does not restore the earlier maximum; it stays 127 until
        // setMaximumMessageSize is called.
        if (theMessageLengthSize == 1) {
            theMaxMessageSize = 127;
        }
    }

    /**
     * Get the size in bytes of the message length.
     *
     * @return the size
     */
    @Override
    public final int getMessageLengthSize() {
        return theMessageLengthSize;
    }

    /**
     * Set the maximum message size in bytes.
     *
     * @param maxMessageSize the max message size
     * @throws ConfigException if an error occurs
     */
    @Override
    public final void setMaximumMessageSize(int maxMessageSize)
        throws ConfigException {
        if (maxMessageSize == theMaxMessageSize) {
            return;
        }
        failIfLocked();
        // The 64-byte floor applies to every length size. Valid maxima are therefore 64..127 for
        // size 1, 64..32767 for size 2, and 64 up to int range for size 4.
        if (maxMessageSize < 64) {
            throw new ConfigException("Max message size is too small");
        }
        // 127 and 32767 are the largest signed values of 1 and 2 bytes. Set the length size first:
        // with size 1, setMaximumMessageSize(200) throws.
        if ((theMessageLengthSize == 1 && maxMessageSize > 127)
            || (theMessageLengthSize == 2 && maxMessageSize > 32767)) {

            throw new ConfigException(
                "Message length size of "
                + theMessageLengthSize
                + " can not "
                + "accommodate a message of size "
                + maxMessageSize);
        }
        theMaxMessageSize = maxMessageSize;
    }

    /**
     * Get the maximum message size in bytes.
     *
     * @return the max message size
     */
    @Override
    public final int getMaximumMessageSize() {
        return theMaxMessageSize;
    }

    /**
     * Set the default charset.
     *
     * @param charset the name of the new charset
     * @throws ConfigException if the name is invalid.
     */
    @Override
    public final void setCharset(String charset) throws ConfigException {
        // The early-return comparison is case-sensitive and uses the untrimmed argument. A padded
        // copy of the current name therefore still goes through failIfLocked.
        if (theCharset != null && charset.equals(theCharset)) {
            return;
        }
        failIfLocked();
        theCharset = checkAndTrim("charset", charset);
    }

    /**
     * Get the name of the default charset.
     *
     * @return the charset name
     */
    @Override
    public final String getCharset() {
        return theCharset;
    }

    /**
     * Set the default number of bytes in a load message.
     *
     * @param capacity the number of bytes
     * @throws ConfigException if an error occurs
     */
    @Override
    public final void setDefaultLoadMessageCapacity(int capacity)
        throws ConfigException {

        if (capacity == theDefaultLoadMessageCapacity) {
            return;
        }
        failIfLocked();
        // Both default capacities must be at least 10 bytes.
        if (capacity < 10) {
            throw new ConfigException("capacity is too small");
        }
        theDefaultLoadMessageCapacity = capacity;
    }

    /**
     * Get the default number of bytes in a load message.
     *
     * @return the capacity
     */
    @Override
    public final int getDefaultLoadMessageCapacity() {
        return theDefaultLoadMessageCapacity;
    }

    /**
     * Set the default number of bytes in a delta message.
     *
     * @param capacity the number of bytes
     * @throws ConfigException if an error occurs
     */
    @Override
    public final void setDefaultDeltaMessageCapacity(int capacity)
        throws ConfigException {

        if (capacity == theDefaultDeltaMessageCapacity) {
            return;
        }
        failIfLocked();
        if (capacity < 10) {
            throw new ConfigException("capacity is too small");
        }
        theDefaultDeltaMessageCapacity = capacity;
    }

    /**
     * Get the default number of bytes in a delta message.
     *
     * @return the capacity
     */
    @Override
    public final int getDefaultDeltaMessageCapacity() {
        return theDefaultDeltaMessageCapacity;
    }

    /**
     * Set the default multiplexer definition.
     *
     * @param name the name
     * @throws ConfigException if an error occurs
     */
    @Override
    public final void setDefaultMultiplexerDefinition(String name)
        throws ConfigException {

        if (theDefaultMultiplexer != null && name.equals(theDefaultMultiplexer)) {
            return;
        }
        failIfLocked();
        theDefaultMultiplexer = name;
    }

    /**
     * Get the name of the default multiplexer definition.
     *
     * @return the name
     */
    @Override
    public final String getDefaultMultiplexerDefinition() {
        return theDefaultMultiplexer;
    }

    /**
     * Get the queues config info.
     *
     * @return the config
     */
    @Override
    public final QueuesConfig getQueues() {
        return theQueues;
    }

    /**
     * Get the configuration of the conflation algorithm of the server.
     *
     * @return the config
     */
    @Override
    public final ConflationConfig getConflation() {
        return theConflation;
    }

    /**
     * Get the timeout config info.
     *
     * @return the config
     */
    @Override
    public final TimeoutsConfig getTimeouts() {
        return theTimeouts;
    }

    /**
     * Get the thread config info.
     *
     * @return the config
     */
    @Override
    public final ThreadsConfig getThreads() {
        return theThreadPools;
    }

    /**
     * Get the current list of multiplexer definitions.
     *
     * @return the list
     */
    @Override
    public final List<MultiplexerConfig> getMultiplexers() {
        // Returns a copy in insertion order, so changing the list does not change the registered
        // multiplexers.
        return new ArrayList<MultiplexerConfig>(theMultiplexers.values());
    }

    /**
     * Get the multiplexer definition with the given name.
     *
     * @param name the name
     * @return the MultiplexerConfig
     */
    @Override
    public final MultiplexerConfig getMultiplexer(String name) {
        return theMultiplexers.get(name);
    }

    /**
     * Add a multiplexer definition.
     *
     * @param name the name of the multiplexer.
     * @return a MultiplexerConfig instance
     * @throws ConfigException if an error occurs
     */
    @Override
    public final MultiplexerConfig addMultiplexer(String name)
        throws ConfigException {

        failIfLocked();
        // Duplicates are detected on the trimmed name, so " a" clashes with "a". The error text
        // quotes the raw argument.
        String multiplexerName = checkAndTrim("Multiplexer name", name);

        MultiplexerConfig multiplexer =
            theMultiplexers.get(multiplexerName);

        if (multiplexer != null) {
            throw new ConfigException(
                "Multiplexer " + name + " is already defined");
        }

        multiplexer =
            new MultiplexerConfigImpl();
        theMultiplexers.put(multiplexerName, multiplexer);
        return multiplexer;
    }

    /**
     * Remove the multiplexer definition with the given name.
     *
     * @param name the name
     * @return the original MultiplexerConfig instance
     * @throws ConfigException if an error occurs
     */
    public final MultiplexerConfig removeMultiplexer(String name)
        throws ConfigException {

        failIfLocked();
        // Returns null when no multiplexer has this exact key, which is the trimmed name it was
        // added under.
        return theMultiplexers.remove(name);
    }

    /**
     * Get the logging configuration.
     *
     * @return the logging config
     */
    @Override
    public final LoggingConfig getLogging() {
        return theLogging;
    }

    /**
     * Get an object representing the formatting element of the
     * fragment.
     *
     * @return the object - an empty one will be returned if there
     * is no formatting element in the fragment
     */
    @Override
    public final FormattingConfig getFormatting() {
        return theFormatting;
    }

    /**
     * Get the write selector config.
     *
     * @return the config
     */
    @Override
    public final WriteSelectorConfig getWriteSelectors() {
        return theWriteSelector;
    }

    /**
     * @return the connection types known to this configuration
     */
    public final ConnectionTypes getConnectionTypes() {
        return theConnectionTypes;
    }

    /**
     * Set the number of read selectors.
     *
     * @param size the number
     * @throws ConfigException if an error occurs
     */
    @Override
    public void setNumberOfReadSelectors(int size) throws ConfigException {
        failIfLocked();
        // Accepted range is 1 to 1000 inclusive.
        if (size < 1) {
            throw new ConfigException("size is too small");
        }
        if (size > 1000) {
            throw new ConfigException("size is too large");
        }
        theNumberOfReadSelectors = size;
    }

    /**
     * Get the number of read selectors.
     *
     * @return the number
     */
    @Override
    public int getNumberOfReadSelectors() {
        return theNumberOfReadSelectors;
    }
}
