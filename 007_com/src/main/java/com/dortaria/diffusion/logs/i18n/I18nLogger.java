package com.dortaria.diffusion.logs.i18n;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import java8.util.function.Consumer;
import java8.util.function.Function;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Internal implementation of SLF4J Logger that performs internationalization.
 *
 * Wraps an underlying SLF4J delegate.
 */
@ThreadSafe
@SuppressFBWarnings("JLM_JSR166_UTILCONCURRENT_MONITORENTER")
public final class I18nLogger implements Logger {

    /**
     * This marker is used for keys missing from the bundle. It still goes through suppression
     * tracking like any other code.
     */
    private static final Marker NO_CODE_MARKER = MarkerFactory.getMarker("");
    private static final Marker TBD_MARKER = MarkerFactory.getMarker("TBD");

    /**
     * Reads take no lock. Every insert and clear holds the monitor on this map, which is what the
     * FindBugs suppression on the class accepts. Because both hold it, a translation built with a
     * replaced counter factory cannot be stored again after setLogCounterFactory clears the map.
     */
    @GuardedBy("Writes guarded by CACHE")
    private static final Map<String, Translation> CACHE = new ConcurrentHashMap<>();

    /**
     * This counter is used for untranslated keys, for "TBD" codes and by the default factory, so
     * those messages do no counting work.
     */
    private static final LogCounter NULL_LOG_COUNTER = new LogCounter() {
        @Override
        public void incrementTrace() {
            // no-op
        }

        @Override
        public void incrementDebug() {
            // no-op
        }

        @Override
        public void incrementInfo() {
            // no-op
        }

        @Override
        public void incrementWarn() {
            // no-op
        }

        @Override
        public void incrementError() {
            // no-op
        }
    };
    private static final Function<String, LogCounter> NULL_LOG_COUNTER_FACTORY = x -> NULL_LOG_COUNTER;
    /**
     * The field is volatile because setLogCounterFactory replaces it outside any lock while other
     * threads build translations.
     */
    private static volatile Function<String, LogCounter> logCounterFactory = NULL_LOG_COUNTER_FACTORY;

    /**
     * Create an internationalized logger.
     *
     * @param clazz logger name will be derived from the class's name.
     * @return a new I18nLogger instance.
     */
    public static I18nLogger getLogger(Class<?> clazz) {
        // Each call returns a new wrapper. The translation cache and counter factory are static,
        // so all instances share them.
        final Logger delegate = LoggerFactory.getLogger(clazz);
        return getLogger(delegate);
    }

    /**
     * Create an internationalized logger.
     *
     * @param delegate Delegate logger.
     * @return a new I18nLogger instance.
     */
    public static I18nLogger getLogger(Logger delegate) {
        return new I18nLogger(delegate);
    }

    private final Logger delegate;

    /**
     * Constructor.
     *
     * @param delegate the actual Logger that is being decorated
     */
    I18nLogger(Logger delegate) {
        this.delegate = delegate;
    }

    /**
     * A Translation is resolved once per key and shared across threads through the cache. It holds
     * the text, the code marker and the counter for that code.
     */
    @Immutable
    public static final class Translation {

        private final String text;
        private final Marker codeMarker;
        private final LogCounter logCounter;

        private Translation(Marker codeMarker, String text, LogCounter logCounter) {
            this.text = text;
            this.codeMarker = codeMarker;
            this.logCounter = logCounter;
        }

        LogCounter getLogCounter() {
            return logCounter;
        }

        Marker getMarker() {
            return codeMarker;
        }

        public String getText() {
            return text;
        }

        /**
         * The marker and counter are kept, so a message with substitute text is still counted and
         * suppressed under the original code.
         */
        Translation withText(String alternativeText) {
            return new Translation(codeMarker, alternativeText, logCounter);
        }

    }

    @FunctionalInterface
    private static interface MarkerTextAction {

        /**
         * @param marker Marker for error code
         * @param message Message to display (preformatted)
         */
        void execute(Marker marker, String message);
    }

    private static Translation getTranslation(String key) {
        // This is reached only on a cache miss, so the bundle is consulted once per key rather
        // than once per message.
        final ResourceBundle bundle = ResourceBundle.getBundle(I18nUtils.DIFFUSION_RESOURCES);

        /**
         * if the key does not exist, the key itself is used as the text
         */
        if (!bundle.containsKey(key)) {
            // An unknown key is logged as the message itself and still serves as the format
            // pattern for any arguments. Such messages carry no code and are never counted.
            return new Translation(NO_CODE_MARKER, key, NULL_LOG_COUNTER);
        }

        final String message = bundle.getString(key);

        // A key "X" that has text must also have "X.ID". Without it, getString throws
        // MissingResourceException out of translate, nothing is cached, and the lookup repeats on
        // the next call. The ID becomes the marker name, the counter key and the code that
        // suppression matches on.
        final String code = bundle.getString(key + ".ID");

        // "TBD" IDs share one marker and are not counted, so the counter factory is never asked
        // for a "TBD" counter.
        if ("TBD".equals(code)) {
            return new Translation(TBD_MARKER, message, NULL_LOG_COUNTER);
        }

        // The factory is called once per key for each cache lifetime. The returned counter is
        // reused for every message with that key.
        return new Translation(MarkerFactory.getMarker(code), message, logCounterFactory.apply(code));
    }

    /* package */ static Map<String, ?> getCache() {
        return CACHE;
    }

    /* package */ static Translation translate(final String key) {
        final Translation t1 = CACHE.get(key);

        if (t1 != null) {
            return t1;
        }

        synchronized (CACHE) {
            // This is the second lookup under the lock. Another thread may have stored this key
            // between the unlocked get and entering the monitor. The re-check keeps
            // getTranslation, and so the counter factory, to one call per key until the cache is
            // cleared.
            final Translation t2 = CACHE.get(key);

            if (t2 != null) {
                return t2;
            }

            final Translation translation = getTranslation(key);
            CACHE.put(key, translation);
            return translation;
        }
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    /**
     * Counts the message and delegates to the action, unless suppressed.
     */
    private static void delegate(final Translation translation, final MarkerTextAction action,
        final Consumer<LogCounter> counterAction) {
        // Counting comes before the suppression check, so a message still increments its counter
        // when the tracker suppresses it. If the count moved below the check, counts would fall
        // whenever repeats are suppressed.
        counterAction.accept(translation.getLogCounter());

        final Marker marker = translation.getMarker();
        // isSuppressed advances this thread's SuppressionTracker, so it must run exactly once for
        // each message that reaches this point.
        if (!isSuppressed(marker)) {
            action.execute(marker, translation.getText());
        }
    }

    private static void delegateTrace(final String key, final MarkerTextAction action) {
        delegateTrace(translate(key), action);
    }

    private static void delegateTrace(final Translation translation, final MarkerTextAction action) {
        delegate(translation, action, LogCounter::incrementTrace);
    }

    private static void delegateDebug(final String key, final MarkerTextAction action) {
        delegateDebug(translate(key), action);
    }

    private static void delegateDebug(final Translation translation, final MarkerTextAction action) {
        delegate(translation, action, LogCounter::incrementDebug);
    }

    private static void delegateInfo(final String key, final MarkerTextAction action) {
        delegateInfo(translate(key), action);
    }

    private static void delegateInfo(final Translation translation, final MarkerTextAction action) {
        delegate(translation, action, LogCounter::incrementInfo);
    }

    private static void delegateWarn(final String key, final MarkerTextAction action) {
        delegateWarn(translate(key), action);
    }

    private static void delegateWarn(final Translation translation, final MarkerTextAction action) {
        delegate(translation, action, LogCounter::incrementWarn);
    }

    private static void delegateError(final String key, final MarkerTextAction action) {
        delegateError(translate(key), action);
    }

    private static void delegateError(final Translation translation, final MarkerTextAction action) {
        delegate(translation, action, LogCounter::incrementError);
    }

    private static boolean isSuppressed(final Marker marker) {
        // The marker's name serves as the code. Tracking state is kept per thread, so repeats are
        // detected only within one thread.
        return SuppressionTracker.forThread().isSuppressed(marker.getName());
    }

    @Override
    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return delegate.isTraceEnabled(marker);
    }

    /**
     * Delegates to corresponding method of underlying SLF4J logger. Provided as alternative to passing a key directly.
     * Avoids map lookup where possible, so prefer this approach.
     *
     * @param translation Translation object
     */
    public void trace(final Translation translation) {
        // The level check comes first, so a disabled level neither counts the message nor touches
        // the thread's suppression tracking. Every level method below follows the same order.
        if (isTraceEnabled()) {
            delegateTrace(translation, delegate::trace);
        }
    }

    /**
     * Delegates to corresponding method of underlying SLF4J logger. Provided as alternative to passing a key directly.
     * Avoids map lookup where possible, so prefer this approach.
     *
     * @param translation Translation object
     * @param t Throwable
     */
    public void trace(Translation translation, Throwable t) {
        if (isTraceEnabled()) {
            delegateTrace(translation, (marker, message) -> delegate.trace(marker, message, t));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void trace(final String key) {
        if (isTraceEnabled()) {
            // The key is looked up only when the level is enabled, so a disabled level costs no
            // cache access or bundle lookup.
            delegateTrace(key, delegate::trace);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void trace(final String key, Object arg) {
        if (isTraceEnabled()) {
            // The translated text is used as the SLF4J format pattern for the argument.
            delegateTrace(key, (marker, message) -> delegate.trace(marker, message, arg));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void trace(final String key, Object arg1, Object arg2) {
        if (isTraceEnabled()) {
            delegateTrace(key, (marker, message) -> delegate.trace(marker, message, arg1, arg2));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void trace(final String key, Object... arguments) {
        if (isTraceEnabled()) {
            delegateTrace(key, (marker, message) -> delegate.trace(marker, message, arguments));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void trace(final String key, Throwable e) {
        if (isTraceEnabled()) {
            delegateTrace(key, (marker, message) -> delegate.trace(marker, message, e));
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void trace(Marker marker, String msg) {
        // Here the marker is supplied by the caller. Nothing is counted, and suppression matches
        // on the marker's name as a code. The && short-circuits, so a disabled level leaves the
        // tracker untouched.
        if (isTraceEnabled() && !isSuppressed(marker)) {
            delegate.trace(marker, msg);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void trace(Marker marker, String format, Object arg) {
        if (isTraceEnabled() && !isSuppressed(marker)) {
            delegate.trace(marker, format, arg);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void trace(Marker marker, String format, Object arg1, Object arg2) {
        if (isTraceEnabled() && !isSuppressed(marker)) {
            delegate.trace(marker, format, arg1, arg2);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void trace(Marker marker, String format, Object... arguments) {
        if (isTraceEnabled() && !isSuppressed(marker)) {
            delegate.trace(marker, format, arguments);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void trace(Marker marker, String msg, Throwable t) {
        if (isTraceEnabled() && !isSuppressed(marker)) {
            delegate.trace(marker, msg, t);
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return delegate.isDebugEnabled(marker);
    }

    /**
     * Delegates to corresponding method of underlying SLF4J logger. Provided as alternative to passing a key directly.
     * Avoids map lookup where possible, so prefer this approach.
     *
     * @param translation Translation object
     */
    public void debug(Translation translation) {
        if (isDebugEnabled()) {
            delegateDebug(translation, delegate::debug);
        }
    }

    /**
     * Delegates to corresponding method of underlying SLF4J logger. Provided as alternative to passing a key directly.
     * Avoids map lookup where possible, so prefer this approach.
     *
     * @param translation Translation object
     * @param t Throwable
     */
    public void debug(Translation translation, Throwable t) {
        if (isDebugEnabled()) {
            delegateDebug(translation, (marker, message) -> delegate.debug(marker, message, t));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug(String key) {
        if (isDebugEnabled()) {
            delegateDebug(key, delegate::debug);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug(String key, Object arg) {
        if (isDebugEnabled()) {
            delegateDebug(key, (marker, message) -> delegate.debug(marker, message, arg));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug(String key, Object arg1, Object arg2) {
        if (isDebugEnabled()) {
            delegateDebug(key, (marker, message) -> delegate.debug(marker, message, arg1, arg2));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug(String key, Object... arguments) {
        if (isDebugEnabled()) {
            delegateDebug(key, (marker, message) -> delegate.debug(marker, message, arguments));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug(String key, Throwable e) {
        if (isDebugEnabled()) {
            delegateDebug(key, (marker, message) -> delegate.debug(marker, message, e));
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void debug(Marker marker, String msg) {
        if (isDebugEnabled() && !isSuppressed(marker)) {
            delegate.debug(marker, msg);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void debug(Marker marker, String format, Object arg) {
        if (isDebugEnabled() && !isSuppressed(marker)) {
            delegate.debug(marker, format, arg);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void debug(Marker marker, String format, Object arg1, Object arg2) {
        if (isDebugEnabled() && !isSuppressed(marker)) {
            delegate.debug(marker, format, arg1, arg2);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void debug(Marker marker, String format, Object... arguments) {
        if (isDebugEnabled() && !isSuppressed(marker)) {
            delegate.debug(marker, format, arguments);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void debug(Marker marker, String msg, Throwable t) {
        if (isDebugEnabled() && !isSuppressed(marker)) {
            delegate.debug(marker, msg, t);
        }
    }

    @Override
    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return delegate.isInfoEnabled(marker);
    }

    /**
     * Delegates to corresponding method of underlying SLF4J logger. Provided as alternative to passing a key directly.
     * Avoids map lookup where possible, so prefer this approach.
     *
     * @param translation Translation object
     */
    public void info(Translation translation) {
        if (isInfoEnabled()) {
            delegateInfo(translation, delegate::info);
        }
    }

    /**
     * Delegates to corresponding method of underlying SLF4J logger. Provided as alternative to passing a key directly.
     * Avoids map lookup where possible, so prefer this approach.
     *
     * @param translation Translation object
     * @param t Throwable
     */
    public void info(Translation translation, Throwable t) {
        if (isInfoEnabled()) {
            delegateInfo(translation, (marker, message) -> delegate.info(marker, message, t));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info(String key) {
        if (isInfoEnabled()) {
            delegateInfo(key, delegate::info);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info(String key, Object arg) {
        if (isInfoEnabled()) {
            delegateInfo(key, (marker, message) -> delegate.info(marker, message, arg));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info(String key, Object arg1, Object arg2) {
        if (isInfoEnabled()) {
            delegateInfo(key, (marker, message) -> delegate.info(marker, message, arg1, arg2));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void info(String key, Object... arguments) {
        if (isInfoEnabled()) {
            delegateInfo(key, (marker, message) -> delegate.info(marker, message, arguments));
        }
    }

    /**
     * {@inheritDoc}
     */
    public void info(String key, Throwable e) {
        if (isInfoEnabled()) {
            delegateInfo(key, (marker, message) -> delegate.info(marker, message, e));
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void info(Marker marker, String msg) {
        if (isInfoEnabled() && !isSuppressed(marker)) {
            delegate.info(marker, msg);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void info(Marker marker, String format, Object arg) {
        if (isInfoEnabled() && !isSuppressed(marker)) {
            delegate.info(marker, format, arg);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void info(Marker marker, String format, Object arg1, Object arg2) {
        if (isInfoEnabled() && !isSuppressed(marker)) {
            delegate.info(marker, format, arg1, arg2);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void info(Marker marker, String format, Object... arguments) {
        if (isInfoEnabled() && !isSuppressed(marker)) {
            delegate.info(marker, format, arguments);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void info(Marker marker, String msg, Throwable t) {
        if (isInfoEnabled() && !isSuppressed(marker)) {
            delegate.info(marker, msg, t);
        }
    }

    @Override
    public boolean isWarnEnabled() {
        return delegate.isWarnEnabled();
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return delegate.isWarnEnabled(marker);
    }

    /**
     * Delegates to corresponding method of underlying SLF4J logger. Provided as alternative to passing a key directly.
     * Avoids map lookup where possible, so prefer this approach.
     *
     * @param translation Translation object
     */
    public void warn(Translation translation) {
        if (isWarnEnabled()) {
            delegateWarn(translation, delegate::warn);
        }
    }

    /**
     * Delegates to corresponding method of underlying SLF4J logger. Provided as alternative to passing a key directly.
     * Avoids map lookup where possible, so prefer this approach.
     *
     * @param translation Translation object
     * @param t Throwable
     */
    public void warn(Translation translation, Throwable t) {
        if (isWarnEnabled()) {
            delegateWarn(translation, (marker, message) -> delegate.warn(marker, message, t));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn(String key) {
        if (isWarnEnabled()) {
            delegateWarn(key, delegate::warn);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn(String key, Object arg) {
        if (isWarnEnabled()) {
            delegateWarn(key, (marker, message) -> delegate.warn(marker, message, arg));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn(String key, Object arg1, Object arg2) {
        if (isWarnEnabled()) {
            delegateWarn(key, (marker, message) -> delegate.warn(marker, message, arg1, arg2));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn(String key, Object... arguments) {
        if (isWarnEnabled()) {
            delegateWarn(key, (marker, message) -> delegate.warn(marker, message, arguments));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn(String key, Throwable e) {
        if (isWarnEnabled()) {
            delegateWarn(key, (marker, message) -> delegate.warn(marker, message, e));
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void warn(Marker marker, String msg) {
        if (isWarnEnabled() && !isSuppressed(marker)) {
            delegate.warn(marker, msg);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void warn(Marker marker, String format, Object arg) {
        if (isWarnEnabled() && !isSuppressed(marker)) {
            delegate.warn(marker, format, arg);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void warn(Marker marker, String format, Object arg1, Object arg2) {
        if (isWarnEnabled() && !isSuppressed(marker)) {
            delegate.warn(marker, format, arg1, arg2);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void warn(Marker marker, String format, Object... arguments) {
        if (isWarnEnabled() && !isSuppressed(marker)) {
            delegate.warn(marker, format, arguments);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void warn(Marker marker, String msg, Throwable t) {
        if (isWarnEnabled() && !isSuppressed(marker)) {
            delegate.warn(marker, msg, t);
        }
    }

    @Override
    public boolean isErrorEnabled() {
        return delegate.isErrorEnabled();
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return delegate.isErrorEnabled(marker);
    }

    /**
     * Delegates to corresponding method of underlying SLF4J logger. Provided as alternative to passing a key directly.
     * Avoids map lookup where possible, so prefer this approach.
     *
     * @param translation Translation object
     */
    public void error(Translation translation) {
        if (isErrorEnabled()) {
            delegateError(translation, delegate::error);
        }
    }

    /**
     * Delegates to corresponding method of underlying SLF4J logger. Provided as alternative to passing a key directly.
     * Avoids map lookup where possible, so prefer this approach.
     *
     * @param translation Translation object
     * @param t Throwable
     */
    public void error(Translation translation, Throwable t) {
        if (isErrorEnabled()) {
            delegateError(translation, (marker, message) -> delegate.error(marker, message, t));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error(final String key) {
        if (isErrorEnabled()) {
            delegateError(key, delegate::error);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error(final String key, Object arg) {
        if (isErrorEnabled()) {
            delegateError(key, (marker, message) -> delegate.error(marker, message, arg));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error(final String key, Object arg1, Object arg2) {
        if (isErrorEnabled()) {
            delegateError(key, (marker, message) -> delegate.error(marker, message, arg1, arg2));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error(final String key, Object... arguments) {
        if (isErrorEnabled()) {
            delegateError(key, (marker, message) -> delegate.error(marker, message, arguments));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error(final String key, Throwable e) {
        if (isErrorEnabled()) {
            delegateError(key, (marker, message) -> delegate.error(marker, message, e));
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void error(Marker marker, String msg) {
        if (isErrorEnabled() && !isSuppressed(marker)) {
            delegate.error(marker, msg);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void error(Marker marker, String format, Object arg) {
        if (isErrorEnabled() && !isSuppressed(marker)) {
            delegate.error(marker, format, arg);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void error(Marker marker, String format, Object arg1, Object arg2) {
        if (isErrorEnabled() && !isSuppressed(marker)) {
            delegate.error(marker, format, arg1, arg2);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void error(Marker marker, String format, Object... arguments) {
        if (isErrorEnabled() && !isSuppressed(marker)) {
            delegate.error(marker, format, arguments);
        }
    }

    /**
     * {@inheritDoc} <br>
     * <br>
     * Delegates to corresponding method of underlying SLF4J logger.
     */
    @Override
    public void error(Marker marker, String msg, Throwable t) {
        if (isErrorEnabled() && !isSuppressed(marker)) {
            delegate.error(marker, msg, t);
        }
    }

    /**
     * Sets the logCounterFactory. Also clears the cache since the LogCounter instances might have a shorter lifetime
     * than the logger.
     *
     * @param lcf LogCounter factory
     */
    public static void setLogCounterFactory(Function<String, LogCounter> lcf) {
        // The factory is written before the cache is cleared, so any translation built after the
        // clear uses the new factory.
        logCounterFactory = lcf;

        // The clear uses the same monitor as the insert in translate. A thread that read the old
        // factory finishes its put before the clear runs, so no stale entry survives. Translation
        // objects already held by callers still keep their old counter.
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /**
     * Removes a custom logCounterFactory and will cause a default factory to be used.
     */
    public static void removeLogCounterFactory() {
        // This restores no-op counting and clears the cache, so cached translations stop using
        // counters from the removed factory.
        setLogCounterFactory(NULL_LOG_COUNTER_FACTORY);
    }

}
