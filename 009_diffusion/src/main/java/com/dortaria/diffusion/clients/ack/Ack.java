package com.dortaria.diffusion.clients.ack;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.APILogs;
import com.dortaria.diffusion.api.message.AckListener;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.topic.TopicClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * Contains the client list for an ACK Message.
 * Start a scheduled task to send notification if ACK fails
 */
class Ack implements RunnableTask
{
	/**
	 * ID of message
	 */
	private String theId;

	/**
	 * Listener to notify
	 */
	private AckListener theListener;

	/**
	 * List of clients waiting for ACK response
	 */
	private List<TopicClient> theClients = new ArrayList<TopicClient>();

	/**
	 * Currently scheduled timer event
	 */
	private ScheduledFuture<?> theFuture;

	/** Constructor
	 * 
	 * @param aId ID of ACK Message
	 * @param aListener Listener to notify
	 * @param aTimeout Timeout of ack in mSecs
	 * @throws APIException if the timeout can't be scheduled
	 */
	Ack(String aId, AckListener aListener, long aTimeout) throws APIException
	{
		// Both fields are set before scheduling because run() reads them and may fire on another
		// thread as soon as the timeout elapses.
		theId = aId;
		theListener = aListener;
		// A timeout that can't be scheduled throws out of the constructor, so the manager never
		// stores this Ack.
		theFuture = AckManager.scheduleAck(this, aTimeout);
	}

	/**
	 * Add a client to the message ACK
	 * @param aClient Client waiting for response
	 */
	synchronized void addClient(TopicClient aClient)
	{
		theClients.add(aClient);
	}

	/**
	 * Remove a client from the message ACK
	 * @param aClient Client which has responded
	 */
	synchronized void removeClient(TopicClient aClient)
	{
		theClients.remove(aClient);
	}

	/*
	 * @see com.dortaria.diffusion.api.threads.RunnableTask#run()
	 */
	/**
	 * Called when timeout expires
	 * Remove from Ack Manager then notify waiting clients
	 */
	@Override
	public void run()
	{
		// The manager lock is taken here, outside this Ack's lock. The manager holds its own lock
		// when calling addClient and removeClient, so nesting them the other way round here could
		// deadlock. After removal, a late sendAck for this ID only logs and a late receiveAck is
		// ignored.
		AckManager.removeAck(theId);
		synchronized(this)
		{
			// An empty list means every client acknowledged, so nothing is reported.
			if (!theClients.isEmpty())
			{
				// Scrub out all clients that are no longer connected
				//
				List<TopicClient> theStillConnected = new ArrayList<TopicClient>();

				for ( TopicClient theClient : theClients )
				{
					if ( theClient.isConnected() )
					{
						theStillConnected.add(theClient);
					}
				}
				// The listener is called only when at least one unacknowledged client is still
				// connected.
				if ( !theStillConnected.isEmpty() )
				{	
					// A listener failure is logged and swallowed so it never propagates out of the
					// timer task.
					try
					{
						theListener.messageNotAcknowledged(theId, theStillConnected);
					}
					catch(Exception ex)
					{
						APILogs.getLogger().severe("Exception in ACK listener " + theListener + " messageNotAcknoledged method");
					}
				}
			}
		}
	}
	
	/** Cancel any outstanding timeout */
	void cancel()
	{
		// Passing true may interrupt a run() already in progress. This does not remove the Ack
		// from the manager.
		theFuture.cancel(true);
	}
}
