/*
 * Maps message receiver registration parameters to the path control point of the requested service
 * and topic path, after a permission check whose required set depends on whether session property
 * keys were asked for. The property keys become the registration's attachment. The service locator
 * it creates for the handler rewraps each forwarded send request so that it carries the
 * registration's conversation ID rather than the one it had. The general-parameter overloads cast
 * and delegate to the typed ones.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import net.jcip.annotations.Immutable;

/**
 * Resolves the following:
 * <ul>
 *     <li>A Topic path to get the control point</li>
 *     <li>A set of session property names to return as the attachment</li>
 * </ul>
 * <p>
 * If any session property names are supplied, this class will check that
 * the registering user has the 'view session' privilege.
 *
 */
@Immutable
public final class MessageReceiverParametersToControlPoint extends ParametersToControlPoint {

    /**
     * Required when the registration names at least one session property key.
     */
    private static final ImmutableEnumSet<GlobalPermission> REGISTER_WITH_SESSION_PROPERTY_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER, GlobalPermission.VIEW_SESSION);

    /**
     * Required when the registration names no property keys.
     */
    private static final ImmutableEnumSet<GlobalPermission> REGISTER_HANDLER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER);

    // Marks the class as already processed by the permission annotations transformer
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    @GlobalPermissions(expression = "checkAccess($3)")
    ControlRegistry.ControlPoint toControlPoint(
            ControlRegistry registry,
            ServiceDefinition<?, ?> serviceDefinition,
            MessageReceiverControlRegistrationParameters parameters) throws UnknownControlPointException {

        AccessControl.check(checkAccess(parameters));

        ControlRegistry.PathControlPoints<?, ?> pathControlPoints = registry.getPathControlPoints(serviceDefinition);
        // The registry first gives the path control points of this service, which are then indexed
        // by the topic path from the parameters.
        return pathControlPoints.get(parameters.getTopicPath());
    }

    Object toAttachment(MessageReceiverControlRegistrationParameters parameters) {
        // The property key collection itself is the attachment, which the registration service
        // hands both to the service locator and to the control point.
        return parameters.getPropertyKeys();
    }

    @Override
    String describeType() {
        return "message receiver control registration";
    }

    /**
     * Requests forwarded to the handler carry the conversation of its
     * registration, by which the registering session finds the handler.
     */
    @Override
    ServiceLocator createServiceLocator(
            TimeoutSupervisor timeoutSupervisor,
            ServiceLocator registrarServiceLocator,
            ConversationId conversationId,
            Object attachment) {
        return new ServiceLocator() {
            @Override
            @SuppressWarnings("unchecked")
            public <C, R> ServiceReference<C, R> obtainService(ServiceDefinition<C, R> definition) {
                // The reference is obtained once per obtainService call and reused for every
                // request sent through the returned reference.
                final ServiceReference<C, R> reference = registrarServiceLocator.obtainService(definition);
                return (request, callback) -> {
                    // Every request sent through this locator must be a
                    // MessagingClientForwardSendRequest, or the cast throws ClassCastException.
                    final MessagingClientForwardSendRequest r = (MessagingClientForwardSendRequest) request;
                    // The new request copies session ID, path, data type, request body and session
                    // properties and swaps in the registration's conversation ID, so the original
                    // request object is left as it was.
                    return reference.sendCommand((C) new MessagingClientForwardSendRequest(
                        r.getSessionId(), r.getPath(), r.getDataType(), r.getRequest(), r.getSessionProperties(),
                        conversationId), callback);
                };
            }
        };
    }

    private static ImmutableEnumSet<GlobalPermission> checkAccess(ControlRegistrationParameters parameters) {
        MessageReceiverControlRegistrationParameters messageParameters =
            (MessageReceiverControlRegistrationParameters) parameters;

        // For example, one requested key yields REGISTER_HANDLER plus VIEW_SESSION; an empty
        // collection yields REGISTER_HANDLER alone.
        if (!messageParameters.getPropertyKeys().isEmpty()) {
            return REGISTER_WITH_SESSION_PROPERTY_PERMISSIONS;
        } else {
            return REGISTER_HANDLER_PERMISSIONS;
        }
    }

    @Override
    Object toAttachment(ControlRegistrationParameters parameters) {
        // Casts, so parameters of another registration type raise ClassCastException.
        return toAttachment((MessageReceiverControlRegistrationParameters) parameters);
    }

    @Override
    @GlobalPermissions(expression = "checkAccess($3)")
    ControlRegistry.ControlPoint toControlPoint(
            ControlRegistry registry,
            ServiceDefinition definition,
            ControlRegistrationParameters parameters) throws UnknownControlPointException {

        AccessControl.check(checkAccess(parameters));
        // Both overloads call AccessControl.check, so a call through this one checks the same
        // permissions twice before the lookup.
        return toControlPoint(registry, definition, (MessageReceiverControlRegistrationParameters) parameters);
    }
}
