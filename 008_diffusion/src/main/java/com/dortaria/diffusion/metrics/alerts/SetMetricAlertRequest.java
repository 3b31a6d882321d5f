package com.dortaria.diffusion.metrics.alerts;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to set a metric alert.
 *
 */
@Immutable
public final class SetMetricAlertRequest {

    private final String name;
    private final String specification;

    /**
     * Constructor.
     * @param name The name of the alert
     * @param specification The specification of the alert
     */
    public SetMetricAlertRequest(String name, String specification) {
        this.name = name;
        this.specification = specification;
    }

    /**
     * @return The name of the alert
     */
    public String getName() {
        return name;
    }

    /**
     * @return The specification of the alert
     */
    public String getSpecification() {
        return specification;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SetMetricAlertRequest that = (SetMetricAlertRequest) o;
        return Objects.equals(name, that.name) && Objects.equals(specification, that.specification);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, specification);
    }

    @Override
    public String toString() {
        return "SetMetricAlertRequest [name=" + name + ", specification=" + specification + "]";
    }
}
