/*
 * Publishes FX rates and news under a "Trader" topic tree and forwards client trade requests to
 * rate engines. initialLoad builds the root, news, instruments and SpotOnly topics. It also loads
 * the rate engines named in properties by reflection and sets up an optional RSS feed;
 * publisherStarted starts these and publisherRemoved stops them. Engines call fxRateRegistered to
 * create one topic per rate and notifyRateUpdate to publish price deltas. theRatesMap links rate
 * names to the state each rate topic holds.
 */
package com.dortaria.diffusion.demos.publishers.trader;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.PropertyHandler;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.buffers.Buffers;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.message.TopicMessageComparator;
import com.dortaria.diffusion.api.message.TopicMessageComparators;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicLoader;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.demos.publishers.trader.rates.FxRate;
import com.dortaria.diffusion.demos.publishers.trader.rates.FxRateListener;
import com.dortaria.diffusion.demos.publishers.trader.rates.RateEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Trade displays tree of large list
 *
 */
public final  class   TraderPublisher extends Publisher implements FxRateListener
{
    public  static final   String     ROOT_TOPIC = "Trader";
    public  static final   String     NEWS_TOPIC=ROOT_TOPIC+"/News";
    public  static final   String     INSTRUMENT_TOPIC=ROOT_TOPIC+"/Instruments";
    public  static final   String     SPOT_ONLY = "SpotOnly";
    
    
    /**
     * Looked up first and only added if the topic tree does not already contain it.
     */
    private         Topic       theRootTopic=null;
    private         Vector<RateEngine>  theRatesEngines=new Vector<RateEngine>();
    private         TraderNewsFeed      theNewsFeed;
    
    /**
     * Keyed by the engine's rate name; notifyRateUpdate ignores any name not registered here.
     */
    private HashMap<String, PublisherFxRate> theRatesMap=new HashMap<String, PublisherFxRate>();
    private InstrumentData                   theInstrumentData;
    /**
     * Holds only rates whose tenor is exactly "SPOT"; the SpotOnly topic loader reads this list.
     */
    private ArrayList<PublisherFxRate>       theSpotRates=new ArrayList<PublisherFxRate>();
    
    final static  String     LARGE_POOL = "large";
    final static  String     SMALL_POOL = "small";
    
    /**
     * For example, two deltas that both carry header "1" compare equal even when their bid values
     * differ, because only the action code is compared.
     */
    static TopicMessageComparator  MESSAGE_COMPARATOR = new TopicMessageComparator()  {

        // Messages are considered equal when their first headers match
        @Override
        protected boolean equalsTopicMessage(TopicMessage message1, TopicMessage message2)
        {
            if (message1.getHeader(0).equals(message2.getHeader(0)))
            {
                return true;
            }
            return false;
        }

    };

   
    @Override
    protected void initialLoad() throws APIException
    {
        theRootTopic=getTopic(ROOT_TOPIC);
        if (theRootTopic==null)
        {
            theRootTopic=addTopic(ROOT_TOPIC);
        }
        // The attached RootData builds the root load message from whatever child topics exist when
        // a client subscribes.
        theRootTopic.attach(new RootData(ROOT_TOPIC));
        
        
        NewsData      news=new NewsData(NEWS_TOPIC);
        addTopic(NEWS_TOPIC, news);
        
        
        theInstrumentData = new InstrumentData(INSTRUMENT_TOPIC);
        addTopic(INSTRUMENT_TOPIC, theInstrumentData);
        
        
        addTopic(SPOT_ONLY);
        
        // Each SpotOnly subscriber gets one load message, with a record per spot rate holding the
        // instrument, the currency pair and the rate's topic name.
        addTopicLoader(new TopicLoader () {

            public boolean load(TopicProvider provider, TopicClient client, Topic topic) throws APIException
            {
                TopicMessage    msg=createLoadMessage(SPOT_ONLY, Buffers.getPool(LARGE_POOL));
                PublisherFxRate rate;

                for (int i=0;i<theSpotRates.size();i++)
                {
                    rate=theSpotRates.get(i);
                    msg.putRecords(new Record(rate.getInstrument(),
                                              rate.getCurrencyPair(),
                                              rate.getTopicName()));
                }
                client.send(msg);
                return true;
            }

        }, SPOT_ONLY);
        
        
        // Set up the rate engines

        PropertyHandler properties = Utils.loadProperties("TraderPublisher.properties");

        // Each listed name points to a class-name property; the name "sim", for example, is looked
        // up as "rate.engine.sim.class".
        List<String>    rateEngines      = properties.getListProperty("rate.engines");
        RateEngine      rateEngine;
        
        for (String rateEngineName: rateEngines)
        {
            try
            {
                String className=properties.getProperty("rate.engine."+rateEngineName+".class");
                
                rateEngine=null;
                
                try
                {
                    // The class needs an accessible no-argument constructor and must implement
                    // RateEngine. A missing class is logged as not on the classpath and any other
                    // failure is logged by the outer handler. Either way, loading moves on to the
                    // next engine.
                    Class<?>  clazz=Class.forName(className);
                    rateEngine = (RateEngine)clazz.newInstance();
                    rateEngine.setRateListener(this);
                    rateEngine.setLogger(this.getLogger());
                    theRatesEngines.add(rateEngine);
                } catch (ClassNotFoundException  ex)
                {
                    getLogger().warning("Requested engine "+rateEngineName+ " not on classpath");
                }

            } catch (Exception ex)
            {
                getLogger().warning("TraderPublisher: Unable to load rate engine ", ex);
            }
        }
        

        // See if we have RSS news feeds
        if (properties.getProperty("news.feed.rss")!=null)
        {
            try
            {
                theNewsFeed=new TraderNewsFeed(this, properties, news);
            } catch (Exception ex)
            {
                getLogger().warning("News Failure ", ex);
                theNewsFeed=null;
            }
        }
        
       
    }
    

    @Override
    protected void publisherStarted() throws APIException
    {
        // Engines are started before the news feed, in the order they were loaded.
        Iterator<RateEngine>  iter=theRatesEngines.iterator();
        while (iter.hasNext())
        {
            iter.next().start();
        }
        
        if (theNewsFeed!=null)
        {
            theNewsFeed.start();
        }
    }
    
    Topic  getTraderTopic()
    {
        return theRootTopic;
    }
    
    @Override
    protected void subscription(Client client, Topic topic, boolean loading) throws APIException
    {

        if (loading)
        {
            // Already loaded by a topic loader
            return;
        }

        // When the subscription is not a topic load, the topic's attachment, if present, must be a
        // TraderTopicData. Its full load message goes to this client only.
        Object  attachment=topic.attachment();
        if (attachment!=null)
        {
            TraderTopicData   ttd=(TraderTopicData)attachment;
            client.send(ttd.generateLoadMessage());
        }
    }


    @Override
    protected void messageFromClient(TopicMessage  msg, Client client) throws APIException
    {
        String        strMessage=msg.asString();
        getLogger().advice("Message from client "+strMessage);
        
        getLogger().advice("Got trade "+strMessage);
        TradeTicket                   ticket = new TradeTicket(client, msg);
        Iterator<RateEngine>          enums=null;
        
        // Every loaded engine receives the same ticket instance, in load order.
        enums=theRatesEngines.iterator();
        while (enums.hasNext())
        {
            enums.next().submitTicket(ticket);
        }        
    }
    

    @Override
    protected void publisherRemoved() throws APIException
    {
        Iterator<RateEngine>  iter=theRatesEngines.iterator();
        
        while (iter.hasNext())
        {
            iter.next().stop();
        }
        
        if (theNewsFeed!=null)
        {
            theNewsFeed.close();
        }

    }
    
    

    // ================ Fx Rate Listener Methods =============================
    
    public void fxRateRegistered(FxRate rate)
    {
        try
        {
            // The topic name comes from getDiffusionTopicName, which uses only the copied rate
            // fields, so the topic can be created before setTopic is called.
            PublisherFxRate pubRate = new PublisherFxRate(rate);
            theRatesMap.put(rate.getRateName(), pubRate);
            
            Topic           t=this.addTopic(pubRate.getDiffusionTopicName(), pubRate);
            // Using a special comparator
            TopicMessageComparators.setComparator(t.getName(), MESSAGE_COMPARATOR);
            // setTopic must precede any generateDelta call that reaches this rate through
            // notifyRateUpdate.
            pubRate.setTopic(t);
            
            // Records the rate under its instrument, creating the instrument topic the first time
            // that instrument appears.
            theInstrumentData.addRate(pubRate);
            
            // For demonstration we can use the spot filtered topic selector
            if (pubRate.getTenor().equals("SPOT"))
            {
                theSpotRates.add(pubRate);
            }
           
        } catch (Exception ex)
        {
            // Failures are logged and not passed back to the engine.
            getLogger().warning("TraderPublisher: Unable to register rate "+rate.getRateName(), ex);
        }
        
    }

 

    public void notifyRateUpdate(FxRate rate)
    {
        
        PublisherFxRate   stateRate=theRatesMap.get(rate.getRateName());
        
        if (stateRate!=null)
        {
            try 
            {
                // generateDelta also updates the stored prices. It returns null when nothing
                // changed or nobody is subscribed, and then nothing is published.
                TopicMessage  deltaUpdate=stateRate.generateDelta(rate);
                if (deltaUpdate!=null)
                {
                    publishMessage(deltaUpdate);
                }
            }
            catch (APIException  ex)
            {
                getLogger().warning("TraderPublisher: Unable to send rate delta ["+rate.getRateName()+"]", ex);

            }
        }
    }

}
