package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;

/**
 * Super class for commands that dynamically attach or detach control handlers
 * to/from the control hierarchy.
 * 
 */
abstract class AbstractControlRegistration<K extends ControlRegistrationParameters> {

    /** Control point host */
    private final ControlRegistry controlRegistry;
    /** Mapping from the request's context to a control point */
    private final ParametersToControlPoint<K> keyToControlPoint;

    /**
     * Constructor.
     * 
     * @param controlRegistry
     *            registry of all control points
     * @param keyToControlPoint
     *            associates keys with control points
     */
    protected AbstractControlRegistration(ControlRegistry controlRegistry,
        ParametersToControlPoint<K> keyToControlPoint) {
        this.controlRegistry = controlRegistry;
        this.keyToControlPoint = keyToControlPoint;
    }

    /**
     * Obtain the control point target for a registration.
     * 
     * @param registrationKey
     *            incoming registration request
     * @return the control point
     * @throws UnknownControlPointException
     *             If the control point being registered to is not available.
     */
    protected ControlRegistry.ControlPoint getControlPoint(K registrationKey)
        throws UnknownControlPointException {

        // The mapping strategy picks the point, so one service class handles server, topic and
        // authentication registrations. UnknownControlPointException propagates to the caller,
        // which fails the command.
        return keyToControlPoint.toControlPoint(controlRegistry, registrationKey);
    }

    /**
     * Optional details of the registration to associate with the client.
     * 
     * @param registrationKey
     *            incoming registration request
     * @return the attachment, possibly null
     */
    protected Object getAttachment(K registrationKey) {

        // May be null. The server and topic mappings always return null, while the authentication
        // mapping returns the requested details.
        return keyToControlPoint.toAttachment(registrationKey);
    }

    @Override
    public final String toString() {
        // Final, so every subclass describes itself as class name plus mapping type, for example
        // "ControlRegistrationService for server-scoped control registration".
        return getClass().getSimpleName() + " for " + keyToControlPoint.describeType();
    }
}
