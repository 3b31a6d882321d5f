package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistry;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequest;
import com.dortaria.diffusion.control.registry.ControlBindingException;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.InvalidPathException;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import net.jcip.annotations.Immutable;

/**
 * Generic service for registering a control client.
 *
 * @param <T> Subclass of {@link ControlRegistrationRequest} handled by this service
 * @param <K> Subclass of {@link ControlRegistrationParameters} returned by {@link ControlRegistrationRequest}s handled
 * by this service
 */
@Immutable
public final class ControlRegistrationService<
    T extends ControlRegistrationRequest<K>,
    K extends ControlRegistrationParameters>
    extends AbstractControlRegistration<K>
    implements CommandService<T, Void, ClientSession> {

    private static final I18nLogger LOG = I18nLogger.getLogger(ControlRegistrationService.class);

    private final TimeoutSupervisor supervisor;
    private final SessionsToControlPoints sessionsToControlPoints;
    private final ClusterHandlerRoutingRegistry routingRegistry;

    /**
     * Constructor.
     *
     * @param serviceDefinitionRegistry registry of service definitions
     * @param controlRegistry used to look up the control point
     * @param timeoutSupervisor used to schedule timeouts on messages sent to the control point
     * @param sessionsToControlPoints used to store the sessions that are registered for control points
     * @param keyToControlPoint translates a registration parameters into a control point
     * @param routingRegistry tells the other members of a cluster which handlers are on this member
     */
    public ControlRegistrationService(
        ServiceDefinitionRegistry serviceDefinitionRegistry,
        ControlRegistry controlRegistry,
        TimeoutSupervisor timeoutSupervisor,
        SessionsToControlPoints sessionsToControlPoints,
        ParametersToControlPoint<K> keyToControlPoint,
        ClusterHandlerRoutingRegistry routingRegistry) {

        super(serviceDefinitionRegistry, controlRegistry, keyToControlPoint);
        this.supervisor = timeoutSupervisor;
        this.sessionsToControlPoints = sessionsToControlPoints;
        this.routingRegistry = routingRegistry;
    }

    @Override
    public void onRequest(
        ClientSession client,
        T command,
        CommandService.ServiceCallback<Void> callback) {

        // The parameters inside the request, not the request itself, key the lookup, the
        // attachment and the session bookkeeping.
        K registrationKey = command.getParameters();
        ControlRegistry.ControlPoint point;
        try {
            point = getControlPoint(registrationKey);
        }
        catch (InvalidPathException ex) {
            // Send back a descriptive fail message and exit...
            String message = ex.getMessage();
            LOG.warn("CONTROL_SERVICE_REGISTRATION_FAILURE", client, message);
            callback.fail(ErrorReason.INVALID_PATH, message);

            return;
        }
        catch (UnknownControlPointException ex) {
            I18nLogger.Translation warning = I18nUtils.formatMessage(
                "CONTROL_SERVICE_UNKNOWN_CONTROL_POINT",
                client,
                registrationKey);
            LOG.warn(warning, ex);
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, warning.getText() + " " + ex.getMessage());

            return;
        }

        // Create an execution context for the new conversation
        ServiceWiring serviceWiring = client.getServiceWiring();
        // Fetched once, so the locator and the pool entry share the same attachment object.
        Object attachment = getAttachment(registrationKey);
        // Wraps the session's own locator with this request's conversation id. Commands later sent
        // to the handler then carry that id and are subject to the outbound timeout.
        ServiceLocator locator = createControlServiceLocator(
            supervisor,
            serviceWiring.getServiceLocator(),
            command.getConversationID(),
            attachment);

        ControlGroup controlGroup = registrationKey.getControlGroup();
        try {
            // The pool entry is added before the session record. A rejected binding therefore
            // leaves no record for this session, point and group.
            point.addToPool(controlGroup, serviceWiring, locator, attachment);
        }
        catch (ControlBindingException ex) {
            // An error has occurred - send back a descriptive message and finish
            I18nLogger.Translation warning = I18nUtils.formatMessage(
                "CONTROL_SERVICE_REJECTED_BINDING",
                client,
                registrationKey);
            String message = warning.getText();
            LOG.warn(message, ex);
            // A rejected binding is reported as HANDLER_CONFLICT, distinct from the lookup
            // failures above. The warning is logged as already translated text rather than a
            // message key.
            callback.fail(ErrorReason.HANDLER_CONFLICT, message + " " + ex.getMessage());

            return;
        }

        // Add the session to the list of registered sessions
        sessionsToControlPoints.add(serviceWiring, point, controlGroup);
        routeToThisMember(routingRegistry, registrationKey, true);
        sessionsToControlPoints.onClose(
            serviceWiring, () -> routeToThisMember(routingRegistry, registrationKey, false));

        // Success is sent only after both the pool and the session record have been updated.
        callback.respond(null);
    }
}
