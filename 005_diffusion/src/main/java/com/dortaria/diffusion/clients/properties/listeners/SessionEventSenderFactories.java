package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/**
 * Factories of session event senders by protocol version.
 */
public interface SessionEventSenderFactories {

    /**
     * Obtain the {@link SessionEventSender.Factory} for the protocol version.
     *
     * @param version the {@link ProtocolVersion} to obtain the factory for
     * @return the factory
     */
    SessionEventSender.Factory getFactory(ProtocolVersion version);

    /**
     * Factory for creating instances of {@link SessionEventSender}
     * that send single session properties events.
     */
    SessionEventSender.Factory PROTOCOL_7_SENDER_FACTORY =
        (clientContext, client, serviceLocator) -> {
            // The service reference is resolved once per sender, when it is created, from the
            // client's type and protocol version. Each batch is then sent one event at a time
            // because this service takes single events.
            final OneWayServiceLocator.OneWayServiceReferenceFactory<SessionPropertiesEvent> serviceReferenceFactory =
                    serviceLocator.obtainOneWayService(CommonServices.SESSION_PROPERTIES_EVENT);

            final OneWayServiceLocator.OneWayServiceReference<SessionPropertiesEvent> serviceReference =
                    serviceReferenceFactory.referenceFor(
                        client.getConnectionType().getClientType(),
                        client.getProtocolVersion());

            return (eventBatch) -> {
                for (SessionPropertiesEvent event : eventBatch.getEvents()) {
                    // DISCONNECTED updates are dropped altogether, so a client on this protocol
                    // sees no disconnection between an open and a reconnect.
                    if (event.getUpdateType() == ClientControl.SessionPropertiesStream.EventType.DISCONNECTED) {
                        // cannot send this event to protocol version 7 and below
                        continue;
                    }
                    final SessionPropertiesEvent eventToSend;
                    ClientControl.CloseReason closeReason = event.closeReason();
                    if (closeReason == ClientControl.CloseReason.FAILED_OVER ||
                        closeReason == ClientControl.CloseReason.EXPIRED ||
                        closeReason == ClientControl.CloseReason.REVOKED) {
                        // map all controller initiated close events
                        // to "Closed by controller" for older protocols
                        eventToSend = SessionPropertiesEvent.createCloseEvent(
                            event.sessionId(),
                            ClientControl.CloseReason.CLOSED_BY_CONTROLLER,
                            event.getOldProperties());
                    } else if (closeReason == ClientControl.CloseReason.SESSION_TAKEN_OVER) {
                        // A takeover is reported to this protocol as closed by the client.
                        eventToSend = SessionPropertiesEvent.createCloseEvent(
                            event.sessionId(),
                            ClientControl.CloseReason.CLOSED_BY_CLIENT,
                            event.getOldProperties());
                    } else {
                        eventToSend = event;

                    }
                    // The listener's conversation id is set on every event sent, rewritten or not.
                    // An unrewritten event is modified in place.
                    eventToSend.setContext(clientContext);

                    // One one-way message per event. A batch whose events are all DISCONNECTED
                    // sends nothing.
                    serviceReference.sendOneWay(
                        client::send,
                        eventToSend);
                }
            };
        };
}
