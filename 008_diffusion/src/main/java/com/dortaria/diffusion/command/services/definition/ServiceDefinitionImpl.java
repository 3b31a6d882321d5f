package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.Optional;

/**
 * Base implementation of {@link ServiceDefinition}.
 * <p>
 * The hash code of this implementation is the supplied id.
 *
 * @param <C> the type of the incoming requests for the service
 * @param <R> the type of the outgoing responses from the service
 */
public abstract class ServiceDefinitionImpl<C, R> implements ServiceDefinition<C, R> {
    private final int serviceID;
    private final String serviceName;
    private final String deprecated;
    private final String journable;

    /**
     * Constructor.
     *
     * @param serviceID the service ID that specifies the service identity.
     * @param serviceName the name of the service.
     * @param deprecated the deprecation text, may be null
     * @param journable "true" or "false"
     */
    public ServiceDefinitionImpl(
        final int serviceID,
        final String serviceName,
        final String deprecated,
        final String journable) {
        this.serviceID = serviceID;
        this.serviceName = serviceName;
        this.deprecated = deprecated;
        this.journable = journable;
    }

    /**
     * @return the service ID.
     */
    @Override
    public int getID() {
        return serviceID;
    }

    /**
     * @return the service name.
     */
    @Override
    public String getName() {
        return serviceName;
    }

    /**
     * @return the service ID, which is also used as the hash code.
     */
    @Override
    public int hashCode() {
        // Uses only the ID, to stay consistent with equals, which also compares only the ID.
        return serviceID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> getDeprecated() {
        // A null deprecation text becomes an empty Optional.
        return Optional.ofNullable(deprecated);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getJournable() {
        return journable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isJournable() {
        // Boolean.parseBoolean gives true only for "true" in any letter case. Null or any other
        // text gives false.
        return Boolean.parseBoolean(journable);
    }

    /**
     * @param o object to compare. This object is considered equal to the argument if the argument is this object or
     * if the argument is a service definition with the same id.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // Any ServiceDefinitionImpl subclass with the same ID is equal, whatever its name or
        // request and response types.
        if (!(o instanceof ServiceDefinitionImpl)) {
            return false;
        }
        return ((ServiceDefinitionImpl<?, ?>) o).serviceID == serviceID;
    }

    /**
     * @return text representation of this definition.
     */
    @Override
    public String toString() {
        // For example, a service named "ping" with ID 12 prints as "ping<12>".
        return String.format("%s<%d>", getName(), serviceID);
    }

}
