/*
 * Connects one stress-test client to the server over plain TCP. connect passes this object and the
 * host and port details straight to the connection's constructor, then subscribes to the
 * configured topic and stores the returned client ID. getClientType labels the client as External
 * Client.
 */
package com.dortaria.diffusion.stresstest.testconnector;

import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.api.connection.TCPServerDetails;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.properties.StressTestProperties;

public class NetClient extends APIClient {

  public NetClient(String host, int port, int threadNumber,long maxMessages) throws DiffusionException {
    super(host, port, threadNumber, maxMessages);
  }

  @Override
  public void connect() throws Exception {
    TCPServerDetails aDetails = new TCPServerDetails(getHost(), getPort());

    aDetails.setInputBufferSize(65536);

    // Create the TCP client connection to the server, using the TCP server details.
    theClient = new ExternalClientConnection(this, aDetails);
    // Every client reads the same configured topic, so all of them subscribe alike.
    TopicSet aSet = new TopicSet(StressTestProperties.getTopic());

    // and connect using the TopicSet
    setClientID(theClient.connect(aSet));
  }

  @Override
  public String getClientType() {
    return "External Client";
  }
}
