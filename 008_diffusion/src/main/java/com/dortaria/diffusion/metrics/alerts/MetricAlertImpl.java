/*
 * Value object for one metric alert: a name, a specification and the principal that owns it, all
 * fixed at construction. It meets both the public alert interface and the internal one, which also
 * exposes the full principal that the alert serialiser writes. getPrincipal and toString reduce
 * that principal to its name string.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Definition of a metric alert.
 *
 */
@Immutable
public final class MetricAlertImpl implements InternalMetricAlert {

    /**
     * The name of the alert.
     */
    private final String name;

    /**
     * The specification.
     */
    private final String specification;

    /**
     * The authenticated principal.
     */
    private final AuthenticatedPrincipal authenticatedPrincipal;

    /**
     * Constructor.
     *
     * @param name The name of the alert
     * @param specification Specification
     * @param authenticatedPrincipal The authenticated user
     */
    public MetricAlertImpl(
            String name,
            String specification,
            AuthenticatedPrincipal authenticatedPrincipal) {

        this.name = name;
        this.specification = specification;
        this.authenticatedPrincipal = authenticatedPrincipal;
    }

    @Override
    public AuthenticatedPrincipal getAuthenticatedPrincipal() {
        return authenticatedPrincipal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSpecification() {
        return specification;
    }

    @Override
    public String getPrincipal() {
        // The principal name is read from the stored principal on each call rather than held
        // separately, so it always agrees with the object used in equals.
        return authenticatedPrincipal.getPrincipal();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so instanceof here accepts exactly the objects an exact class check
        // would.
        if (!(o instanceof MetricAlertImpl)) {
            return false;
        }
        MetricAlertImpl that = (MetricAlertImpl) o;
        // All three fields take part, so two alerts with the same name and specification but
        // different principals are not equal.
        return Objects.equals(name, that.name)
            && Objects.equals(specification, that.specification)
            && Objects.equals(authenticatedPrincipal, that.authenticatedPrincipal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, specification, authenticatedPrincipal);
    }

    @Override
    public String toString() {
        return "MetricAlert[" +
            "name='" + name + '\'' +
            ", specification='" + specification + '\'' +
            ", principal='" + authenticatedPrincipal.getPrincipal() + '\'' +
            ']';
    }
}
