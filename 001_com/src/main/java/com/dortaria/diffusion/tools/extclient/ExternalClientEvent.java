/*
 * Defines the action codes for tester events, plus boolean tests for most of them. Each event
 * carries one code, read back with getAction.
 */
package com.dortaria.diffusion.tools.extclient;

import com.dortaria.diffusion.base.gui.BaseEvent;

/**
 *
 * Event class.
 *
 * <P>
 */
public class ExternalClientEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    // Constants
    public static final int CONNECT = 3;
    public static final int DISCONNECT = 4;
    public static final int SEND_MESSAGE = 5;
    /**
     * The fixed action of every ExternalClientConnectionEvent.
     */
    public static final int CONNECTION_OK = 6;
    public static final int MESSAGE_SENT = 7;
    public static final int TOPIC_LOAD = 8;
    public static final int DISCONNECTED = 9;
    public static final int MESSAGE_RECEIVED = 10;
    public static final int SUBSCRIBE_TOPIC = 11;
    public static final int UNSUBSCRIBE_TOPIC = 12;
    public static final int OUTBOUND_MESSAGE = 13;
    /**
     * The only action the connection panel's handleEvent acts on; it expects the event to be an
     * ExternalClientPingEvent.
     */
    public static final int PING_RECEIVED = 14;
    /**
     * PING and PING_RECEIVED have no accessor below, so compare getAction directly.
     */
    public static final int PING = 15;

    /**
     * Constructor
     *
     * @param source
     * @param action
     */
    ExternalClientEvent(Object source, int action) {
        // Package-private, so events are built only inside this package; subclasses pass their
        // fixed action here.
        super(source, action);
    }

    // Action Type Accessors
    public boolean isConnect() {
        return getAction() == CONNECT;
    }

    public boolean isDisconnect() {
        return getAction() == DISCONNECT;
    }

    public boolean isSendMessage() {
        return getAction() == SEND_MESSAGE;
    }

    public boolean isConnectionOK() {
        return getAction() == CONNECTION_OK;
    }

    public boolean isMessageSent() {
        return getAction() == MESSAGE_SENT;
    }

    public boolean isTopicLoad() {
        return getAction() == TOPIC_LOAD;
    }

    public boolean isDisconnected() {
        return getAction() == DISCONNECTED;
    }

    public boolean isMessageRecieved() {
        return getAction() == MESSAGE_RECEIVED;
    }

    /**
     * Tests SUBSCRIBE_TOPIC, and isUnregisterTopic tests UNSUBSCRIBE_TOPIC, despite the differing
     * names.
     */
    public boolean isRegisterTopic() {
        return getAction() == SUBSCRIBE_TOPIC;
    }

    public boolean isUnregisterTopic() {
        return getAction() == UNSUBSCRIBE_TOPIC;
    }

    public boolean isOutboundMessage() {
        return getAction() == OUTBOUND_MESSAGE;
    }
}
