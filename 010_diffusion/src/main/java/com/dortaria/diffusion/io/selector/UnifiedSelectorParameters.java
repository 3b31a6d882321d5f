package com.dortaria.diffusion.io.selector;

import com.dortaria.diffusion.utils.ConfigurationUtils;

import net.jcip.annotations.Immutable;

/**
 * Selector parameters.
 */
@Immutable
public final class UnifiedSelectorParameters {
    /**
     * When this property is set, it replaces every timeout passed in, including the -1 of
     * SELECT_NOW.
     */
    private static final String SELECT_TIMEOUT_PROPERTY = "diffusion.selector.timeout";

    /**
     * Disable calls to {@link Selector#wakeup()} when tasks scheduled.
     */
    private static final boolean DISABLE_WAKEUP =
        ConfigurationUtils.getBooleanSystemProperty("diffusion.selector.disablewakeup");

    /**
     * System property for the task queue size.
     */
    public static final String TASK_QUEUE_SIZE_PROPERTY = "diffusion.selector.task.queue.size";

    /**
     * Both flags are read once when the class loads. They are ORed into each instance, so a
     * property can disable a feature but never re-enable it.
     */
    private static final boolean DISABLE_KEY_SET_OPTIMISATION =
        ConfigurationUtils.getBooleanSystemProperty("diffusion.selector.unoptimisedkeyset");

    /**
     * Select now.
     */
    public static final UnifiedSelectorParameters SELECT_NOW = selectTimeout(-1);

    /**
     * Select timeout in ms.
     */
    private final long selectTimeout;

    /**
     * Key set optimisation flag.
     */
    private final boolean keySetOptimisationDisabled;

    /**
     * Wakeup disabled flag.
     */
    private final boolean wakeupDisabled;

    /**
     * Compute whether a call to {@link Selector#wakeup()} is required.
     */
    private final boolean useWakeup;

    /**
     * Create a parameters instance with the given select timeout parameter.
     * @param timeout The timeout parameter.
     * @return Parameters
     */
    public static UnifiedSelectorParameters selectTimeout(long timeout) {
        return new UnifiedSelectorParameters(timeout, false, false);
    }

    /**
     * A negative timeout means selectNow, 0 means select() with no time limit, and a positive
     * value is in ms. Wakeup is used for 0 regardless of the disable flag, for a positive timeout
     * only if not disabled, and never for a negative one. So -1 gives false, 0 gives true, and 5
     * with wakeup disabled gives false.
     */
    private UnifiedSelectorParameters(long timeout, boolean disableKeySetOptimisation, boolean disableWakeup) {
        this.selectTimeout =
            ConfigurationUtils.getLongSystemProperty(SELECT_TIMEOUT_PROPERTY, timeout);
        this.keySetOptimisationDisabled = disableKeySetOptimisation | DISABLE_KEY_SET_OPTIMISATION;
        this.wakeupDisabled = disableWakeup | DISABLE_WAKEUP;

        // Decide whether we need to use wake-up
        this.useWakeup = selectTimeout == 0 ||
            (selectTimeout > 0 && !wakeupDisabled);
    }

    /**
     * @return Parameters which disable the optimisation of the select key set
     */
    public UnifiedSelectorParameters disableKeySetOptimisation() {
        // Returns a new instance and leaves this one unchanged. The timeout is looked up from the
        // property again.
        return new UnifiedSelectorParameters(selectTimeout, true, wakeupDisabled);
    }

    public UnifiedSelectorParameters disableWakeup() {
        return new UnifiedSelectorParameters(selectTimeout, keySetOptimisationDisabled, true);
    }

    public long getSelectTimeout() {
        return selectTimeout;
    }

    public boolean useWakeup() {
        return useWakeup;
    }

    public boolean isKeySetOptimisationDisabled() {
        return keySetOptimisationDisabled;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        if (selectTimeout < 0) {
            sb.append("selectNow()");
        } else {
            sb.append("select(").append(selectTimeout).append(')');
        }
        if (keySetOptimisationDisabled) {
            sb.append("; key set optimisation disabled");
        }
        // Only reported for blocking selects, since selectNow never uses wakeup.
        if (wakeupDisabled && selectTimeout >= 0) {
            sb.append("; wake up disabled");
        }
        return sb.toString();
    }
}
