/*
 * Handles a client's request to bind a control handler. It resolves the target control point from
 * the request parameters, adds the client's peer session to that point's pool for the requested
 * group, and registers a RemoveListener so the session leaves the pool when it closes. Commands
 * later sent to the handler go through a ControlServiceLocator, which stamps them with the
 * registration's conversation ID and cancels them after a timeout. Each failure is logged and
 * reported through the callback as a registration failure.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequest;
import com.dortaria.diffusion.control.registry.ControlBindingException;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.server.control.services.timeout.ScheduledTimeoutSupervisor;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.time.TimeSource;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a command service to allow an internal control handler to
 * bind.
 * 
 * @param <T>
 *            the request type
 * @param <K>
 *            the control registration parameters
 * 
 */
@Immutable
public class ControlRegistrationService<T extends ControlRegistrationRequest<K>, K extends ControlRegistrationParameters>
    extends AbstractControlRegistration<K>
    implements CommandService<T, Void, ClientSession> {

    private static final Logger LOG = LoggerFactory.getLogger(ControlRegistrationService.class);
    /**
     * Shared by every locator this service creates, so all command timeouts for registered
     * handlers are scheduled through one supervisor built on the server thread pools.
     */
    private final TimeoutSupervisor supervisor;

    /**
     * Constructor.
     * 
     * @param timeSource
     *            Source of the current time
     * @param controlRegistry
     *            registry of all control points
     * @param threadPools
     *            the scheduler executor service
     * @param keyToControlPoint
     *            associates keys with control points
     */
    public ControlRegistrationService(TimeSource timeSource, ControlRegistry controlRegistry,
        ServerThreadPools threadPools, ParametersToControlPoint<K> keyToControlPoint) {
        super(controlRegistry, keyToControlPoint);
        this.supervisor = new ScheduledTimeoutSupervisor(threadPools, timeSource);
    }

    @Override
    public void onRequest(ClientSession client, T command, ServiceCallback<Void> callback) {
        K registrationKey = command.getParameters();

        final ControlRegistry.ControlPoint point;

        try {
            point = getControlPoint(registrationKey);
        } catch (UnknownControlPointException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("CONTROL_SERVICE_UNKNOWN_CONTROL_POINT"),
                    new Object[] { client, registrationKey, e });
            }
            callback.fail(
                CommandError.create(
                    I18nUtils.getText("COMMAND_ERROR_HANDLER_REGISTRATION_FAILURE"),
                    registrationKey,
                    e.getMessage()));
            return;
        }

        final PeerSession peerSession = client.getPeerSession();
        // Wraps the peer's own locator so that commands sent to the handler carry this request's
        // conversation ID, which lets the peer route them to the right registration.
        final ServiceLocator locator =
            new ControlServiceLocator(supervisor, peerSession.getServiceLocator(), command.getConversationID());

        try {
            // The attachment comes from the parameters mapping and may be null, as it is with the
            // server-scoped and topic-scoped mappings.
            point.addToPool(registrationKey.getControlGroup(), peerSession, locator, getAttachment(registrationKey));
        } catch (ControlBindingException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("CONTROL_SERVICE_REJECTED_BINDING"),
                    new Object[] { client, registrationKey, e });
            }
            callback.fail(
                CommandError.create(
                    I18nUtils.getText("COMMAND_ERROR_HANDLER_REGISTRATION_FAILURE"),
                    registrationKey,
                    e.getMessage()));
            return;
        }

        // Added only after the pool accepts the peer, so a rejected binding leaves no listener
        // behind. Because RemoveListener equality depends on point, session and group,
        // deregistration can later remove this same entry.
        client.addClientListener(new RemoveListener(point, peerSession, registrationKey.getControlGroup()));
        callback.respond(null);
    }
}
