package com.dortaria.diffusion.demos.publishers.trade;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.DefaultClientListener;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.SimpleTopicLoader;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.whois.WhoIsDetails;

/**
 * This publisher is for this mini trade grid
 */
public final class MiniTradePublisher extends BaseTradePublisher
{

	private static final String CHART_TOPIC = "MiniTradeChart";
	private Topic theChartTopic;

	@Override
	protected void initialLoad() throws APIException
	{
		//Add the stocks
		addStock("S&P 500", 1541.57);
		// List order fixes each stock's index, which is the key used in delta records and in chart
		// requests.
		addStock("E-MINI", 2044.00);
		addStock("NSDQ100", 2036.33);
		addStock("E-NASDAQ", 2036.33);
		addStock("E-ND CMP", 2690.58);
		addStock("BIOTECH", 813.90);
		addStock("NIKKEI", 18002.03);
		addStock("NK YEN", 15805.00);
		//The load will add the stock data to the topic
		addTopicLoader(new SimpleTopicLoader()
		{
			@Override
			protected void populateMessage(TopicMessage aMessage) throws APIException
			{
				// Load records are keyed by stock name, while delta records from addStockToMessage
				// are keyed by index.
				int size = getStocks().size();
				Stock stock = null;
				for (int i = 0; i < size; i++)
				{
					stock = getStocks().elementAt(i);
					// Field order after the key is price, time, change, min, max. It must match
					// addStockToMessage.
					aMessage.putRecord(stock.getName(), Double.toString(stock.getPrice()), stock.getTime(), Double
						.toString(stock.getNetChange()), Double.toString(stock.getMin()), Double.toString(stock
						.getMax()));
				}
			}
		}, TRADE_TOPIC);

		Publishers.addEventListener(new DefaultClientListener()
		{
			@Override
			public void clientResolved(Client aClient)
			{
				WhoIsDetails details = aClient.getWhoIsDetails();
				getLogger().info("[" + aClient + "] " + details.getLocale().getDisplayCountry());
			}

			@Override
			public void clientClosed(Client aClient)
			{
				getLogger().info("[" + aClient + "]. Spent " + aClient.getUptime());
			}

		});

		//Set up the topic
		Topic topic = getTopic(TRADE_TOPIC);
		// Reuses a topic that already exists instead of adding it again.
		if (topic == null)
		{
			topic = addTopic(TRADE_TOPIC);
		}
		// The base class run() needs this topic set before the first scheduled run.
		setTopic(topic);

		//Set up the chart topic
		theChartTopic = getTopic(CHART_TOPIC);
		// The chart topic carries only per-client replies, sent from messageFromClient.
		if (theChartTopic == null)
		{
			theChartTopic = addTopic(CHART_TOPIC);
		}

	}

	/**
	 * Not required, the topic loader provides the initial load.
	 */
	@Override
	protected void subscription(Client aClient, Topic aTopic, boolean isLoaded) throws APIException
	{
		//Don't do anything as superclass should not add any info to load.
	}

	private static final String TRADE_TOPIC = "MiniTrade";

	/**
	 * Adds the extra stock information (time, min and max) to the message
	 */
	@Override
	public void addStockToMessage(int aIndex, TopicMessage aMessage)
	{
		// MiniTradeItem => { Key, Last, Time, Chg, Min, Max }; 

		Stock stock = getStocks().get(aIndex);
		try
		{
			// Same field order as the topic loader, with the index as key instead of the name.
			aMessage.putRecord(Integer.toString(aIndex), Double.toString(stock.getPrice()), 
				stock.getTime(), Double.toString(stock.getNetChange()), Double.toString(stock.getMin()), 
				Double.toString(stock.getMax()));
		}
		catch (Exception ex)
		{
			getLogger().warning("Unable to process message : [MiniTrade] " + ex.getLocalizedMessage());
		}
	}

	@Override
	protected void messageFromClient(TopicMessage aTopicMessage, Client aClient) throws APIException
	{
		// Messages for other topics are ignored.
		if (aTopicMessage.isForTopic(CHART_TOPIC))
		{
			//Get the index passed by the client. 
			int index = Integer.parseInt(aTopicMessage.asString());
			//Get the stock data to send
			Stock stock = getStocks().elementAt(index);
			// Sent only to the asking client and not published to the topic.
			TopicMessage message = theChartTopic.createDeltaMessage();
	
			message.put(stock.getGraphData());
	
			//Reply to the message
			aClient.send(message);
		}
	}
}
