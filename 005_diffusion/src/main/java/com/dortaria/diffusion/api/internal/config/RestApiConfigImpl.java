package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.HTTPServiceConfig;
import com.dortaria.diffusion.api.config.RestServiceConfig;

import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Configuration of a single REST API, backed by an HTTP service
 * configuration that is created for the given API type.
 */
@NotThreadSafe
public final class RestApiConfigImpl extends ConfigImpl implements RestServiceConfig.RestApiConfig {
    private final RestServiceConfig.RestApiType restApiType;
    private final HTTPServiceConfig httpServiceConfig;

    /**
     * Constructor.
     *
     * @param restApiType the API type
     * @throws ConfigException If configuration is invalid
     * @throws NullPointerException If {@code restApiType} is {@code null}.
     */
    public RestApiConfigImpl(
            final RestServiceConfig.RestApiType restApiType) throws ConfigException {

        // The null check runs before createHttpServiceConfig, whose switch would otherwise throw a
        // NullPointerException without this message.
        this.restApiType = Objects.requireNonNull(restApiType, "restApiType is null");
        this.httpServiceConfig = createHttpServiceConfig(restApiType);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.api.internal.config.ConfigImpl#setLocked(boolean)
     */
    @Override
    public void setLocked(boolean locked) {
        // Locking also reaches the backing HTTP service config. The cast holds because
        // createHttpServiceConfig only ever returns an HTTPServiceConfigImpl.
        super.setLocked(locked);
        ((HTTPServiceConfigImpl) httpServiceConfig).setLocked(locked);
    }

    @Override
    public RestServiceConfig.RestApiType getRestApiType() {
        return restApiType;
    }

    @Override
    public void setDebug(boolean debug) {
        httpServiceConfig.setDebug(debug);

    }

    @Override
    public void setMaximumInboundRequestSize(int maximumInboundRequestSize) throws ConfigException {
        failIfLocked();
        httpServiceConfig.setMaximumInboundRequestSize(maximumInboundRequestSize);
    }

    @Override
    public boolean isDebug() {
        return httpServiceConfig.isDebug();
    }

    @Override
    public int getMaximumInboundRequestSize() {
        return httpServiceConfig.getMaximumInboundRequestSize();
    }

    /**
     * Returns the backing instance. RestServiceConfigImpl collects these into its list of HTTP
     * service configs.
     */
    public HTTPServiceConfig getHttpServiceConfig() {
        return httpServiceConfig;
    }

    /**
     * Creates the {@link HTTPServiceConfig} object
     * corresponding to the {@code RestServiceConfig.RestApiType} provided.
     *
     * @param restApiType the {@code RestServiceConfig.RestApiType}.
     * @return the HTTP service configuration for the API type
     * @throws ConfigException if the HTTP service configuration is invalid
     */
    public static HTTPServiceConfig createHttpServiceConfig(RestServiceConfig.RestApiType restApiType)
            throws ConfigException {
        // Only GATEWAY_CONTROL is supported. Any other type throws IllegalStateException rather
        // than ConfigException, so the constructor fails for it.
        switch(restApiType) {
            case GATEWAY_CONTROL:
                final HTTPServiceConfig httpServiceConfig = new HTTPServiceConfigImpl(
                        InternalRestApiType.GATEWAY_CONTROL.getHttpServiceName(),
                        InternalRestApiType.GATEWAY_CONTROL.getClassName(),
                        InternalRestApiType.GATEWAY_CONTROL.getUrlPattern());
                return httpServiceConfig;
            default:
                throw new IllegalStateException(restApiType.name() + " is not supported.");
        }
    }
}
