package com.dortaria.diffusion.logs.i18n;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.helpers.MarkerIgnoringBase;

/**
 * Provides I18n support for log messages and allows for run-time suppression of log messages. The I18n implementation
 * uses keys to retrieve message from an internal resource bundle. Keys that have a corresponding "{@code .ID}" suffix
 * will have their ID logged as a marker. Keys that do not correspond to known strings will have the key logged as the
 * message. The logging implementation is delegated to an SLF4J {@link Logger} instance.
 *
 * To switch from logging simple strings to using I18n and log suppression, the {@code org.slf4j.LoggerFactory} import
 * in a class should be replaced with {@code com.dortaria.diffusion.logs.i18n.I18nLogger}.
 * Using I18n, the string literal log messages should be replaced with the corresponding keys and the use of parameters
 * should be documented in the doc block of the corresponding message in the {@code messages.properties} resource.
 *
 */
@ThreadSafe
public final class I18nLogger extends MarkerIgnoringBase {

    private static final long serialVersionUID = 5232459326374420156L;

    /**
     * Shared marker with an empty name for every message without an ID entry, so the suppression
     * tracker sees all such messages as the same code.
     */
    private static final Marker NO_CODE_MARKER = MarkerFactory.getMarker("");

    /**
     * Static, so all logger instances share it. It also holds the fallback translations for
     * unknown keys, so the bundle is consulted roughly once per key. Entries are never evicted.
     */
    private static final Map<String, Translation> CACHE = new ConcurrentHashMap<String, Translation>();

    /**
     * Does the actual output and supplies the name and the enabled checks.
     */
    private final Logger delegate;

    /**
     * Factory method to create an I18n logger that wraps an SLF4J logger instance with the same name as the parameter
     * {@link Class}.
     *
     * @param clazz
     *            The {@link Class} object to use for the created {@link Logger}.
     *
     * @return A new {@link Logger}.
     */
    public static Logger getLogger(Class<?> clazz) {

        // The SLF4J logger takes the class's fully qualified name.
        final Logger delegate = LoggerFactory.getLogger(clazz);
        return getLogger(delegate);
    }

    /**
     * Factory method to create an I18n logger that wraps an existing SLF4J logger instance.
     *
     * @param delegate
     *            The instance to wrap.
     *
     * @return A new {@link Logger}.
     */
    public static Logger getLogger(Logger delegate) {

        // Returns a new wrapper on every call. The only state is the delegate, so duplicate
        // wrappers for one logger behave the same.
        return new I18nLogger(delegate);
    }

    /**
     * Create a new I18n logger that uses the passed SLF4J {@link Logger} instance to perform the logging.
     *
     * @param delegate
     *            The {@link Logger} instance that should handle the logging.
     */
    I18nLogger(Logger delegate) {

        this.delegate = delegate;
    }

    /**
     * Map the provided key to a {@link Translation} that can be used for logging.
     *
     * @param key
     *            The key to retrieve.
     *
     * @return The {@link Translation} for the passed {@code key}. If there is no {@link Translation} available from the
     *         resource bundle, this returns an empty marker with the key as the message.
     *
     * @throws AssertionError
     *             Thrown if the resource bundle reports a missing resource while reading the key.
     */
    private static Translation getTranslation(String key) {

        // Outside the try, so a missing bundle surfaces as MissingResourceException rather than
        // AssertionError. Reached only on a cache miss.
        final ResourceBundle bundle = ResourceBundle.getBundle(I18nUtils.DIFFUSION_RESOURCES);
        try {
            // For an unknown key the key itself becomes the message pattern, and any {} in it is
            // still filled from the arguments.
            if (!bundle.containsKey(key)) {
                return new Translation(NO_CODE_MARKER, key);
            }

            final String message = bundle.getString(key);

            // The code for key K is read from K.ID. Its value names the marker, and that name is
            // the code matched against the suppressed list.
            final String idKey = key + I18nUtils.ID_SUFFIX;
            if (bundle.containsKey(idKey)) {
                return new Translation(MarkerFactory.getMarker(bundle.getString(idKey)), message);
            } else {
                return new Translation(NO_CODE_MARKER, message);
            }
        } catch (MissingResourceException e) {
            // Both reads follow a containsKey check, so a miss here means the bundle disagrees
            // with itself.
            throw new AssertionError(e);
        }
    }

    /**
     * Immutable object representing the mapping from a log message key to content.
     *
     */
    @Immutable
    private static final class Translation {

        /**
         * Both fields are final, so other threads see fully built instances when they read them
         * from the concurrent cache.
         */
        private final String text;
        private final Marker codeMarker;

        /**
         * Constructor.
         *
         * @param codeMarker
         *            The unique code of the translation.
         * @param text
         *            The message text of the translation.
         */
        Translation(Marker codeMarker, String text) {

            this.text = text;
            this.codeMarker = codeMarker;
        }

        /**
         * Retrieve the unique code of the translation. If none is specified, the marker is an empty string.
         *
         * @return The unique code of the translation.
         */
        public Marker getMarker() {

            return codeMarker;
        }

        /**
         * Retrieve the message text of the translation.
         *
         * @return The message text of the translation.
         */
        public String getText() {

            return text;
        }
    }

    /**
     * Retrieves the cache.
     *
     * @return The cache map.
     */
    Map<String, ?> getCache() {

        // The wildcard type stops callers adding entries, though they can still remove or clear
        // them.
        return CACHE;
    }

    /**
     * Retrieve the {@link Translation} corresponding to a log message key. Uses a cache to keep look-ups fast.
     *
     * @param key
     *            The key to map into a {@link Translation}.
     *
     * @return The {@link Translation} that corresponds to the passed {@code key}.
     */
    private Translation translate(String key) {

        /*
         * Due to the nature of concurrent map, we don't care if the same translation is stored concurrently.
         */
        Translation existing = CACHE.get(key);
        // A null key never gets here, because ConcurrentHashMap.get throws NullPointerException
        // for it.
        if (existing != null) {
            return existing;
        }
        // If the look-up throws, nothing is cached and the next call tries again.
        final Translation translated = getTranslation(key);
        CACHE.put(key, translated);

        return translated;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#getName()
     */
    @Override
    public String getName() {

        // The name and the level checks come from the delegate, so this wrapper adds no
        // configuration of its own.
        return delegate.getName();
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#isTraceEnabled()
     */
    @Override
    public boolean isTraceEnabled() {

        return delegate.isTraceEnabled();
    }

    /**
     * Check if the log message related to the marker in the {@link Translation} is suppressed.
     *
     * @param translation
     *            The message translation to check.
     *
     * @return {@code true} if the log message related to the marker in the {@link Translation} is suppressed,
     *         {@code false} otherwise.
     */
    private boolean isNotSuppressed(Translation translation) {

        // Returns the tracker's verdict unchanged: true means suppress, and callers log only when
        // it is false. Each call advances this thread's tracker, so it must run once per message.
        return SuppressionTracker.forThread().isSuppressed(translation.getMarker().getName());
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#trace(String)
     */
    @Override
    public void trace(String key) {

        // The level is checked first, so disabled messages skip translation and never advance the
        // suppression tracker. A run of one code therefore counts only messages at enabled levels.
        if (isTraceEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                // The translated text is the SLF4J format pattern, and the marker carries the
                // message code, or the empty marker when there is none.
                delegate.trace(translation.getMarker(), translation.getText());
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#trace(String, Object)
     */
    @Override
    public void trace(String key, Object arg) {

        if (isTraceEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                // Arguments fill the {} placeholders of the translated text.
                delegate.trace(translation.getMarker(), translation.getText(), arg);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#trace(String, Object, Object)
     */
    @Override
    public void trace(String key, Object arg1, Object arg2) {

        if (isTraceEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.trace(translation.getMarker(), translation.getText(), arg1, arg2);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#trace(String, Object...)
     */
    @Override
    public void trace(String key, Object... arguments) {

        if (isTraceEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                // The array is passed on as it is, and SLF4J treats a trailing Throwable in it as
                // the exception to log.
                delegate.trace(translation.getMarker(), translation.getText(), arguments);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#trace(String, Throwable)
     */
    @Override
    public void trace(String key, Throwable t) {

        if (isTraceEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                // Uses the Throwable overload, so the stack trace is logged rather than formatted
                // into the text.
                delegate.trace(translation.getMarker(), translation.getText(), t);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#isDebugEnabled()
     */
    @Override
    public boolean isDebugEnabled() {

        return delegate.isDebugEnabled();
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#debug(String)
     */
    @Override
    public void debug(String key) {

        // Same order as for trace: level check, then translation and the suppression check, then
        // the delegate call with the marker.
        if (isDebugEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.debug(translation.getMarker(), translation.getText());
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#debug(String, Object)
     */
    @Override
    public void debug(String key, Object arg) {

        if (isDebugEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.debug(translation.getMarker(), translation.getText(), arg);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#debug(String, Object, Object)
     */
    @Override
    public void debug(String key, Object arg1, Object arg2) {

        if (isDebugEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.debug(translation.getMarker(), translation.getText(), arg1, arg2);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#debug(String, Object...)
     */
    @Override
    public void debug(String key, Object... arguments) {

        if (isDebugEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.debug(translation.getMarker(), translation.getText(), arguments);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#debug(String, Throwable)
     */
    @Override
    public void debug(String key, Throwable t) {

        if (isDebugEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.debug(translation.getMarker(), translation.getText(), t);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#isInfoEnabled()
     */
    @Override
    public boolean isInfoEnabled() {

        return delegate.isInfoEnabled();
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#info(String)
     */
    @Override
    public void info(String key) {

        // Same order as for trace; info messages also count towards runs in this thread's tracker.
        if (isInfoEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.info(translation.getMarker(), translation.getText());
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#info(String, Object)
     */
    @Override
    public void info(String key, Object arg) {

        if (isInfoEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.info(translation.getMarker(), translation.getText(), arg);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#info(String, Object, Object)
     */
    @Override
    public void info(String key, Object arg1, Object arg2) {

        if (isInfoEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.info(translation.getMarker(), translation.getText(), arg1, arg2);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#info(String, Object...)
     */
    @Override
    public void info(String key, Object... arguments) {

        if (isInfoEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.info(translation.getMarker(), translation.getText(), arguments);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#info(String, Throwable)
     */
    @Override
    public void info(String key, Throwable t) {

        if (isInfoEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.info(translation.getMarker(), translation.getText(), t);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#isWarnEnabled()
     */
    @Override
    public boolean isWarnEnabled() {

        return delegate.isWarnEnabled();
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#warn(String)
     */
    @Override
    public void warn(String key) {

        // Same order as for trace: level check, then translation and the suppression check.
        if (isWarnEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.warn(translation.getMarker(), translation.getText());
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#warn(String, Object)
     */
    @Override
    public void warn(String key, Object arg) {

        if (isWarnEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.warn(translation.getMarker(), translation.getText(), arg);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#warn(String, Object, Object)
     */
    @Override
    public void warn(String key, Object arg1, Object arg2) {

        if (isWarnEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.warn(translation.getMarker(), translation.getText(), arg1, arg2);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#warn(String, Object...)
     */
    @Override
    public void warn(String key, Object... arguments) {

        if (isWarnEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.warn(translation.getMarker(), translation.getText(), arguments);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#warn(String, Throwable)
     */
    @Override
    public void warn(String key, Throwable t) {

        if (isWarnEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.warn(translation.getMarker(), translation.getText(), t);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#isErrorEnabled()
     */
    @Override
    public boolean isErrorEnabled() {

        return delegate.isErrorEnabled();
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#error(String)
     */
    @Override
    public void error(String key) {

        // Errors go through the same suppression check, so a listed code is suppressed at error
        // level too.
        if (isErrorEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.error(translation.getMarker(), translation.getText());
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#error(String, Object)
     */
    @Override
    public void error(String key, Object arg) {

        if (isErrorEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.error(translation.getMarker(), translation.getText(), arg);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#error(String, Object, Object)
     */
    @Override
    public void error(String key, Object arg1, Object arg2) {

        if (isErrorEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.error(translation.getMarker(), translation.getText(), arg1, arg2);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#error(String, Object...)
     */
    @Override
    public void error(String key, Object... arguments) {

        if (isErrorEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.error(translation.getMarker(), translation.getText(), arguments);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.slf4j.Logger#error(String, Throwable)
     */
    @Override
    public void error(String key, Throwable t) {

        if (isErrorEnabled()) {
            final Translation translation = translate(key);
            if (!isNotSuppressed(translation)) {
                delegate.error(translation.getMarker(), translation.getText(), t);
            }
        }
    }
}
