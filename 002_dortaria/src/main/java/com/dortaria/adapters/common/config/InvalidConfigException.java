/*
 * Unchecked exception for configuration that fails checks, carrying a message, an optional cause
 * and a list of individual error strings; every constructor funnels into the four-argument one,
 * filling missing parts with a null cause or an empty list.
 */
package com.dortaria.adapters.common.config;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Represents an invalid config exception, that could be thrown if the configuration is not valid.
 */
@Immutable
public final class InvalidConfigException extends RuntimeException {

    private static final long serialVersionUID = -8647189727412494444L;

    private final List<String> errors;

    public InvalidConfigException(final String message, final Exception cause) {
        this(message, cause, Collections.emptyList());
    }

    public InvalidConfigException(final String message) {
        this(message, Collections.emptyList());
    }

    public InvalidConfigException(final String message, List<String> errors) {
        this(message, null, errors);
    }

    /**
     * The errors list is stored as given, so getErrors returns the same list instance the caller
     * passed in.
     */
    public InvalidConfigException(final String message, final Exception cause, List<String> errors) {
        super(message, cause);
        this.errors = errors;
    }

    public List<String> getErrors() {
        return errors;
    }
}
