/*
 * Holds the REST service settings: a session token timeout stored in milliseconds, a login HTTP
 * service config that always exists, and at most one RestApiConfigImpl per API type. The timeout
 * setters and add/remove call failIfLocked first, and setLocked pushes the lock state down to the
 * login config and every API config present. getHttpServiceConfigs flattens these into one list
 * with the login service first.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.RestServiceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * Internal implementation of {@link RestServiceConfig}.
 */
@NotThreadSafe
public final class RestServiceConfigImpl extends ConfigImpl implements RestServiceConfig {
    /**
     * The default is 300000 ms, which getSessionTokenTimeoutInMins reports as 5.
     */
    private long sessionTokenTimeoutInMs = 300000L;
    private final HTTPServiceConfig loginHttpServiceConfig;
    private final Map<RestApiType, RestApiConfigImpl> restApiConfigs = new HashMap<>();

    /**
     * Constructor.
     */
    RestServiceConfigImpl()  throws ConfigException {
        // The login service config is built eagerly, so it is present even when no REST API is
        // added; its constructor may throw ConfigException here.
        this.loginHttpServiceConfig = new HTTPServiceConfigImpl(
            InternalRestApiType.LOGIN.getHttpServiceName(),
            InternalRestApiType.LOGIN.getClassName(),
            InternalRestApiType.LOGIN.getUrlPattern());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.internal.config.ConfigImpl#setLocked(boolean)
     */
    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);
        ((HTTPServiceConfigImpl) loginHttpServiceConfig).setLocked(locked);
        // Only API configs present at lock time are locked. addRestApiConfig calls failIfLocked,
        // so none can be added while this config is locked.
        restApiConfigs.values().forEach(restApiConfig -> restApiConfig.setLocked(locked));
    }

    @Override
    public long getSessionTokenTimeoutInMins() {
        // Integer division truncates, so 90000 ms set through the millisecond setter reads back as
        // 1 minute.
        return sessionTokenTimeoutInMs / 60000L;
    }

    @Override
    public void setSessionTokenTimeoutInMins(long sessionTokenTimeoutInMins) throws ConfigException {
        failIfLocked();
        // There is no range check. For example, 2 minutes becomes 120000 ms.
        sessionTokenTimeoutInMs = sessionTokenTimeoutInMins * 60L * 1000L;
    }

    public void setSessionTokenTimeoutInMs(long sessionTokenTimeoutInMs) throws ConfigException {
        failIfLocked();
        this.sessionTokenTimeoutInMs = sessionTokenTimeoutInMs;
    }

    public long getSessionTokenTimeoutInMs() {
        return sessionTokenTimeoutInMs;
    }

    @Override
    public RestApiConfigImpl getRestApiConfig(final RestApiType restApiType) {
        // Returns null when no config for the type has been added.
        return restApiConfigs.get(restApiType);
    }

    @Override
    public RestApiConfig addRestApiConfig(RestApiType apiType) throws ConfigException {
        failIfLocked();

        RestApiConfigImpl restApiConfig = getRestApiConfig(apiType);

        // Duplicate types are rejected rather than replaced, so the existing config and any
        // settings made on it stay in place.
        if (restApiConfig != null) {
            throw new ConfigException("REST API of type " + apiType + " is already  defined");
        }

        // RestApiConfigImpl supports only GATEWAY_CONTROL and throws IllegalStateException for any
        // other type. This happens before the put, so the map is unchanged.
        restApiConfig = new RestApiConfigImpl(apiType);
        restApiConfigs.put(apiType, restApiConfig);

        return restApiConfig;
    }

    @Override
    public void removeRestApiConfig(RestApiType apiType) throws ConfigException {
        failIfLocked();
        // Removing a type that was never added changes nothing.
        restApiConfigs.remove(apiType);
    }

    /**
     * @return the HTTP service configurations, the login service first,
     *         followed by those of the configured REST APIs
     */
    public List<HTTPServiceConfig> getHttpServiceConfigs() {
        final List<HTTPServiceConfig> httpServiceConfigs = new ArrayList<>();
        httpServiceConfigs.add(loginHttpServiceConfig);

        // The REST API entries follow HashMap iteration order, which is unspecified; only the
        // login entry's first position is fixed.
        httpServiceConfigs.addAll(
                restApiConfigs
                        .values()
                        .stream()
                        .map(RestApiConfigImpl::getHttpServiceConfig)
                        .collect(Collectors.toList()));

        return httpServiceConfigs;
    }
}
