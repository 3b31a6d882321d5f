/*
 * Keeps one InstrumentReference per instrument and builds the instruments topic's load message
 * from them. TraderPublisher.fxRateRegistered passes each new rate to addRate. On an instrument's
 * first rate, addRate creates the reference and a per-instrument topic. Every rate then has its
 * topic name recorded under that reference. generateLoadMessage emits one record per instrument,
 * listing those names.
 */
package com.dortaria.diffusion.demos.publishers.trader;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.TopicInvalidException;

import java.util.Collection;
import java.util.HashMap;

/**
 * A topic used to maintain a list of instruments of a particular type (FX)
 */
final class InstrumentData extends TraderTopicDataImpl
{
    /**
     * Keyed by the instrument string exactly as the rate reports it, before any dots are replaced.
     */
    private HashMap<String, InstrumentReference>  theInstruments;
    
    InstrumentData(String topicName)
    {
        super(topicName);
        theInstruments=new HashMap<String, InstrumentReference>(); 
    }
    
    void addRate(PublisherFxRate rate) throws TopicInvalidException
    {
        InstrumentReference ref=theInstruments.get(rate.getInstrument());
        // Only the first rate for an instrument creates a reference and a topic; later rates for
        // it just add a child name.
        if (ref==null)
        {
            ref = new InstrumentReference(rate.getInstrument());
            theInstruments.put(rate.getInstrument(), ref);
            
            Publisher p=Publishers.getPublisherForTopic(this.getTopic());
            // The topic name is the instrument with every dot turned into an underscore, so
            // "FX.Major" becomes "FX_Major". It is passed with this topic to the publisher that
            // owns this topic.
            p.addTopic(rate.getInstrument().replaceAll("\\.","_"), this.getTopic());
        }
        
        ref.addChild(rate.getDiffusionTopicName());
    }
    
    @Override
    public void update(TopicMessage message) throws APIException
    {
        // Not used
    }
    
    @Override
    public TopicMessage generateLoadMessage() throws APIException
    {

        TopicMessage message = createLoadMessage("large");
        
        Collection<InstrumentReference> refs=theInstruments.values();
        // HashMap iteration order is unspecified, so the records may come out in any instrument
        // order.
        for (InstrumentReference reference: refs)
        {
            reference.populateLoadMessage(message);
        }
        return message;
    }

}
