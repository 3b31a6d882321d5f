package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistry;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

/**
 * Common registration or deregistration logic.
 *
 * @param <K> Type of {@link ControlRegistrationParameters} this service accepts. In general, this is itself if this
 * is a control registration request command, or a superclass of a
 * {@link com.dortaria.diffusion.control.registration.ControlRegistrationRequest}.
 */
abstract class AbstractControlRegistration<K extends ControlRegistrationParameters> {

    private final ServiceDefinitionRegistry serviceDefinitionRegistry;
    private final ControlRegistry controlRegistry;
    /**
     * Supplies every type-specific step: control point lookup, attachment, locator creation and
     * the description used by toString.
     */
    private final ParametersToControlPoint<K> keyToControlPoint;

    protected AbstractControlRegistration(
        ServiceDefinitionRegistry serviceDefinitionRegistry,
        ControlRegistry controlRegistry,
        ParametersToControlPoint<K> keyToControlPoint) {

        this.serviceDefinitionRegistry = serviceDefinitionRegistry;
        this.controlRegistry = controlRegistry;
        this.keyToControlPoint = keyToControlPoint;
    }

    /**
     * Get the control point from the request.
     *
     * @param registrationKey to request to get a control point for
     * @return the control point that the request refers to
     * @throws UnknownControlPointException if the specified control point doesn't exist
     * @throws ClassCastException if the key is not of a real sub-type of {@link ControlRegistrationParameters}
     */
    protected final ControlRegistry.ControlPoint getControlPoint(K registrationKey)
        throws UnknownControlPointException {
        // An unknown service id is reported as an unknown control point before the type-specific
        // lookup runs, so resolvers always receive a non-null definition.
        int serviceId = registrationKey.getServiceId();
        ServiceDefinition<?, ?> serviceDefinition = serviceDefinitionRegistry.getService(serviceId);
        if (serviceDefinition == null) {
            throw new UnknownControlPointException("Unknown service " + serviceId);
        }
        return keyToControlPoint.toControlPoint(controlRegistry, serviceDefinition, registrationKey);
    }

    /**
     * Tell the other members of a cluster that the handler registered with the parameters is on this member, or no
     * longer is, so that they route its requests here or no more: a message or missing topic handler for its path, an
     * authenticator for all.
     *
     * @param routing the cluster's record of which members have which handlers
     * @param registrationKey the parameters of the registration
     * @param registered whether the handler was registered rather than deregistered
     */
    protected final void routeToThisMember(
        ClusterHandlerRoutingRegistry routing, K registrationKey, boolean registered) {
        final ServiceDefinition<?, ?> definition = serviceDefinitionRegistry.getService(registrationKey.getServiceId());
        final String path = registrationKey instanceof MessageReceiverControlRegistrationParameters ?
            ((MessageReceiverControlRegistrationParameters) registrationKey).getTopicPath() :
            registrationKey instanceof TopicControlRegistrationParameters ?
                ((TopicControlRegistrationParameters) registrationKey).getPath() : null;
        if (path == null) {
            if (registered) {
                routing.registerGlobalScopeHandler(definition);
            }
            else {
                routing.deregisterGlobalScopeHandler(definition);
            }
        }
        else if (registered) {
            routing.registerPathScopeHandler(definition, path);
        }
        else {
            routing.deregisterPathScopeHandler(definition, path);
        }
    }

    protected final Object getAttachment(K registrationKey) {
        // What the attachment is depends on the registration type. The registration service passes
        // the same object to the service locator and to the control point pool.
        return keyToControlPoint.toAttachment(registrationKey);
    }

    /**
     * Can be used to create a service locator that will allow communication with control request handlers on this
     * conversation.
     *
     * @param supervisor used to schedule timeouts on messages sent
     * @param serviceLocator the underlying service locator to communicate with the client the conversation is with
     * @param conversationID the conversation to communicate with
     * @param attachment an optionally attachment used by certain types of registration (for example, property
     * synchronisation)
     * @return the service locator
     */
    protected final ServiceLocator createControlServiceLocator(
        TimeoutSupervisor supervisor,
        ServiceLocator serviceLocator,
        ConversationId conversationID,
        Object attachment) {

        return keyToControlPoint.createServiceLocator(supervisor, serviceLocator, conversationID, attachment);
    }

    @Override
    public final String toString() {
        // Final, so every registration and deregistration service describes itself the same way,
        // for example "ControlRegistrationService for authenticator registration".
        return getClass().getSimpleName() + " for " + keyToControlPoint.describeType();
    }
}
