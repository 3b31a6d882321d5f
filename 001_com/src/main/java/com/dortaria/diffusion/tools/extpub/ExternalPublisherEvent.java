/*
 * Base event type for the publisher tool. It defines the integer action codes that controllers and
 * listeners use and predicates that compare getAction() with one of them. Subclasses fix a code in
 * their constructor and add payload fields. Actions pass a code chosen at construction.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.base.gui.BaseEvent;

public class ExternalPublisherEvent extends BaseEvent
{
    private static final long serialVersionUID = 1L;
	/**
	 * Codes 3 to 27 are all distinct, and the controller uses 1 and 2 for exit and about. A new
	 * code must avoid all of these or its events would be mistaken for another kind.
	 */
	public static final int CONNECT = 3,
							 DISCONNECT = 4,
							 BROADCAST_MESSAGE = 5,
							 SEND_SINGLE_MESSAGE = 6,
							 SEND_EXCLUSIVE_MESSAGE = 7,
							 CONNECTION_OK = 8,
							 MESSAGE_SENT = 9,
							 CLIENT_SUBSCRIPTION = 10,
							 DISCONNECTED = 11,
							 CLIENT_MESSAGE_RECEIVED = 12,
							 REGISTER_TOPIC = 13,
							 UNREGISTER_TOPIC = 14,
							 SAVE = 15,
							 LOAD = 16,
							 LOAD_ON_STARTUP = 17,
							 EVENT_MESSAGE_RECEIVED = 18,
							 CLIENT_CLOSED_NOTIFICATION = 19,
							 CLIENT_UNSUBSCRIPTION_NOTIFICATION = 20,
							 COUNT_EVENT = 21,
							 XML_VALID = 22,
							 CLIENT_CONNECTED_NOTIFICATION = 23,
							 INVALID_SUBSCRIPTION_NOTIFICATION = 24,
							 CLIENT_RESOLVED_NOTIFICATION = 25,
							 START = 26,
							 STOP = 27;



	/**
	 * Package-private, so events can only be built inside this package. Any int is accepted as the
	 * action, without a range check.
	 */
	ExternalPublisherEvent (Object source, int action)
	{
		super (source, action);
	}

	public boolean isConnect ()
	{
		return getAction() == CONNECT;
	}

	public boolean isDisconnect ()
	{
		return getAction() == DISCONNECT;
	}

	public boolean isBroadcastMessage ()
	{
		return getAction() == BROADCAST_MESSAGE;
	}

	public boolean isSendSingleMessage ()
	{
		return getAction() == SEND_SINGLE_MESSAGE;
	}

	public boolean isSendExclusiveMessage ()
	{
		return getAction() == SEND_EXCLUSIVE_MESSAGE;
	}

	public boolean isConnectionOK ()
	{
		return getAction() == CONNECTION_OK;
	}

	public boolean isMessageSent ()
	{
		return getAction() == MESSAGE_SENT;
	}

	/**
	 * Tests for CLIENT_SUBSCRIPTION (10), the code that ExternalPublisherClientSubscriptionEvent
	 * uses. No predicate exists for a separate topic-load code.
	 */
	public boolean isTopicLoad ()
	{
		return getAction() == CLIENT_SUBSCRIPTION;
	}

	public boolean isDisconnected ()
	{
		return getAction() == DISCONNECTED;
	}

	public boolean isClientMessageRecieved ()
	{
		return getAction() == CLIENT_MESSAGE_RECEIVED;
	}

	public boolean isEventMessageRecieved ()
	{
		return getAction() == EVENT_MESSAGE_RECEIVED;
	}

	public boolean isRegisterTopic ()
	{
		return getAction() == REGISTER_TOPIC;
	}

	public boolean isUnregisterTopic ()
	{
		return getAction() == UNREGISTER_TOPIC;
	}

	public boolean isSave()
	{
		return getAction() == SAVE;
	}

	public boolean isLoad()
	{
		return getAction() == LOAD;
	}

	public boolean isLoadOnStartup()
	{
		return getAction() == LOAD_ON_STARTUP;
	}

	public boolean isClientClosedNotification()
	{
		return getAction() == CLIENT_CLOSED_NOTIFICATION;
	}
	/**
	 * Codes such as COUNT_EVENT, XML_VALID and START have no predicate here, so callers compare
	 * getAction() directly.
	 */
	public boolean isClientUnsubscriptionsNotification()
	{
		return getAction() == CLIENT_UNSUBSCRIPTION_NOTIFICATION;
	}
}
