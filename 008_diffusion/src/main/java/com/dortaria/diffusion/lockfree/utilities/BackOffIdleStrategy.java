package com.dortaria.diffusion.lockfree.utilities;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.concurrent.locks.LockSupport;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Idle strategy that progressively spins, yields and parks a thread.
 * The defaults are configured via system properties.
 * <p>
 * While the idle counter is below the yield threshold (configurable using
 * <code>diffusion.backoff.yield_threshold</code>) each call performs a number
 * of spin-waits (configurable using <code>diffusion.backoff.spins_per_cycle</code>).
 * Below the park threshold (configurable using
 * <code>diffusion.backoff.park_threshold</code>) the thread yields using
 * {@link java.lang.Thread#yield()}. From the park threshold onwards the thread
 * parks for a multiple of the park time (set by <code>diffusion.backoff.park.nanos</code>)
 * up to a maximum (configurable using <code>diffusion.backoff.max.park.nanos</code>).
 * If <code>diffusion.backoff.dont_spin</code> is set, the thread parks for the
 * park time instead of spinning or yielding.
 * <p>
 * The presets, <i>default</i> and <i>spin_wait</i>, can be configured with
 * the system property <code>diffusion.backoff.thresholds</code>.
 * See the <code>Thresholds</code> class for details.
 * <p>
 * Any specific <i>diffusion.backoff</i> properties that are set will override
 * the preset values for the selected thresholds.
 *
 */
@SuppressWarnings("deprecation")
@Immutable
public final class BackOffIdleStrategy {
    private static final Logger LOG = I18nLogger.getLogger(BackOffIdleStrategy.class);

    private final int yieldThreshold;
    private final int parkThreshold;
    private final long backoffParkNanos;
    private final long backoffMaxParkNanos;
    private final int spinsPerCycle;
    private final boolean dontSpin;

    // Warn about legacy properties that are no longer used
    static {
        // These are only reported, never read. Setting them has no effect on the thresholds.
        final String[] legacyProperties = {
            "diffusion.backoff.parked.spins",
            "diffusion.backoff.unparked.spins"
        };
        for (String s : legacyProperties) {
            if (ConfigurationUtils.getSystemProperty(s) != null) {
                LOG.warn("IGNORING_LEGACY_SYSTEM_PROPERTY", s);
            }
        }
    }

    /**
     * Construct a BackOffIdleStrategy using the system properties for the
     * configuration.  See class documentation for details.
     */
    public BackOffIdleStrategy() {
        this(Thresholds.fromSystemProperties(),
            ConfigurationUtils.getBooleanSystemProperty("diffusion.backoff.dont_spin"));
    }

    /**
     * Construct a BackoffIdleStrategy with the given configuration.  This is a
     * lower-level constructor that allows a custom configuration to be explicitly
     * provided.
     *
     * @param yieldThreshold     number of loops we will spin and then
     *                           {@link java.lang.Thread#yield()}.
     * @param parkThreshold      number of loops before we back off and park the thread.
     * @param backoffParkNanos   nano seconds that the thread is parked.
     *                           increased for each round of park.
     * @param backoffMaxParkNanos the maximum amount of time for which a single park
     *                           operation is allowed
     * @param dontSpin           true if the strategy should park instead of spinning or yielding
     */
    BackOffIdleStrategy(
            final int yieldThreshold,
            final int parkThreshold,
            final long backoffParkNanos,
            final long backoffMaxParkNanos,
            final boolean dontSpin) {
        // Spins per cycle is fixed at 1 here. The Thresholds constructor validates the other
        // values.
        this(new Thresholds(yieldThreshold, parkThreshold, backoffParkNanos, backoffMaxParkNanos, 1), dontSpin);
    }

    /**
     * All construction paths pass through Thresholds, so the field ranges it checks always hold
     * here.
     */
    private BackOffIdleStrategy(Thresholds thresholds, boolean dontSpin) {
        this.yieldThreshold = thresholds.yieldThreshold();
        this.parkThreshold = thresholds.parkThreshold();
        this.backoffParkNanos = thresholds.parkNanos();
        this.backoffMaxParkNanos = thresholds.maxParkNanos();
        this.spinsPerCycle = thresholds.spinsPerCycle();
        this.dontSpin = dontSpin;
    }

    /**
     * Perform current idle action (spin, yield, park) based on state.
     *
     * @param counter for tracking idle state.
     * @return next counter value
     */
    public int idle(final int counter) {
        return idle(counter, Long.MAX_VALUE);
    }

    /**
     * Perform current idle action (spin, yield, park) based on state.
     *
     * @param counter for tracking idle state.
     * @param maximumTime the maximum amount of time to wait, in nanoseconds
     * @return next counter value
     */
    public int idle(final int counter, final long maximumTime) {
        // The interrupt is checked before parking because parkNanos returns at once while the
        // interrupt flag is set, which would turn a park loop into a busy spin. Thread.interrupted
        // clears the flag before the exception is thrown.
        if (counter >= parkThreshold) {
            if (Thread.interrupted()) {
                throw new DiffusionInterruptedException();
            }

            // Park time grows linearly with counter / parkThreshold and is capped by the maximum
            // and by maximumTime. With the default preset (threshold 500, 100_000 ns, cap
            // 5_000_000 ns), counters 500..999 park 100 µs and 1000..1499 park 200 µs. From 25_000
            // onwards every park is 5 ms.
            LockSupport.parkNanos(
                Math.min(
                    Math.min(
                        backoffMaxParkNanos,
                        backoffParkNanos * (counter / parkThreshold)),
                    maximumTime));
        } else if (dontSpin) {
            // With dontSpin set, every call below the park threshold parks for the base time and
            // never spins or yields.
            LockSupport.parkNanos(Math.min(backoffParkNanos, maximumTime));
        } else if (counter >= yieldThreshold) {
            // With the default preset (yield threshold 0) the thread never spins: it yields for
            // 500 calls, then parks. With spin_wait both thresholds are 5000, so it spins 10 times
            // per call and never yields.
            Thread.yield();
        } else {
            for (int i = 0; i < spinsPerCycle; i ++) {
                spinWait();
            }
        }
        // Callers must pass this value back on the next call and reset it to 0 after doing work,
        // or the back-off never relaxes.
        return counter + 1;
    }

    /**
     * Determine if the {@code idle} method using the same {@code counter}
     * value would result in the calling thread being parked.
     *
     * @param counter the current counter value
     * @return {@code true} if the thread will be parked (via
     *         {@link java.util.concurrent.locks.LockSupport#parkNanos(long)})
     */
    public boolean willPark(final int counter) {
        // Must stay in step with the branches of idle that call parkNanos.
        return counter >= parkThreshold || dontSpin;
    }

    /**
     * The minimum number of unsuccessful polls to try before attempting to
     * invoke a blocking {@code poll} operation.
     */
    public int blockingPollThreshold() {
        // With dontSpin every idle call parks, so there is no reason to delay a blocking poll.
        return dontSpin ? 0 : parkThreshold;
    }

    /**
     * Perform an architecture-independent spin-wait iteration.
     * Assumes that the architecture provides an implementation instruction that
     * fulfills the specification of {@link Thread#onSpinWait()}.
     */
    private void spinWait() {
        // This is only a hint to the runtime and may do nothing.
        Thread.onSpinWait();
    }

    /**
     * Spin wait thresholds, in the number of iterations.
     * The properties are:
     * <ul>
     * <li>{@code diffusion.backoff.yield_threshold} - the number of loops before yields are started. </li>
     * <li>{@code diffusion.backoff.park_threshold} - the number of loops before we start to park. </li>
     * <li>{@code diffusion.backoff.park.nanos} - the amount of time to park for.</li>
     * <li>{@code diffusion.backoff.max.park.nanos} - the maximum amount of time to park for.</li>
     * </ul>
     * <p>
     * Alternatively a prepopulated configuration can be taken using the system property
     * <code>diffusion.backoff.thresholds</code>. Valid values are <code>default</code> and <code>spin_wait</code>.
     * For <code>default</code> the properties have the following values:
     * <ul>
     * <li>{@code diffusion.backoff.yield_threshold} - 0</li>
     * <li>{@code diffusion.backoff.park_threshold} - 500</li>
     * <li>{@code diffusion.backoff.park.nanos} - 100000</li>
     * <li>{@code diffusion.backoff.max.park.nanos)} - 5000000</li>
     * </ul>
     * <p>
     * For <code>spin_wait</code> the properties have the following values:
     * <ul>
     * <li>{@code diffusion.backoff.yield_threshold} - 5000</li>
     * <li>{@code diffusion.backoff.park_threshold} - 5000</li>
     * <li>{@code diffusion.backoff.park.nanos} - 50000</li>
     * <li>{@code diffusion.backoff.max.park.nanos)} - 900000</li>
     * </ul>
     *
     * @param yieldThreshold number of iterations before yielding. Must be non-negative.
     * @param parkThreshold number of iterations before starting to park. Must be positive.
     * @param parkNanos time to park.
     * @param maxParkNanos maximum time to park.
     * @param spinsPerCycle the number of times the calling thread should perform a spin-wait per iteration.
     */
    record Thresholds(int yieldThreshold,
                      int parkThreshold,
                      long parkNanos,
                      long maxParkNanos,
                      int spinsPerCycle) {
        static final String THRESHOLDS_PROPERTY = "diffusion.backoff.thresholds";

        static final Thresholds DEFAULT = new Thresholds(0, 500, 100_000L, 5_000_000L, 1);
        static final Thresholds SPIN_WAIT = new Thresholds(5000, 5000, 50000L, 900000L, 10);

        /**
         * parkThreshold of at least 1 also keeps the counter / parkThreshold division in idle from
         * dividing by zero. maxParkNanos must be at least parkNanos.
         */
        Thresholds {
            if (yieldThreshold < 0) {
                throw new IllegalArgumentException("yieldThreshold must be non-negative");
            } else if (parkThreshold < 1) {
                throw new IllegalArgumentException("parkThreshold must be positive");
            } else if (parkNanos < 1) {
                throw new IllegalArgumentException("backoffParkNanos must be positive");
            } else if (maxParkNanos < parkNanos) {
                throw new IllegalArgumentException("backoffMaxParkNanos < backoffParkNanos");
            } else if (spinsPerCycle < 1) {
                throw new IllegalArgumentException("spinsPerCycle must be positive");
            }
        }

        /**
         * Get the spin wait thresholds taking into account the current properties.
         *
         * @return the thresholds
         */
        static Thresholds fromSystemProperties() {
            // Individual properties override the preset value for that field only. A combination
            // that fails validation makes the no-argument BackOffIdleStrategy constructor throw
            // IllegalArgumentException.
            final Thresholds preset = preset();

            return new Thresholds(
                    ConfigurationUtils.getIntegerSystemProperty("diffusion.backoff.yield_threshold",
                            preset.yieldThreshold),
                    ConfigurationUtils.getIntegerSystemProperty("diffusion.backoff.park_threshold",
                            preset.parkThreshold),
                    ConfigurationUtils.getLongSystemProperty("diffusion.backoff.park.nanos", preset.parkNanos),
                    ConfigurationUtils.getLongSystemProperty("diffusion.backoff.max.park.nanos", preset.maxParkNanos),
                    ConfigurationUtils.getIntegerSystemProperty("diffusion.backoff.spins_per_cycle",
                            preset.spinsPerCycle));
        }

        private static Thresholds preset() {
            final String name = ConfigurationUtils.getSystemProperty(THRESHOLDS_PROPERTY);
            // The name is matched case-insensitively, and an unset property selects the default
            // preset.
            if (name == null || "default".equalsIgnoreCase(name)) {
                return DEFAULT;
            } else if ("spin_wait".equalsIgnoreCase(name)) {
                return SPIN_WAIT;
            }
            // An unrecognised name is not fatal: it logs a warning and falls back to the default
            // preset.
            LOG.warn("SYSTEM_PROPERTY_INVALID_VALUE_FOR_TYPE", THRESHOLDS_PROPERTY, "thresholds name ('default' or 'spin_wait')");
            return DEFAULT;
        }
    }
}
