/*
 * Top-level configuration that owns the timeouts, threads, formatting and write-selector sections
 * and a name-keyed map of multiplexer definitions, plus settings for message size, charset,
 * message capacities and read selectors. One setLocked call pushes the same flag down to every
 * owned section and to each multiplexer, so the whole tree freezes together. Several scalar
 * setters return early when the new value equals the current one, so a locked configuration
 * accepts a repeated value without throwing. Any other change goes through failIfLocked and then a
 * minimum or emptiness check.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FormattingConfig;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.RootConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.api.config.WriteSelectorConfig;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Diffusion configuration implementation.
 */
public abstract class RootConfigImpl extends ConfigImpl implements RootConfig {

    /**
     * The default maximum message size is 32 * 1024 = 32768 bytes.
     */
    private int theMaxMessageSize = 32 * 1024;
    private String theCharset = CharsetUtils.UTF8.name();
    private int theDefaultLoadMessageCapacity = 4 * 1024;
    private int theDefaultDeltaMessageCapacity = 1024;
    private String theDefaultMultiplexer = null;
    private int theNumberOfReadSelectors = 1;
    private boolean thisLogsMessageData = true;

    private final TimeoutsConfigImpl theTimeouts = new TimeoutsConfigImpl();
    private final ThreadsConfigImpl theThreadPools = new ThreadsConfigImpl();
    /**
     * The map keeps insertion order, so getMultiplexers lists definitions in the order they were
     * added.
     */
    private final Map<String, MultiplexerConfig> theMultiplexers = new LinkedHashMap<>();
    private final FormattingConfigImpl theFormatting = new FormattingConfigImpl();
    private final WriteSelectorConfigImpl theWriteSelector = new WriteSelectorConfigImpl();

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        theTimeouts.setLocked(locked);
        theThreadPools.setLocked(locked);
        theFormatting.setLocked(locked);
        theWriteSelector.setLocked(locked);

        // The cast holds because addMultiplexer is the only code here that puts entries into this
        // map, and it always stores a MultiplexerConfigImpl.
        for (MultiplexerConfig multiplexer : theMultiplexers.values()) {
            ((MultiplexerConfigImpl) multiplexer).setLocked(locked);
        }
    }

    @Override
    public final void setMessageLengthSize(int size)
        throws ConfigException {

        // message length size is always 4, so this method does nothing
    }

    @Override
    public final int getMessageLengthSize() {
        return 4;
    }

    @Override
    public final void setMaximumMessageSize(int maxMessageSize)
        throws ConfigException {

        // Equal values return before the lock check. For example, passing 32768 to a fresh, locked
        // instance throws nothing, while passing 63 to an unlocked one fails the minimum of 64.
        if (maxMessageSize == theMaxMessageSize) {
            return;
        }

        failIfLocked();

        if (maxMessageSize < 64) {
            throw new ConfigException("Max message size is too small");
        }

        theMaxMessageSize = maxMessageSize;
    }

    @Override
    public final int getMaximumMessageSize() {
        return theMaxMessageSize;
    }

    @Override
    public final void setCharset(String charset)
        throws ConfigException {

        // The comparison is against the stored, already trimmed value, so a padded form of the
        // current charset is not treated as equal: it goes through the lock check and is trimmed
        // before it is stored.
        if (charset.equals(theCharset)) {
            return;
        }

        failIfLocked();

        theCharset = checkAndTrim("charset", charset);
    }

    @Override
    @SuppressWarnings({"checkstyle:OverloadMethodsDeclarationOrder"})
    public final String getCharset() {
        return theCharset;
    }

    @Override
    public final void setDefaultLoadMessageCapacity(int capacity)
        throws ConfigException {

        if (capacity == theDefaultLoadMessageCapacity) {
            return;
        }

        failIfLocked();

        // Both capacity setters accept any value from 10 upward; for example, 9 throws and 10 is
        // stored.
        if (capacity < 10) {
            throw new ConfigException("capacity is too small");
        }

        theDefaultLoadMessageCapacity = capacity;
    }

    @Override
    public final int getDefaultLoadMessageCapacity() {
        return theDefaultLoadMessageCapacity;
    }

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

    @Override
    public final int getDefaultDeltaMessageCapacity() {
        return theDefaultDeltaMessageCapacity;
    }

    @Override
    public final void setDefaultMultiplexerDefinition(String name)
        throws ConfigException {

        // The field starts as null, so equals is called on the argument rather than on the field.
        // The name is stored as given, without trimming.
        if (name.equals(theDefaultMultiplexer)) {
            return;
        }

        failIfLocked();

        theDefaultMultiplexer = name;
    }

    @Override
    public final String getDefaultMultiplexerDefinition() {
        return theDefaultMultiplexer;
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
        // Each call builds a new list, so adding to it or removing from it does not change the
        // map, but its elements are the live multiplexer configurations.
        return new ArrayList<>(theMultiplexers.values());
    }

    @Override
    public final MultiplexerConfig getMultiplexer(String name) {
        return theMultiplexers.get(name);
    }

    @Override
    public final MultiplexerConfig addMultiplexer(String name)
        throws ConfigException {

        failIfLocked();

        // Duplicates are detected on the trimmed name, so "mux" and " mux " clash; the error
        // message shows the name as it was passed.
        String multiplexerName = checkAndTrim("Multiplexer name", name);

        if (theMultiplexers.containsKey(multiplexerName)) {
            throw new ConfigException(
                "Multiplexer " + name + " is already defined");
        }

        MultiplexerConfig multiplexer = new MultiplexerConfigImpl(multiplexerName);
        theMultiplexers.put(multiplexerName, multiplexer);

        return multiplexer;
    }

    public final MultiplexerConfig removeMultiplexer(String name)
        throws ConfigException {

        failIfLocked();
        // The key is used untrimmed, so it must match the stored trimmed name. Returns null if no
        // multiplexer has that name.
        return theMultiplexers.remove(name);
    }

    @Override
    public final FormattingConfig getFormatting() {
        return theFormatting;
    }

    @Override
    @Deprecated
    public final WriteSelectorConfig getWriteSelectors() {
        return theWriteSelector;
    }

    @Override
    public void setNumberOfReadSelectors(int size) throws ConfigException {
        failIfLocked();

        // The accepted range is 1 to 1000. There is no equal-value shortcut here, so on a locked
        // configuration this throws even when the value is unchanged.
        if (size < 1) {
            throw new ConfigException("size is too small");
        }

        if (size > 1000) {
            throw new ConfigException("size is too large");
        }

        theNumberOfReadSelectors = size;
    }

    @Override
    public int getNumberOfReadSelectors() {
        return theNumberOfReadSelectors;
    }

    @Override
    public void setLogMessageData(boolean logMessageData)
        throws ConfigException {
        
        failIfLocked();
        thisLogsMessageData = logMessageData;
    }

    @Override
    public boolean isLoggingMessageData() {
        return thisLogsMessageData;
    }

}
