/*
 * Mirrors a master's Poker tournaments by subscribing to its topic and replaying what arrives into
 * a local map, then republishing each accepted update to its own clients. The first message from
 * the master is read as a full load, one tournament record per entry, which is the layout
 * PokerPublisher builds for a new subscriber. Each later message carries one action record: its
 * fields are applied to the map and the original message is published unchanged. Local subscribers
 * receive a load message built from the mirrored map.
 */
package com.dortaria.diffusion.demos.publishers.poker;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.HashMap;

/**
 * Mirrors the tournaments of a master server and republishes its updates.
 */
public class PokerPublisherSlave extends Publisher
{
	private static final String TOPIC = "Poker";
	private HashMap<String,Tournament> theTournaments;
	private boolean hasLoaded;

	public PokerPublisherSlave()
	{
		theTournaments = new HashMap<String,Tournament>();
		hasLoaded = false;
	}

	@Override
	public void serverConnected(ServerConnection conn)
	{
	    try
	    {
	        // Subscribes using the topic name followed by //. A failure is only logged, which
	        // leaves this slave without updates over that connection.
	        conn.subscribe(TOPIC + "//");
	    }
	    catch (APIException ex)
	    {
	        getLogger().warning("Unable to subscribe to master", ex);
	    }
	}

	@Override
	public void messageFromServer(ServerConnection conn, TopicMessage message)
	{
		try
		{
			// An APIException from processing is logged here, so one bad message does not escape
			// the server callback. Other exceptions are not caught.
			processMessage(message);
		}
		catch (APIException ex)
		{
			getLogger().warning("Unable to process message from master", ex);
		}
	}

	private void processMessage(TopicMessage message) throws APIException
	{
		String theMessage = message.asString();
		// asString is used only to log the raw message.
		getLogger().advice("Message From Master: " + theMessage );
		if (! hasLoaded)
		{
			// hasLoaded becomes true once any record is read, even one that fails to build a
			// Tournament. An empty first message leaves it false, so the next message is again
			// read as a load.
			while (message.hasRemaining())
			{
				Record tournamentRecord = message.nextRecord();
				try
				{
					Tournament newTourn = new Tournament(tournamentRecord);
					getLogger().advice("Loaded Tournament "
					                   + newTourn.getName());
					theTournaments.put(newTourn.getID(), newTourn);
				}
				catch (APIException ex)
				{
					getLogger().advice(ex.getLocalizedMessage());
				}
				hasLoaded = true;
			}
		}
		else
		{
			// After loading, only the first record is read, and field 0 holds the action code.
			Record messageRecord = message.nextRecord();
			String action = messageRecord.getField(0);
			if (action.equals("R"))
			{
				String theID = messageRecord.getField(1);
				Tournament tourn = (Tournament) theTournaments.get(theID);
				if (tourn != null)
				{
					tourn.setRegistered(messageRecord.getField(2));
				}
				else
				{
					getLogger().advice("Unable to find tournament " + theID);
				}
			}
			else if (action.equals("A"))
			{
				// Fields 1 to 7 of an add are repacked into a seven-field record in Tournament
				// order: id, name, buy-in, limit, status, registered, max players.
				Record newTournRecord = new Record(messageRecord.getField(1),
				                      messageRecord.getField(2),
				                      messageRecord.getField(3),
				                      messageRecord.getField(4),
				                      messageRecord.getField(5),
				                      messageRecord.getField(6),
				                      messageRecord.getField(7));
				Tournament newTourn = new Tournament(newTournRecord);
				theTournaments.put(newTourn.getID(), newTourn);
			}
			else if (action.equals("D"))
			{
				String theID = messageRecord.getField(1);
				if (theTournaments.remove(theID) == null)
				  getLogger().advice("Didn't delete " + theID);
			}
			else if (action.equals("S"))
			{
				Tournament tourn = (Tournament) theTournaments.get(messageRecord.getField(1));
				if (tourn != null)
				{
					tourn.setStatus(messageRecord.getField(2));
				}
				else
				{
					getLogger().advice("Unable to find tournament " + messageRecord.getField(1));
				}
			}
			else
			{
				getLogger().advice("Unknown action message " + action);
				// Returning here skips the republish, so unknown actions never reach local
				// clients.
				return;
			}
			// This is reached for every known action, including updates or deletes whose id was
			// missing locally, so local clients still get the master's message.
			publishMessage(message);
		}
		
	}

	@Override
	protected void subscription(Client client, Topic topic, boolean loaded) throws APIException
	{
		// A load message is sent on every subscription regardless of loaded, and its encoding is
		// left at the default.
		TopicMessage message = topic.createLoadMessage();
		for (Tournament t : theTournaments.values())
			message.putRecords(t.getStateRecord());
		client.send(message);
	}
}
