package com.dortaria.diffusion.stresstest.testconnector;

import com.dortaria.diffusion.api.client.ExternalClientConnection;
import com.dortaria.diffusion.api.connection.HTTPServerDetails;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.properties.StressTestProperties;

public class HttpClient extends APIClient {

  public HttpClient(String host, int port, int threadNumber, long maxMessages) throws DiffusionException {
    super(host, port, threadNumber, maxMessages);
  }

  @Override
  public void connect() throws Exception {
    HTTPServerDetails aDetails = new HTTPServerDetails("http://" + getHost() + ":" + getPort());

    // 65536 bytes, the same input buffer size NetClient uses.
    aDetails.setInputBufferSize(65536);

    // Create the HTTP client connection to the server, using the HTTP server details.
    theClient = new ExternalClientConnection();
    theClient.setDefaultListener(this);
    theClient.setServerDetails(aDetails);

    TopicSet aSet = new TopicSet(StressTestProperties.getTopic());

    // and connect using the TopicSet
    setClientID(theClient.connect(aSet));
  }

  @Override
  public String getClientType() {
    return "HTTP Client";
  }
}
