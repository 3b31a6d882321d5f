package com.dortaria.diffusion.demos.publishers.trade;

import com.dortaria.json.JSONWriter;

/**
 * Price History Bean
 */
public class PriceHistory implements JSONWriter
{
	//The price at the time and instant
	private double thePrice;
	//The time that this price is valid.
	private long theTime;
	
	/**
	 * Constructor
	 * @param aPrice The price
	 * @param aTime When it was created.
	 */
	PriceHistory(double aPrice, long aTime)
	{
		// Set only here, so each entry is fixed once created.
		thePrice = aPrice;
		theTime = aTime;
	}
	
	/**
	 * @return Returns the price.
	 */
	double getPrice()
	{
		return thePrice;
	}

	
	/**
	 * @return Returns the time.
	 */
	long getTime()
	{
		return theTime;
	}
	
	/* 
	 * @see com.dortaria.json.JSONWriter#JSONRepresentation()
	 */
	public String JSONRepresentation()
	{
		// Keys are unquoted, making this a JavaScript object literal, e.g. {time:1000,price:12.5}.
		return "{time:" + theTime + ",price:" + thePrice + "}";
	}

}
