package com.dortaria.diffusion.demos.publishers.trade;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.topic.Topic;

import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Base publisher for trade data. It periodically changes the prices of randomly chosen stocks
 * and publishes the changes to its topic.
 */
public abstract class BaseTradePublisher extends Publisher implements RunnableTask
{
	/**
	 * Shared by every subclass, and read on the scheduler thread in run().
	 */
	private Random random;
	private Vector <Stock> theStocks;
	private static final int DELAY = 2000;
	private ScheduledFuture <?> theFuture = null;
	private Topic theTopic;

	/**
	 * Empty constructor which creates a random number generator and a vector for the stocks collection
	 */
	public BaseTradePublisher()
	{
		random = new Random();
		theStocks = new Vector <Stock> ();
	}

	/**
	 * Must be called before the first scheduled run, because run() reads the topic's subscriber
	 * count.
	 */
	final void setTopic(Topic aTopic)
	{
		theTopic = aTopic;
	}

	/**
	 * Registers the publisher with the StockResetProcess and schedules the publisher to run every
	 * 2 seconds.
	 */
	@Override
	protected final void publisherStarted() throws APIException
	{
		// Passes this same vector by reference, so the reset process sees stocks added later.
		StockResetProcess.addStocksToProcess(theStocks);
		// The first run comes 2000 ms after start, then one every 2000 ms.
		theFuture = ThreadService.scheduleBackgroundTask(this, DELAY, DELAY, TimeUnit.MILLISECONDS, true);
	}

	/**
	 * Stops the StockResetProcess and stops the publisher from running
	 */
	@Override
	protected final void publisherStopped() throws APIException
	{
		StockResetProcess.stopProcess();
		if (theFuture != null)
		{
			// false lets a run that is already in progress finish.
			theFuture.cancel(false);
		}
		// Replaces the list with a fresh empty vector. The vector handed to StockResetProcess is
		// not this new one.
		theStocks = new Vector <Stock> ();
	}

	/**
	 * When a client subscribes and has not been loaded yet, the publisher sends it a load
	 * message of all the stocks.
	 * 
	 * @param aClient
	 *            the client to subscribe
	 * @param aTopic
	 *            the topic which the client wants to subscribe to
	 * @param isLoaded
	 *            a boolean indicating if the topic has already been loaded
	 */
	@Override
	protected void subscription(Client aClient, Topic aTopic, boolean isLoaded) throws APIException
	{
		if (!isLoaded)
		{
			TopicMessage message = aTopic.createLoadMessage();
			int size = theStocks.size();
			Stock stock = null;
			for (int i = 0; i < size; i++)
			{
				// Records are keyed by list index, the same key that addStockToMessage uses for
				// delta records.
				stock = theStocks.elementAt(i);
				message.putRecord(Integer.toString(i), Double.toString(stock.getPrice()), Double.toString(stock
					.getNetChange()));
			}
			aClient.send(message);
		}
	}

	/**
	 * This method is executed every two seconds to update the stocks and publish those that have
	 * changed price. If the topic has no subscribers, then no message is published.
	 */
	public void run()
	{
		//Make a record of the stocks that have changed.
		//Update the stocks and then send a message to the topic.
		Vector <Integer> changedStocks = updateStocks();

		//Only send a message if there are subscribers
		if (theTopic.getCurrentNumberOfSubscribers() > 0)
		{
			// Prices were already moved above, even when no one is subscribed. Failures here are
			// logged and not thrown out of run().
			try
			{
				//Generate the message
				publishMessage(generateMessage(changedStocks));
			}
			catch (Exception ex)
			{
				getLogger().severe("Publish Failed", ex);
			}
		}
	}

	/**
	 * @param aName The name of the stock to add
	 * @param aPrice The open price
	 */
	void addStock(String aName, double aPrice)
	{
		addStock(new Stock(aName, aPrice));
	}

	/**
	 * Adds a stock.
	 * 
	 * @param aStock
	 *            The stock to add
	 */
	void addStock(Stock aStock)
	{
		theStocks.add(aStock);
	}

	/**
	 * Randomly chooses a number of stocks and then randomly changes them. Prices change by up to
	 * 1.00 +ve or -ve.
	 * 
	 * @return Vector of the indexes of the stocks that have changed.
	 */
	private Vector <Integer> updateStocks()
	{

		Vector <Integer> indexes = new Vector <Integer> ();
		// Needs at least two stocks, since nextInt(0) throws. It picks between 1 and size-1 draws;
		// for example, 8 stocks give 1 to 7.
		int noStocksToChange = random.nextInt(theStocks.size() - 1) + 1;
		Stock stock = null;
		double newPrice = 0;
		for (int i = 0; i < noStocksToChange; i++)
		{
			int stockToChange = random.nextInt(theStocks.size());
			// Draws can repeat. A repeated index is skipped, so fewer stocks than drawn may
			// change, but the returned indexes stay distinct.
			if (!indexes.contains(new Integer(stockToChange)))
			{
				stock = theStocks.get(stockToChange);
				newPrice = stock.getPrice();
				do
				{
					// Each step is 0.00 to 1.00, rounded to cents. A 0.00 step still reports the
					// stock as changed.
					double variance = 1 * Math.random();
					variance = Math.round(variance * 100.0) / 100.0;
					if (Math.random() > 0.5)
					{
						newPrice += variance;
					}
					else
					{
						newPrice -= variance;
					}
					// Rounds again so the price keeps two decimals after the float addition. For
					// example, 1541.57 + 0.30 gives 1541.87.
					newPrice = Math.round(newPrice * 100.0) / 100.0;
				}
				while (newPrice == 0);
				stock.setNewPrice(newPrice);
				indexes.add(new Integer(stockToChange));
			}
		}
		return indexes;
	}

	/**
	 * Create the message for all of the stocks which have changed
	 * 
	 * @param aChangedStocks
	 *            A vector of the indexes of the stocks which have changed
	 * @return A delta message of all of the stocks that have changed
	 */
	private TopicMessage generateMessage(Vector <Integer> aChangedStocks) throws Exception
	{
		TopicMessage message = theTopic.createDeltaMessage();
		for(Integer index : aChangedStocks)
		{
			// Dispatches to the overridable addStockToMessage, so subclasses decide the record
			// layout.
			addStockToMessage(index, message);
		}
		return message;
	}

	/**
	 * Adds a stock at a specified index.
	 * 
	 * @param aIndex
	 *            The index of the stock
	 * @param aMessage
	 *            The message to add the stock to
	 */
	public void addStockToMessage(int aIndex, TopicMessage aMessage)
	{
		Stock stock = theStocks.get(aIndex);
		try
		{
			aMessage.putRecord(Integer.toString(aIndex), Double.toString(stock.getPrice()), Double.toString(stock
				.getNetChange()));
		}
		catch (Exception ex)
		{
			// A record that fails is logged and left out. The rest of the message is still built.
			getLogger().warning("Could not add stock " + aIndex + " to message", ex);
		}
	}

	/**
	 * Getter for the stocks list
	 * 
	 * @return The stocks
	 */
	public Vector <Stock> getStocks()
	{
		return theStocks;
	}

}
