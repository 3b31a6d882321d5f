package com.dortaria.diffusion.logs;

import java.util.logging.Handler;

/**
 * Log Formatter for the console handlers of publishers: records are
 * formatted as by {@link LogFormatter}, without the product header at the
 * start of the log.
 */
final class PublisherLogFormatter extends LogFormatter {

    PublisherLogFormatter() {
        super(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHead(Handler h) {
        // No header: the server's own console handler gives the product header
        return "";
    }
}
