package com.dortaria.diffusion.demos.publishers.trade;

import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.Utils;

/**
 * A stock item
 */

public class Stock
{

	private String theName;
	private double theOpenPrice;
	private double theCurrentPrice;
	private double theNetChange;
	private double theMin;
	private double theMax;
	private long theLastTimeChanged;

	//Stock History
	private StockHistory theStockHistory;

	/**
	 * @param aName
	 *            The name of the stock
	 * @param aOpenPrice
	 *            The opening price of the stock
	 */
	public Stock(String aName, double aOpenPrice)
	{
		theName = aName;
		theOpenPrice = aOpenPrice;
		theCurrentPrice = aOpenPrice;
		theNetChange = 0;
		theMin = aOpenPrice;
		theMax = aOpenPrice;
		// History starts with one entry at the open price, so the chart always has a point.
		theLastTimeChanged = TimeService.getCurrentTimeMillis();
		//Create the original price history instant.
		PriceHistory priceHistory = new PriceHistory(theOpenPrice, theLastTimeChanged);
		theStockHistory = new StockHistory(priceHistory);
	}

	/**
	 * Set a new price for the stock and update this time.
	 * 
	 * @param aPrice
	 *            The new price
	 */
	public void setNewPrice(double aPrice)
	{
		//First set the min and max values
		if (aPrice > theMax)
		{
			theMax = aPrice;
		}
		if (aPrice < theMin)
		{
			theMin = aPrice;
		}
		theCurrentPrice = aPrice;
		//Set the net change and round so that only two decimal places.
		double change = (theCurrentPrice - theOpenPrice);
		// Only the change is rounded, not the stored price. With open 100.00 and price 101.237,
		// the change is 1.24.
		theNetChange = Math.round(change * 100.0) / 100.0;
		//Finally update the time
		theLastTimeChanged = TimeService.getCurrentTimeMillis();
		//Add the new set to the price history.
		theStockHistory.addPriceHistory(new PriceHistory(aPrice, theLastTimeChanged));
	}

	/** 
	 * This is a message from the StockResetProcess that notifies the stock that it needs to reset
	 * the open price to be the current price
	 */
	public void reset()
	{
		// The next net change is measured from here. The price history is not cleared.
		theOpenPrice = theCurrentPrice;
		theMin = theCurrentPrice;
		theMax = theCurrentPrice;
		theNetChange = 0;
	}

	/**
	 * @return Returns the current price of the stock.
	 */
	public double getPrice()
	{
		return theCurrentPrice;
	}


	/**
	 * @return Returns the theNetChange.
	 */
	public double getNetChange()
	{
		return theNetChange;
	}	


	/**
	 * @return The stock name
	 */
	public String getName()
	{
		return theName;
	}

	/**
	 * @return Returns the theMin.
	 */
	public double getMin()
	{
		return theMin;
	}	


	/**
	 * @return Returns the theMax.
	 */
	public double getMax()
	{
		return theMax;
	}	

	/**
	 * Getter for the last changed time associated with the stock
	 * @return The time of the last stock update
	 */
	public String getTime()
	{
		// Returned already formatted, not as milliseconds.
		return Utils.formatTime(theLastTimeChanged);
	}

	
	/**
	 * This generates a JSON string sequence representing the chart data.
	 * @return A JSON String
	 */
	public String getGraphData()
	{
		StringBuilder JSON = new StringBuilder();
		JSON.append("{");
		JSON.append(theStockHistory.JSONRepresentation());
		JSON.append(",");
		// The name goes inside single quotes as given.
		JSON.append("title:'" + getName() + "'");
		JSON.append(",");
		JSON.append(generateXAxis());
		JSON.append(",");
		JSON.append(generateYAxis());
		JSON.append("}");
		return JSON.toString();
	}

	/**
	 * Generates the Y Axis element for JavaScript object
	 * @return JSON String representation of the y axis, upper, 
	 * lower and labels
	 */
	public String generateYAxis()
	{
		//Initialise
		double min = Double.MAX_VALUE;
		// Double.MIN_VALUE is the smallest positive double, so max starts just above zero.
		double max = Double.MIN_VALUE;
		StringBuilder buffer = new StringBuilder();

		PriceHistory price = null;
		//First iterate through all of the data to find the max and mins.
		for (int i = 0; i < theStockHistory.getSize(); i++)
		{
			price = theStockHistory.getPriceHistory().get(i);
			if (price.getPrice() > max)
			{
				max = price.getPrice();
			}
			if (price.getPrice() < min)
			{
				min = price.getPrice();
			}
		}
		buffer.append("yUpper:" + max);
		buffer.append(",");
		buffer.append("yLower:" + min);
		buffer.append(",");
		buffer.append("yLabels:[");
		//Split the difference by 5
		double step = (max - min) / 5.0;
		step = (double) (Math.round(step * 100)) / 100;
		double price2 = min;
		for (int i = 0; i < 5; i++)
		{
			price2 += step;
			price2 = (double) (Math.round(price2 * 100)) / 100;
			if (i != 0)
			{
				buffer.append(",");
			}
			buffer.append("{label:'" + price2 + "',value:" + price2 + "}");
		}
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * This generates the x axis JSON representation for upper, lower 
	 * and the listed axis information to be displayed.  
	 * @return The JSON string
	 */
	public String generateXAxis()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("xUpper:" + theStockHistory.getUpperTime());
		buffer.append(",");
		buffer.append("xLower:" + theStockHistory.getLowerTime());
		buffer.append(",");
		buffer.append("xLabels:[");
		//Split the difference by 5
		long step = (theStockHistory.getUpperTime() - theStockHistory.getLowerTime()) / 5;
		long time = theStockHistory.getLowerTime();
		for (int i = 0; i < 5; i++)
		{
			time += step;
			if (i != 0)
			{
				buffer.append(",");
			}
			buffer.append("{label:'" + Utils.formatTime(time) + "',value:" + time + "}");
		}
		buffer.append("]");
		return buffer.toString();
	}

}
