package com.dortaria.diffusion.logs;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for the logging system.
 */
public class I18nUtils {

    /**
     * Character delimiter used to extract message code prefix, if present, in
     * the Diffusion Logs Messages.properties file.
     */
    public final static char CODE_DELIMITER = '\u0000';

    /**
     * SLF4J Logging Handler used to audit additional information about this
     * class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(I18nUtils.class);

    /**
     * The name of the resource bundle for the log message strings.
     */
    public static final String DIFFUSION_RESOURCES =
            "com.dortaria.diffusion.logs.messages";

    /**
     * External formatter key suffix used to represent the message code for a
     * particular log message.
     */
    public static final String ID_SUFFIX = ".ID";

    /**
     * External formatter key used to identify stack traces.
     */
    public static final String STACKTRACE = "Exception stacktrace follows ..";


    /**
     * Shortcut to {@code ResourceBundle bundle.getString(String key)}. If a
     * message has an entry in the messages.properties file with an ID entry,
     * then the returned message string will be of the format "ID CODE_DELIMITER
     * MESSAGE".
     * 
     * @param aKey
     * @return A string matching {@code key} from the resource bundle, or
     *         {@code key} if no mapping can be found.
     */
    public static String getText(String aKey) {
        final ResourceBundle bundle =
                ResourceBundle.getBundle(DIFFUSION_RESOURCES);

        String message;
        try {
            message = bundle.getString(aKey);
        } catch (MissingResourceException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("No translation found for {}", aKey);
            }
            return aKey;
        }
        final String idKey = aKey + ID_SUFFIX;
        if (bundle.containsKey(idKey)) {
            // Prefix the message with its message ID
            final StringBuilder result =
                    new StringBuilder(message.length() + 16/* random */);
            try {
                result.append(bundle.getString(idKey));
            } catch (MissingResourceException e) {
                throw new AssertionError(e);
            }
            result.append(CODE_DELIMITER);
            result.append(message);
            message = result.toString();
        }
        return message;
    }

}
