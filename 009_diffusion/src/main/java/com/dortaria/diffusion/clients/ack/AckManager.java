package com.dortaria.diffusion.clients.ack;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.AckListener;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.logs.Logs;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Mananger for ACK Messages
 * 
 * Maintain a list of ACK Messages indexed by unique ID
 * Send notification of any ACK message which has not received
 * a response within its timeout. Once this notification
 * has been sent the ACK will be removed from the manager's list.
 */
public final class AckManager
{
	/**
	 * 	Singleton instance
	 */
	private static volatile AckManager theInstance = null;
	
	/** Last delivered ack number */
	private int theAckNumber = 0;	
	
	/** Collection of all active Ack Messages indexed by string ID */
	private Map<String, Ack> theAcks;
	
	/**
	 * Private constructor
	 */
	private AckManager()
	{
		theAcks = new HashMap<String, Ack>();
	}

	/** Get the singleton instance */
	private static AckManager instance()
	{
		// Lazy creation. The second check inside the lock stops two racing threads from each
		// creating a manager.
		if (theInstance == null)
		{
			synchronized (AckManager.class)
			{
				if (theInstance == null)
				{
					theInstance = new AckManager();
				}
			}
		}
		return theInstance;
	}

	/** 
	 * Get the next message ID in the form of a string
	 * Return type:  String of an integer to base 32
	 * @return a unique String message ID
	 */
	public static String nextMessageId()
	{
		// IDs start at "1" and count up in base 32. For example, 32 gives "10" and 33 gives "11".
		return instance().nextMessageIdImpl();
	}

	/** 
	 * Get the next message ID in the form of a string
	 * Return type:  String of an integer to base 32
	 * @return a unique String message ID
	 */
	private synchronized String nextMessageIdImpl()
	{
		// Make the number unique
		//
		theAckNumber++;

		// Change number to base 32 to shorten it
		//
		return Integer.toString(theAckNumber, 32);
	}


	/**
	 * @param aId ID of ACK used to correlate the ACK messages
	 * @param aListener Listener for ACK
	 * @param aTimeout time until ACK times out in mSecs
	 * @throws APIException if the ID is a duplicate or the timeout can't be scheduled
	 */
	public static void createAck(String aId, AckListener aListener, long aTimeout)  throws APIException
	{
		instance().createAckImpl(aId, aListener, aTimeout);
	}

	/**
	 * @param aId ID of ACK used to correlate the ACK messages
	 * @param aListener Listener for ACK
	 * @param aTimeout time until ACK times out in mSecs
	 * @throws APIException if the ID is a duplicate or the timeout can't be scheduled
	 */
	private synchronized void createAckImpl(String aId, AckListener aListener, long aTimeout)  throws APIException
	{
		// The duplicate check comes before construction, so a rejected ID never schedules a timer.
		if ( theAcks.containsKey(aId) )
		{
			throw new APIException("Duplicate Ack Message - " + aId);
		}
		else
		{
			// The Ack schedules its timeout while this lock is held. Even with a very short
			// timeout, its removeAck blocks until this put completes, so removal can't come before
			// insertion.
			theAcks.put(aId, new Ack(aId, aListener, aTimeout));
		}
	}

	/**
	 * Add client to message ACK
	 * @param aId ID of ACK used to correlate the ACK messages
	 * @param aClient client to send ACK to 
	 */
	public static void sendAck(String aId, TopicClient aClient)
	{
		instance().sendAckImpl(aId, aClient);
	}
	
	/**
	 * Add client to message ACK
	 * @param aId ID of ACK used to correlate the ACK messages
	 * @param aClient client to send ACK to 
	 */
	private synchronized void sendAckImpl(String aId, TopicClient aClient)
	{
		Ack ackMessage = theAcks.get(aId);
		// A missing entry means the ID has already timed out, was never created, or was cleared by
		// closedown. The client is then not tracked.
		if ( ackMessage == null )
		{
			Logs.getLogger().severe(
					"Attempt to send message '" + aId + "' to client '" + aClient + 
					"' when ACK timeout has already expired - " +
					"timeout was probably too short"
			);
		}
		else
		{
			ackMessage.addClient(aClient);
		}
	}
	
	/**
	 * Remove client from message ACK
	 * @param aId ID of ACK used to correlate the ACK messages
	 * @param aClient client which has acknowledged ACK 
	 */
	public static void receiveAck(String aId, TopicClient aClient)
	{
		instance().receiveAckImpl(aId, aClient);
	}
	
	/**
	 * Remove client from message ACK
	 * @param aId ID of ACK used to correlate the ACK messages
	 * @param aClient client which has acknowledged ACK 
	 */
	private synchronized void receiveAckImpl(String aId, TopicClient aClient)
	{
		Ack ackMessage = theAcks.get(aId);
		// Acknowledgements for unknown or expired IDs are silently ignored.
		if ( ackMessage != null )
		{
			ackMessage.removeClient(aClient);
		}
	}
	
	/**
	 * Remove ACK from list
	 * Package level visibility only
	 * @param aId ID of ACK used to correlate the ACK messages
	 */
	static void removeAck(String aId)
	{
		instance().removeAckImpl(aId);
	}

	/**
	 * Remove ACK from list
	 * @param aId ID of ACK used to correlate the ACK messages
	 */
	private synchronized void removeAckImpl(String aId)
	{
		// Removing an absent ID is a no-op, so a repeated timeout or a removal after closedown
		// does no harm.
		theAcks.remove(aId);
	}
	
	/**
	 * Schedule a background task
	 * @param aTask task to schedule
	 * @param aTimeout Time in mSecs
	 * @return the handle for the new scheduled task
	 * @throws APIException if the task can't be scheduled
	 */
	static ScheduledFuture<?> scheduleAck(Ack aTask, long aTimeout) throws APIException
	{
		// The timeout is always interpreted as milliseconds.
		return ThreadService.scheduleBackgroundTask(aTask, aTimeout, TimeUnit.MILLISECONDS);
	}
	
	/** Shut down the ack timer service */
	public static void closedown()
	{
		instance().closedownImpl();
	}
	
	/** Shut down the ack timer service */
	private synchronized void closedownImpl()
	{
		// Each timer is cancelled so no listener fires after closedown. Clearing the map lets the
		// same IDs be created again later.
		for (Ack ack : theAcks.values())
		{
			ack.cancel();
		}
		theAcks.clear();
	}
	
}
