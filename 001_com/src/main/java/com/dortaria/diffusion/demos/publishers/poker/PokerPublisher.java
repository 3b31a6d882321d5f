/*
 * Keeps an in-memory set of poker tournaments fed by an event publisher and republishes their
 * changes on the Poker topic. The first event message is a bulk load of tournaments. Each later
 * message is a single action (R, A, D or S) that changes the map and goes out as a delta carrying
 * the same action code. A new subscriber gets a compressed load message built from every
 * tournament's state record.
 */
package com.dortaria.diffusion.demos.publishers.poker;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * This class demonstrates publishing into topics from an Event Publisher.
 */
public class PokerPublisher extends Publisher
{
	private static final String TOPIC = "Poker";
	private HashMap<String,Tournament> theTournaments;
	/**
	 * This becomes true once a load message yields at least one token. Until then, every event
	 * message is parsed as a bulk load.
	 */
	private boolean hasLoaded;

	public PokerPublisher()
	{
		theTournaments = new HashMap<String,Tournament>();
		hasLoaded = false;
	}

	@Override
	protected void messageFromEventPublisher(EventConnection conn, TopicMessage message) throws APIException
	{

		String theMessage = message.asString();
		if (! hasLoaded)
		{
			// Tournaments in a load message are separated by ';', and each is a comma-separated
			// Tournament string. One that fails to parse is logged and skipped, and the rest still
			// load.
			StringTokenizer st = new StringTokenizer(theMessage, ";");
			while (st.hasMoreTokens())
			{
				String tournamentStr = st.nextToken();
				try
				{
					Tournament newTourn = new Tournament(tournamentStr);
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
			TopicMessage update = getTopic(TOPIC).createDeltaMessage();
			StringTokenizer st = new StringTokenizer(theMessage, ",");
			// Every action message starts with an action code and a tournament id. With fewer than
			// two comma tokens, nextToken throws NoSuchElementException.
			String action = st.nextToken();
			String theID = st.nextToken();
			if (action.equals("R"))
			{
				Tournament tourn = (Tournament) theTournaments.get(theID);
				if (tourn != null)
				{
					tourn.setRegistered(st.nextToken());
					update.putFields("R", tourn.getID(), tourn.getRegistered());
					publishMessage(update);
				}
				else
				{
					getLogger().advice("Unable to find tournament " + theID);
				}
			}
			else if (action.equals("A"))
			{
				// substring(2) drops the one-character action and its comma, so
				// A,7,Main,10,NL,Open,0,9 becomes 7,Main,10,NL,Open,0,9 for the parser. A
				// malformed string throws APIException out of this method.
				Tournament newTourn = new Tournament(theMessage.substring(2, theMessage.length()));
				theTournaments.put(newTourn.getID(), newTourn);
				// The fields after the action follow the Tournament constructor's order, so a
				// receiver can rebuild the tournament from fields 1 to 7.
				update.putFields("A", newTourn.getID(), newTourn.getName(),
				                 newTourn.getBuyIn(), newTourn.getLimit(),
				                 newTourn.getStatus(),
				                 newTourn.getRegistered(),
				                 newTourn.getMaxPlayers());
				publishMessage(update);
			}
			else if (action.equals("D"))
			{
				// The delete is published even when the id was not in the map.
				if (theTournaments.remove(theID) == null)
					getLogger().advice("Didn't delete " + theID);
				update.putFields("D", theID);
				publishMessage(update);
			}
			else if (action.equals("S"))
			{
				// A status change for an unknown id is dropped without logging or publishing.
				Tournament tourn = (Tournament) theTournaments.get(theID);
				if (tourn != null)
				{
					tourn.setStatus(st.nextToken());
					update.putFields("S", tourn.getID(), tourn.getStatus());
					publishMessage(update);
				}
			}
			else
			{
				getLogger().advice("Unknown action message " + action);
			}
		}
	}

	@Override
	protected void subscription(Client client, Topic topic, boolean loaded) throws APIException
	{
		// A load message is sent on every subscription, whatever the value of loaded.
		TopicMessage message = topic.createLoadMessage();
		for (Tournament t : theTournaments.values())
			message.putRecords(t.getStateRecord());
		message.setEncoding(Encoding.COMPRESS);
		client.send(message);
	}
}
