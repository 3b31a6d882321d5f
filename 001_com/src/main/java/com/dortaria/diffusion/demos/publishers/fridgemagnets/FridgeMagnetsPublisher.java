/*
 * Keeps a shared board of letter tiles on one topic and lets clients move the tiles. initialLoad
 * must run first. It finds or creates the topic and builds every tile from TILES, each at a random
 * start position. A client that subscribes without the topic loaded gets one load message with a
 * record per tile. A position message from a client updates the stored tile and yields a delta
 * with the same id and coordinates, which is handed to publishExclusiveMessage along with the
 * sending client.
 */
package com.dortaria.diffusion.demos.publishers.fridgemagnets;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.Vector;

public class FridgeMagnetsPublisher extends Publisher {

	private static final String TOPIC = "FridgeMagnets";
	// Tiles are denoted by number of occurrences, background colour, and character
	private static final String[][] TILES = { { "4", "#00FF00", "A" }, { "4", "#00FF00", "E" }, { "4", "#00FF00", "I" }, { "4", "#00FF00", "O" }, { "4", "#00FF00", "U" }, { "3", "#FFFF00", "B" },
			{ "3", "#FFFF00", "C" }, { "3", "#FFFF00", "D" }, { "3", "#FFFF00", "F" }, { "3", "#FFFF00", "G" }, { "3", "#FFFF00", "H" }, { "3", "#FFFF00", "I" }, { "3", "#FFFF00", "J" },
			{ "3", "#FFFF00", "K" }, { "3", "#FFFF00", "L" }, { "3", "#FFFF00", "M" }, { "3", "#FFFF00", "N" }, { "3", "#FFFF00", "O" }, { "3", "#FFFF00", "P" }, { "3", "#FFFF00", "Q" },
			{ "3", "#FFFF00", "R" }, { "3", "#FFFF00", "S" }, { "3", "#FFFF00", "T" }, { "3", "#FFFF00", "U" }, { "1", "#FFFF00", "V" }, { "3", "#FFFF00", "W" }, { "1", "#FFFF00", "X" },
			{ "2", "#FFFF00", "Y" }, { "1", "#FFFF00", "Z" }, { "1", "#FF0000", "-" }, { "1", "#FF0000", "=" }, { "1", "#FF0000", "*" } };

	/**
	 * Set once in initialLoad. subscription uses the topic it is passed, while updateTiles builds
	 * its deltas from this field.
	 */
	private Topic theTopic;
	/**
	 * A tile's index in this list equals its numeric id, because ids are assigned from 0 in
	 * insertion order. updateTiles relies on this to find a tile by id.
	 */
	private Vector<Tile> theTiles;

	@Override
  protected void initialLoad() throws APIException {

		theTopic = getTopic( TOPIC );

		if ( theTopic == null ) {
			theTopic = addTopic( TOPIC );
		}

		theTiles = new Vector<Tile>();

		int tileCount = 0;
		// Expands each row into count tiles. A (count 4) gives ids 0 to 3 and E then gives 4 to 7;
		// across all of TILES this yields 88 tiles, ids 0 to 87.
		for ( int i = 0; i < TILES.length; i++ ) {
			String[] tileData = TILES[ i ];
			int count = Integer.parseInt( tileData[ 0 ] );
			for ( int j = 0; j < count; j++ ) {
				// Post-increment makes the first id "0". The Tile constructor picks X in 10..379
				// and Y in 10..579, so a raw X of 3 becomes 13.
				Tile tile = new Tile( tileCount++ + "" );
				tile.setBackgroundString( tileData[ 1 ] );
				tile.setCharacter( tileData[ 2 ] );
				theTiles.add( tile );
			}
		}

	}

	@Override
  protected void subscription( Client client, Topic topic, boolean loaded ) throws APIException {
		// Each record's fields are id, x, y, colour and character, in list order, so id 0 comes
		// first.
		if ( !loaded ) {
			// Send the initial state to the client.
			final TopicMessage message = topic.createLoadMessage();

			for ( Tile tile : theTiles ) {
				message.putRecord( tile.getId(), Integer.toString( tile.getX() ), Integer.toString( tile.getY() ), tile.getBackgroundString(), tile.getCharacter() );
			}
			
			client.send( message );
		}
	}

	@Override
	protected void messageFromClient(TopicMessage message, Client client) throws APIException {
		TopicMessage returnMessage = updateTiles(message);
		// Null means the message could not be processed and has already been logged, so nothing is
		// sent.
		if(returnMessage != null) {
			publishExclusiveMessage(returnMessage,client);
		}
	}

	private TopicMessage updateTiles(TopicMessage message) {

		try {
			// Expects three fields in order: tile id, x and y.
			String id = message.nextField();
			String x = message.nextField();
			String y = message.nextField();
			try {
				// An id beyond the list makes get throw, and the outer catch logs that and returns
				// null. A non-numeric id, x or y is caught by the inner catch.
				int vectorIndex = Integer.parseInt(id);
				Tile tile = theTiles.get(vectorIndex);
				if(tile == null) {
					getLogger().warning("FridgeMagnets: Can't process " + message);
					return (null);
				}
				tile.setX(Integer.parseInt(x));
				tile.setY(Integer.parseInt(y));				
			} catch(NumberFormatException e) {
				getLogger().warning("FridgeMagnets: Can't process " + message);
				return (null);
			}

			TopicMessage returnMessage = theTopic.createDeltaMessage();
			// The delta echoes the client's strings exactly as received.
			returnMessage.putFields(id,x,y);
			
			return returnMessage;

		} catch(Exception e) {
			getLogger().warning("FridgeMagnets: Can't process " + message, e);
		}

		return null;
	}

}
