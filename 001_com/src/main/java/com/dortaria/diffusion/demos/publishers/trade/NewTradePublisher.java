package com.dortaria.diffusion.demos.publishers.trade;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.Topic;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This publisher replicates the stock quotes, but now there are many more prices for each stock item
 */
public final class NewTradePublisher extends Publisher implements RunnableTask
{
	private static final String TOPIC = "NewTrade";

	private Topic theTopic;
	private Random random;
	private Vector <StockDetails> theStocks;
	private ScheduledFuture <?> theFuture = null;

	private static final String DELAY_PROPERTY = "delay";
    /**
     * Read on every run, so a changed value takes effect without a restart.
     */
    private static final String NOTOCHANGE_PROPERTY = "rowstochange";
	

	public NewTradePublisher()
	{
		random = new Random();
		theStocks = new Vector <StockDetails> ();
	}

	/**
	 * The load reads the stocks and their start prices from the resource file and then sets up
	 * the topic.
	 */
	@Override
	protected void initialLoad() throws APIException
	{
		//Read all of the stock details from the resource file
		LineNumberReader reader = null;
		try
		{
			// One stock per line. Blank lines are skipped.
			reader = Utils.createResourceReader("TradeCompanies.txt");
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (!line.equals(""))
				{
					createNewStock(line);
				}
			}
		}
		catch (Exception e)
		{
			// Any read or number-parse failure aborts the load, so no topic is set up.
			throw new APIException("Error loading stock file in NewTradePublisher.initalServerLoad", e);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}

		//Set up the topic
		theTopic = getTopic(TOPIC);
		if (theTopic == null)
		{
			theTopic = addTopic(TOPIC);
		}
	}

	/**
	 * Factory method to create a new stock object
	 * 
	 * @param aInputValues
	 *            A comma separated line of name, price, bid size, bid amount, ask size and ask amount
	 */
	private void createNewStock(String aInputValues)
	{
		//NetBuilder,33.392,0,0,0,0

		String[] stockFields = aInputValues.split(",");
		// Missing trailing fields default to 0 and extra ones are ignored. For example,
		// "NetBuilder,33.392" gives price 33.392 and all sizes and amounts 0.
		String name = stockFields[0];
		double value = stockFields.length >= 2 ? Double.parseDouble(stockFields[1]) : 0;
		double bidSize = stockFields.length >= 3 ? Double.parseDouble(stockFields[2]) : 0;
		double bidAmount = stockFields.length >= 4 ? Double.parseDouble(stockFields[3]) : 0;
		double askSize = stockFields.length >= 5 ? Double.parseDouble(stockFields[4]) : 0;
		double askAmount = stockFields.length >= 6 ? Double.parseDouble(stockFields[5]) : 0;

		addStock(name, value, bidSize, bidAmount, askSize, askAmount);
	}

	/**
	 * This method is executed when the publisher is started. It schedules the publisher to run
	 * every 1.5 seconds, or at the delay in seconds given by the delay property.
	 */
	@Override
	protected final void publisherStarted() throws APIException
	{
		// Default 1500 ms. The property is in whole seconds, so delay=3 gives 3000 ms. A missing
		// or unreadable property keeps the default.
		int delay = 1500;

		//Check if there is a delay in the property file
		try
		{
			delay = getIntegerProperty(DELAY_PROPERTY) * 1000;
		}
		catch (Exception ignore)
		{
		}

		//Schedule the execution.
		theFuture = ThreadService.scheduleBackgroundTask(this, delay, delay, TimeUnit.MILLISECONDS, true);
	}

	/**
	 * This method is executed when the publisher is stopped. It stops the scheduled runs.
	 */
	@Override
	protected final void publisherStopped()
	{
		//Stop the Runnable from running again.
		if (theFuture != null)
		{
			// false lets a run that is already in progress finish.
			theFuture.cancel(false);
		}
	}

	/**
	 * When a client subscribes to a stock topic The client is passed a load message of all the
	 * stock details. The client should then filter the data accordingly.
	 * 
	 * @param aClient
	 *            The client to subscribe
	 * @param aTopic
	 *            The topic the client wants to subscribe to
	 * @param isLoaded
	 *            Whether the topic has already been loaded
	 */
	@Override
	protected void subscription(Client aClient, Topic aTopic, boolean isLoaded) throws APIException
	{
		if (!isLoaded)
		{
			TopicMessage message = aTopic.createLoadMessage();
			StockDetails stockDetails = null;
			// A load record holds the index key, then the name, then the detail fields. Delta
			// records carry no name.
			for (int i = 0; i < theStocks.size(); i++)
			{
				stockDetails = theStocks.elementAt(i);
				message.putRecord(Integer.toString(i), stockDetails.getName());
				addStockDetailsFields(stockDetails, message);
			}
			aClient.send(message);
		}
	}

	void addStock(String aName, double aPrice, double aBidSize, double aBidAmount, double aAskSize, double aAskAmount)
	{
		theStocks.add(new StockDetails(aName, aPrice, aBidSize, aBidAmount, aAskSize, aAskAmount));
	}

	/**
	 * If there are any subscribers, then get the stocks that are to change, and add them to a
	 * message to the topic.
	 */
	public void run()
	{
		// Unlike BaseTradePublisher, prices only move while someone is subscribed.
		if (theTopic.getCurrentNumberOfSubscribers() > 0)
		{
			try
			{
				//Generate the message
				publishMessage(generateMessage());
			}
			catch (Exception ex)
			{
				getLogger().severe("Run failure", ex);
			}
		}
	}

	/**
	 * Randomly chooses a number of distinct stocks, updates them and adds them to a delta message.
	 * 
	 * @return The delta message of the stocks that have changed.
	 */
	private TopicMessage generateMessage() throws MessageException
	{
		//Choose how many stocks to change
		int noStocksToChange = random.nextInt(theStocks.size());
		//Override this from the property value if it exists.
		try
		{
			// Replaces the random count on every run when set. It is capped at the number of
			// stocks, because each pick below must be a distinct index.
			noStocksToChange = Math.min(getIntegerProperty(NOTOCHANGE_PROPERTY), theStocks.size());
		}
		catch (Exception ignore)
		{
		}

		//Create a message
		TopicMessage message = theTopic.createDeltaMessage();

		StockDetails stockDetails = null;
		// -1 marks "not chosen yet" and forces at least one draw.
		int stockToChange = -1;
		ArrayList<Integer> changedStocks = new ArrayList<Integer>();
		
		//Loop round the stocks to change, if one has not been changed the
		//price, then add it to the changed stocks list and update..
		for (int i = 0; i < noStocksToChange; i++)
		{
			// Reset each pass so the while loop draws again. It redraws until it finds an index
			// not used in this message.
			stockToChange = -1;
			//get a unique stock
			while(stockToChange == -1 || changedStocks.indexOf(stockToChange) > -1)
			{
				stockToChange = random.nextInt(theStocks.size());
			}
			changedStocks.add(stockToChange);
			//Get the stock
			stockDetails = theStocks.get(stockToChange);
			//Update the prices
			stockDetails.updateStatus();
			//Add it to the message
			message.putRecord(Integer.toString(stockToChange));
			// The fields are added to the record that was just opened with the index key.
			addStockDetailsFields(stockDetails, message);
		}
		return message;
	}

	/**
	 * Adds the stock details fields to a load or a message
	 * 
	 * @param aStockDetails
	 *            The stock to add
	 * @param aMessage
	 *            The message to add to
	 * @throws MessageException
	 */
	private void addStockDetailsFields(StockDetails aStockDetails, TopicMessage aMessage) throws MessageException
	{
		// Clients read these fields by position: price, bid size, bid amount, ask size, ask
		// amount, net change, min, max, open, time.
		aMessage.putFields(formatPriceForDisplay(aStockDetails.getCurrentPrice()), 
			formatAmountForDisplay(aStockDetails.getBidSize()), 
			formatPriceForDisplay(aStockDetails.getBidAmount()), 
			formatAmountForDisplay(aStockDetails.getAskSize()), 
			formatPriceForDisplay(aStockDetails.getAskAmount()), 
			formatPriceForDisplay(aStockDetails.getNetChange()), 
			formatPriceForDisplay(aStockDetails.getMinPrice()), 
			formatPriceForDisplay(aStockDetails.getMaxPrice()), 
			formatPriceForDisplay(aStockDetails.getOpenPrice()), 
			aStockDetails.getChangeTime());

	}

	/**
	 * Formats a price to two decimal places.
	 * 
	 * @param aValue
	 *            The price to format
	 * @return The formatted price
	 */
	private String formatPriceForDisplay(double aValue)
	{
		// A new formatter on each call, since DecimalFormat is not thread-safe. Default HALF_EVEN
		// rounding, so 33.392 gives "33.39".
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(aValue);
	}

	/**
	 * Formats an amount to 0 decimal places.
	 * 
	 * @param aValue
	 *            The volume to format
	 * @return The formatted volume
	 */
	private String formatAmountForDisplay(double aValue)
	{
		// HALF_EVEN rounding to whole numbers: 12.5 gives "12", and 13.5 gives "14".
		DecimalFormat df = new DecimalFormat("0");
		return df.format(aValue);
	}

}
