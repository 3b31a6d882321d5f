package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

/**
 * Base class for functions to convert control registration parameters to a
 * control point.
 *
 * @see #toControlPoint(ControlRegistry, ServiceDefinition, ControlRegistrationParameters)
 *
 * @param <K>
 *            the type of parameters
 */
abstract class ParametersToControlPoint<K extends ControlRegistrationParameters> {

    /**
     * Get the control point from the registry that corresponds to the specified
     * control registration parameters.
     *
     * @param registry The control registry
     * @param serviceDefinition The service definition
     * @param parameters The control registration parameters
     * @return the control point
     * @throws UnknownControlPointException if the control point does not exist
     */
    abstract ControlRegistry.ControlPoint toControlPoint(
            ControlRegistry registry,
            ServiceDefinition<?, ?> serviceDefinition,
            K parameters) throws UnknownControlPointException;

    /**
     * Get an attachment object to be provided alongside the service locator. By
     * default, no attachment is provided.
     *
     * @param parameters The control registration parameters
     * @return the attachment object to be provided alongside the service
     *         locator.
     */
    Object toAttachment(K parameters) {
        // Null means no attachment. The base createServiceLocator ignores its attachment argument,
        // so overriding this method has no effect unless createServiceLocator is overridden too.
        return null;
    }

    /**
     * Describe the type of registration performed by this instance. Primarily
     * intended for use in diagnostic output.
     *
     * @return a description of the type of registration performed by this
     *         control point resolver or sender.
     */
    abstract String describeType();

    /**
     * Creates a {@link ServiceLocator} to be provided to the service
     * invocation.
     *
     * @param timeoutSupervisor
     *            the {@link TimeoutSupervisor}
     * @param registrarServiceLocator
     *            the {@link ServiceLocator} of the session that registered the
     *            handler
     * @param conversationId the conversation id of the command that invoked the
     *        control handler
     * @param attachment the attachment set in
     *        {@link #toAttachment(ControlRegistrationParameters)}.
     * @return the service locator.
     */
    ServiceLocator createServiceLocator(
            TimeoutSupervisor timeoutSupervisor,
            ServiceLocator registrarServiceLocator,
            ConversationId conversationId,
            Object attachment) {
        // The attachment is not passed on here. Each call builds a new locator tied to the
        // registering session's locator and to the conversation of the command that invoked the
        // handler.
        return new ControlServiceLocator(
                timeoutSupervisor,
                registrarServiceLocator,
                conversationId);
    }
}
