package com.dortaria.diffusion.api.management;

/**
 * Defines the properties for a component to be managed.
 *
 */
public interface Manageable {
    /**
     * Returns the descriptive type of this component. This will typically be a simple phrase describing the purpose of
     * this component.
     *
     * @return the descriptive type
     */
    String getManagementType();

    /**
     * Returns the naming component that is used to uniquely identify this component from other components with the same
     * {@link Manageable#getManagementType()}.
     *
     * @return the name
     */
    String getManagementName();
}
