package com.dortaria.diffusion.server.security.authorisation.model;

import org.picocontainer.injectors.ProviderAdapter;

import net.jcip.annotations.Immutable;

/**
 * A PicoContainer provider for the logging authorisation scheme.
 */
@Immutable
public final class LoggingAuthorisationProvider extends ProviderAdapter {

    /**
     * Default constructor.
     */
    public LoggingAuthorisationProvider() {
    }

    /**
     * Provider method.
     *
     * @param indexes to inject into the authorisation scheme.
     *
     * @return the authorisation scheme, decorated for logging if debug logging is enabled.
     */
    public Authorisation provide(PermissionIndexes indexes) {
        // The debug level is sampled each time this runs, which decides whether the result is
        // decorated for logging.
        return LoggingAuthorisation.create(new AuthorisationImpl(indexes));
    }
}
