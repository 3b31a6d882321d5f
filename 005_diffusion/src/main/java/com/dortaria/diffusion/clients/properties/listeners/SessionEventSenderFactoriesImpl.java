/*
 * Picks how batches of session properties events reach a listening client, based on the client's
 * protocol version. getFactory returns the direct factory for protocol 29 or later and the
 * protocol 28 factory otherwise. Each factory, when create is called, resolves a one-way service
 * reference for the client's type and protocol version. It then returns a sender lambda that sets
 * the conversation context on a batch and sends it through client::send. The protocol 28 sender
 * first swaps close reasons the older protocol cannot carry, copying the batch only when
 * hasProtocol29Events finds such an event.
 */
package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Factories of session event senders by protocol version.
 */
public class SessionEventSenderFactoriesImpl implements SessionEventSenderFactories {

    /**
     * Factory for creating instances of {@link SessionEventSender}
     * specifically for sending direct batches of session properties events.
     */
    private static final SessionEventSender.Factory DIRECT_SENDER_FACTORY =
        (clientContext, client, serviceLocator) -> {
            // The service reference is resolved once for each created sender, and every later
            // batch through that sender reuses it.
            final OneWayServiceLocator.OneWayServiceReferenceFactory<SessionPropertiesEventBatch> serviceReferenceFactory =
                serviceLocator.obtainOneWayService(CommonServices.SESSION_PROPERTIES_EVENT_2);

            final OneWayServiceLocator.OneWayServiceReference<SessionPropertiesEventBatch> serviceReference =
                serviceReferenceFactory.referenceFor(
                    client.getConnectionType().getClientType(),
                    client.getProtocolVersion());

            return (eventBatch) -> {
                // The context is set on the caller's batch object itself, which is then sent
                // unchanged.
                eventBatch.setContext(clientContext);

                serviceReference.sendOneWay(
                    client::send,
                    eventBatch);
            };
        };

    /**
     * Factory for creating instances of {@link SessionEventSender}
     * specifically for sending batches of session properties events to a
     * 28 client.
     */
    private static final SessionEventSender.Factory PROTOCOL_28_SENDER_FACTORY =
        (clientContext, client, serviceLocator) -> {
            final OneWayServiceLocator.OneWayServiceReferenceFactory<SessionPropertiesEventBatch> serviceReferenceFactory =
                    serviceLocator.obtainOneWayService(CommonServices.SESSION_PROPERTIES_EVENT_2);

            final OneWayServiceLocator.OneWayServiceReference<SessionPropertiesEventBatch> serviceReference =
                    serviceReferenceFactory.referenceFor(
                            client.getConnectionType().getClientType(),
                            client.getProtocolVersion());

            return (eventBatch) -> {
                final SessionPropertiesEventBatch batchToSend;
                List<SessionPropertiesEvent> events = eventBatch.getEvents();
                // Scanning first means a batch without the newer close reasons is sent as the same
                // object, with no copy built.
                if (hasProtocol29Events(events)) {
                    final List<SessionPropertiesEvent> newEvents = new ArrayList<>(events.size());

                    for (SessionPropertiesEvent event : events) {
                        ClientControl.CloseReason closeReason = event.closeReason();
                        if (closeReason == ClientControl.CloseReason.EXPIRED ||
                            closeReason == ClientControl.CloseReason.REVOKED) {
                            // close reason unknown to the older protocol,
                            // report it as closed by the controller.
                            newEvents.add(SessionPropertiesEvent.createCloseEvent(
                                event.sessionId(),
                                ClientControl.CloseReason.CLOSED_BY_CONTROLLER,
                                event.getOldProperties()));
                        } else if (closeReason == ClientControl.CloseReason.SESSION_TAKEN_OVER) {
                            // close reason unknown to the older protocol,
                            // report it as closed by the client.
                            newEvents.add(SessionPropertiesEvent.createCloseEvent(
                                event.sessionId(),
                                ClientControl.CloseReason.CLOSED_BY_CLIENT,
                                event.getOldProperties()));
                        } else {
                            // Events with any other close reason are kept as the same objects, in
                            // their original order.
                            newEvents.add(event);
                        }

                    }
                    // The copy holds one event for each input event, so batch size and order match
                    // the original.
                    batchToSend = new SessionPropertiesEventBatch(newEvents);
                } else {
                    batchToSend = eventBatch;
                }
                // The context is set on whichever batch goes out, the rewritten copy or the
                // original.
                batchToSend.setContext(clientContext);

                serviceReference.sendOneWay(client::send, batchToSend);
            };
        };

    @Override
    public SessionEventSender.Factory getFactory(ProtocolVersion version) {
        // For example, a protocol 28 client gets the rewriting factory, so an EXPIRED close
        // reaches it as CLOSED_BY_CONTROLLER.
        if (version.isAtLeast(ProtocolVersion.PROTOCOL_29_VERSION)) {
            return DIRECT_SENDER_FACTORY;
        } else {
            return PROTOCOL_28_SENDER_FACTORY;
        }
    }

    /**
     * Returns true at the first event whose close reason is EXPIRED, REVOKED or
     * SESSION_TAKEN_OVER, the same three the protocol 28 sender rewrites. An empty list returns
     * false, so that batch is sent as it is.
     */
    private static boolean hasProtocol29Events(List<SessionPropertiesEvent> events) {
        for (SessionPropertiesEvent e : events) {
            ClientControl.CloseReason r = e.closeReason();
            if (r == ClientControl.CloseReason.EXPIRED || r == ClientControl.CloseReason.REVOKED ||
                r == ClientControl.CloseReason.SESSION_TAKEN_OVER) {
                return true;
            }
        }
        return false;
    }
}
