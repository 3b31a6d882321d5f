package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;

/**
 * Mapping from some kind of key to a control point an details of the
 * registration key itself.
 * 
 * @param <K>
 *            the type of key from which a control point can be derived
 */
interface ParametersToControlPoint<K extends ControlRegistrationParameters> {

    /**
     * Return the control point to be registered to.
     * 
     * @param controlRegistry
     *            all control points
     * @param registrationKey
     *            valid registration key
     * @return non-null control point
     * @throws UnknownControlPointException
     *             If the control point being registered to is not available.
     */
    ControlRegistry.ControlPoint
        toControlPoint(ControlRegistry controlRegistry, K registrationKey)
            throws UnknownControlPointException;

    /**
     * Opportunity to convert the registration request to some attachment to be
     * returned along with the control handler session.
     * 
     * @param registrationKey
     *            valid registration key
     * @return the attached details
     */
    Object toAttachment(K registrationKey);

    /**
     * Description of this instance.
     * 
     * @return non-null description
     */
    String describeType();
}
