/*
 * Mirrors rate topics from another Diffusion server. On connecting it subscribes to the configured
 * topic selection. For each topic load it creates a local topic with a PublisherFxRate; for each
 * delta it updates that state and republishes the same message locally. Its own subscribers get a
 * load message built from the mirrored state. Disconnecting removes the Trader root topic.
 */
package com.dortaria.diffusion.demos.publishers.trader;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.message.TopicMessageComparators;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.demos.publishers.trader.rates.FxRate;

import java.util.StringTokenizer;

/**
 * Slave side of publisher demo. Allows messages to be passed from one Diffusion server
 * to another
 */
public class TraderSlavePublisher extends Publisher
{
    @Override
    public void  serverConnected(ServerConnection server) throws APIException
    {
        String  subscription=getProperty("subscription");
        server.subscribe(subscription);
    }
    
    
    @Override
    public void messageFromServer(ServerConnection server,
            TopicMessage message) throws APIException
    {
        if (message.isTopicLoad())
        {
            processLoad(message);
        } else
        {
            processDelta(message);
        }

    }
    
    private void  processLoad(TopicMessage message) throws APIException
    {
        // Assuming the "/" topic doesn't change. Not going to worry about it for
        // this example!
        
        String        topicName=message.getTopicName();
        // The topic name needs at least three "/" parts, read as instrument, currency pair and
        // tenor, as in "FX_Major/EUR_USD/SPOT". With fewer parts, nextToken throws
        // NoSuchElementException.
        StringTokenizer tok=new StringTokenizer(topicName, "/");
        
        FxRate          fxRate = new FxRate();
        fxRate.setInstrument(tok.nextToken());
        fxRate.setCurrencyPair(tok.nextToken());
        fxRate.setTenor(tok.nextToken());
        // The load carries ask then bid, the order PublisherFxRate.generateLoadMessage writes
        // them.
        fxRate.setAskAllIn(message.nextField());
        fxRate.setBidAllIn(message.nextField());

        PublisherFxRate publisherFxRate = new PublisherFxRate(fxRate);
        Topic       topic = addTopic(topicName);
        publisherFxRate.setTopic(topic);
        // Uses the same comparator as TraderPublisher, so local deltas also compare by their
        // action header.
        TopicMessageComparators.setComparator(topic.getName(), TraderPublisher.MESSAGE_COMPARATOR);
        topic.attach(publisherFxRate);
    }
    
    
    private void processDelta(TopicMessage message) throws APIException
    {
        String        topicName=message.getTopicName();
        
        Topic         topic = getTopic(topicName);
        if (topic==null)
        {
            // A delta that arrives before its topic's load is treated as an error, not silently
            // dropped.
            throw new APIException("Delta received for unknown topic "+topicName);
        }
        
        PublisherFxRate  data=(PublisherFxRate)topic.attachment();
        if (data!=null)
        {
            data.update(message);
            // update consumed the fields with nextField, so the message is rewound before being
            // published unchanged.
            message.rewind();
            publishMessage(message);
        }
    }

    
    
    @Override
    public void  serverDisconnected(ServerConnection server) throws APIException
    {
        removeTopic(TraderPublisher.ROOT_TOPIC);
    }
    

  
    @Override
    protected void subscription(Client client, Topic topic, boolean loading) throws APIException
    {
        // The load message is sent whether or not loading is set, unlike
        // TraderPublisher.subscription.
        PublisherFxRate       rate=(PublisherFxRate)topic.attachment();
        if (rate!=null)
        {
            client.send(rate.generateLoadMessage());
        }
    }
}
