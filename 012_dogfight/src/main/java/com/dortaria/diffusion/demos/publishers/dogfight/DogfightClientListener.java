/*
 * Reacts to a client disconnecting: the player is first removed from the publisher's state. Then a
 * player-topic delta with header X and the client's ID is passed to publishExclusiveMessage
 * together with that client. API errors are printed, not rethrown.
 */
package com.dortaria.diffusion.demos.publishers.dogfight;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.DefaultClientListener;

/**
 * Client listener for the Dogfight Publisher
 */

public class DogfightClientListener extends DefaultClientListener
{
  private DogfightPublisher thePublisher;
  
  public DogfightClientListener(DogfightPublisher publisher)
  {
    thePublisher = publisher;
  }
  
  public void clientClosed(Client client)
  {
    thePublisher.removePlayer(client.getClientID());
    try
    {
      TopicMessage playerLeftMsg = 
        thePublisher.getTopic(DogfightPublisher.PLAYER_TOPIC).
          createDeltaMessage();
      
      playerLeftMsg.setHeaders(new String[] { "X" });
      playerLeftMsg.put(new String[] { client.getClientID() });
      
      thePublisher.publishExclusiveMessage(playerLeftMsg, client);
    }
    catch (APIException ex)
    {
      ex.printStackTrace();
    }
  }
}
