package com.dortaria.diffusion.logs.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * Static utility functions for handling internationalized messages.
 *
 */
@ThreadSafe
public final class I18nUtils {

    private I18nUtils() {
        // Utility class, no constructor.
    }

    private static final Logger LOG = LoggerFactory.getLogger(I18nUtils.class);

    /**
     * Resolves to the messages bundle in this package, that is, messages.properties next to this
     * class.
     */
    public static final String DIFFUSION_RESOURCES =
        I18nUtils.class.getPackage().getName() + ".messages";

    public static final String ID_SUFFIX = ".ID";

    /** The translation bundle. */
    private static volatile ResourceBundle bundle;

    /**
     * Retrieve the message for the passed key. If no translation exists, the key itself is returned.
     *
     * @param key
     *            The key of the log message.
     *
     * @return the corresponding message.
     */
    public static String getText(String key) {

        // Reads the volatile field once. Racing threads may each load the bundle, which only
        // repeats a look-up that ResourceBundle caches.
        ResourceBundle rb = bundle;
        if (rb == null) {
            bundle = rb = ResourceBundle.getBundle(DIFFUSION_RESOURCES);
        }
        try {
            if (!rb.containsKey(key)) {
                // Unknown keys warn on every call, since nothing is cached here.
                LOG.warn("No translation found for {}", key);
                return key;
            } else {
                return rb.getString(key);
            }
        } catch (MissingResourceException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Translate a message and insert its arguments, as the logger does.
     *
     * @param key
     *            The key of the log message; if no translation exists, the key itself is the message.
     * @param arguments
     *            The arguments, inserted at the {@code {}} placeholders of the message.
     *
     * @return the translation, with the message's code and the formatted text.
     */
    public static I18nLogger.Translation formatMessage(String key, Object... arguments) {
        final I18nLogger.Translation translation = I18nLogger.translate(key);
        return translation.withText(MessageFormatter.arrayFormat(translation.getText(), arguments).getMessage());
    }

}
