package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a command service to allow an internal control handler to
 * unbind.
 * 
 * @param <K>
 *            the type of key used by the command service instance
 * 
 */
@Immutable
public final class ControlDeregistrationService<K extends ControlRegistrationParameters>
    extends AbstractControlRegistration<K>
    implements CommandService<K, Void, ClientSession> {

    private static final Logger LOG =
        LoggerFactory.getLogger(ControlDeregistrationService.class);

    /**
     * Constructor.
     * 
     * @param controlRegistry
     *            registry of all control points
     * @param keyToControlPoint
     *            associates keys with control points
     */
    public ControlDeregistrationService(
        ControlRegistry controlRegistry,
        ParametersToControlPoint<K> keyToControlPoint) {

        super(controlRegistry, keyToControlPoint);
    }

    @Override
    public void
        onRequest(
            ClientSession client,
            K parameters,
            ServiceCallback<Void> callback) {

        final ControlRegistry.ControlPoint point;

        try {
            // Uses the same mapping as registration, so the same parameters resolve to the point
            // the peer was added to.
            point = getControlPoint(parameters);
        } catch (UnknownControlPointException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("CONTROL_SERVICE_UNKNOWN_CONTROL_POINT"),
                    new Object[] { client, parameters, e });
            }
            // When the point is unknown, the command fails with the exception message and neither
            // the pool nor the listeners are changed.
            callback.fail(
                CommandError.create(
                    I18nUtils.
                        getText(
                            "COMMAND_ERROR_HANDLER_UNREGISTRATION_FAILURE"),
                    parameters,
                    e.getMessage()));
            return;
        }

        final PeerSession peerSession = client.getPeerSession();

        point.removeFromPool(parameters.getControlGroup(), peerSession);
        // RemoveListener defines equality by point, peer session and group, so this new instance
        // matches the one added at registration. Removing it stops the pool from being touched
        // again when the session closes.
        client.removeClientListener(new RemoveListener(point, peerSession, parameters.getControlGroup()));
        // Void command, so the only response is null.
        callback.respond(null);
    }
}
