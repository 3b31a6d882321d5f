package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clustering.routing.ClusterHandlerRoutingRegistry;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.InvalidPathException;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import net.jcip.annotations.Immutable;

/**
 * Generic service for deregistering a control client.
 *
 * @param <K> Subclass of {@link ControlRegistrationParameters} handled by this service
 */
@Immutable
public final class ControlDeregistrationService<K extends ControlRegistrationParameters>
    extends AbstractControlRegistration<K>
    implements CommandService<K, Void, ClientSession> {

    private static final I18nLogger LOG = I18nLogger.getLogger(ControlDeregistrationService.class);

    private final SessionsToControlPoints sessionsToControlPoints;
    private final ClusterHandlerRoutingRegistry routingRegistry;

    /**
     * Constructor.
     *
     * @param serviceDefinitionRegistry registry of service definitions
     * @param controlRegistry used to look up the control point
     * @param sessionsToControlPoints used to store the sessions that are registered for control points
     * @param keyToControlPoint translates a registration parameters into a control point
     * @param routingRegistry tells the other members of a cluster which handlers are on this member
     */
    public ControlDeregistrationService(
        ServiceDefinitionRegistry serviceDefinitionRegistry,
        ControlRegistry controlRegistry,
        SessionsToControlPoints sessionsToControlPoints,
        ParametersToControlPoint<K> keyToControlPoint,
        ClusterHandlerRoutingRegistry routingRegistry) {

        super(serviceDefinitionRegistry, controlRegistry, keyToControlPoint);
        this.sessionsToControlPoints = sessionsToControlPoints;
        this.routingRegistry = routingRegistry;
    }

    /**
     * Only invalid path and unknown control point failures are reported through the callback. Any
     * other exception from the lookup, such as a failed permission check, reaches the caller with
     * no response sent.
     */
    @Override
    public void onRequest(
        ClientSession client,
        K parameters,
        CommandService.ServiceCallback<Void> callback) {

        ControlRegistry.ControlPoint point;
        try {
            point = getControlPoint(parameters);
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
                parameters);
            LOG.warn(warning, ex);
            // The client receives the localised warning text followed by the exception's own
            // message.
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, warning.getText() + " " + ex.getMessage());

            return;
        }

        // De-registering a handler is simply removing the session from the control point
        ServiceWiring serviceWiring = client.getServiceWiring();
        ControlGroup controlGroup = parameters.getControlGroup();
        // The pool entry and the session record use the same service wiring, point and control
        // group as registration. The group comes from these parameters, not from any stored
        // registration.
        point.removeFromPool(controlGroup, serviceWiring);
        // Remove the session from the list of registered sessions
        sessionsToControlPoints.remove(serviceWiring, point, controlGroup);
        routeToThisMember(routingRegistry, parameters, false);

        // Nothing here checks that the session was registered, so deregistering an unregistered
        // session still responds with success.
        callback.respond(null);
    }
}
