package com.dortaria.diffusion.demos.publishers.trade;

import com.dortaria.diffusion.api.Utils;

import java.util.Date;

/**
 * <p>
 * This classes encapsulates the details of a Stock that is used to generate the
 * random stock prices for the publisher.
 * </p>
 * 
 */
public class StockDetails {
	/**
	 * The Current Price.
	 */
	private double currentPrice;
	/**
	 * The Name of the Stock.
	 */
	private String name;
	/**
	 * The Net Change.
	 */
	private double netChange;
	/**
	 * The open price.
	 */
	private double openPrice;
	/**
	 * The Maximum trading Price
	 */
	private double maxPrice;
	/**
	 * The minimum trading Price.
	 */
	private double minPrice;
	/**
	 * The current Bid Size.
	 */
	private double bidSize;
	/**
	 * The Current Bid Amount.
	 */
	private double bidAmount;
	/**
	 * The Current Ask Size.
	 */
	private double askSize;
	/**
	 * The current Ask amount.
	 */
	private double askAmount;

	/**
	 * Status is used to track whether we are updating the price or the bid
	 * amount.
	 */
	private int status;
	/**
	 * Whether we are updating price, Bid, bid , price Sequence, otherwise we
	 * are updating, price, ask, ask, price Sequence.
	 */
	private boolean bidScenario;

	/**
	 * The Time of the last update.
	 */
	private String changeTime;

	/**
	 * The constructor that initializes the StockDetail parameters.
	 * 
	 * @param name
	 *            The Stock name.
	 * @param openPrice
	 *            The initial price.
	 * @param bidSize
	 *            the initial bid size.
	 * @param bidAmount
	 *            the initial bid amount.
	 * @param askSize
	 *            the initial ask size
	 * @param askAmount
	 *            the initial ask amount.
	 */
	public StockDetails(String name, double openPrice, double bidSize,
			double bidAmount, double askSize, double askAmount) {
		this.name = name;
		this.openPrice = openPrice;
		// Current, minimum and maximum all start at the open price, so the first setNewPrice
		// widens the range from that value.
		this.currentPrice = openPrice;
		this.minPrice = openPrice;
		this.maxPrice = openPrice;

		this.netChange = 0;

		this.bidSize = bidSize;
		this.bidAmount = bidAmount;
		this.askSize = askSize;
		this.askAmount = askAmount;

		// Status 0 makes the next updateStatus call pick a fresh bid or ask scenario.
		this.status = 0;

		updateChangeTime();
	}

	/**
	 * This method updates the status of the stock. On the first and fifth
	 * call of each cycle the stock price and bid amount will be updated, or
	 * the stock price and ask amount, depending on the scenario. In other
	 * calls, only the bid amount or ask amount will be updated with a new
	 * value.
	 */
	public void updateStatus() {
		// The scenario is picked only when a cycle starts, so all five calls of one cycle update
		// the same side.
		if (status == 0) {
			if (Math.random() > 0.5) {
				setBidScenario(true);
			} else {
				setBidScenario(false);
			}
		}

		if (isBidScenario())
			updateBidScenario();
		else
			updateAskScenario();

		updateChangeTime();
	}

	private void updateBidScenario() {
		// Status runs 0, 1, 2, 3, 4 and then back to 0. Only steps 0 and 4 move the price; steps 1
		// to 3 only drift the bid amount.
		switch (getStatus()) {
		case 0: {
			updateBidAndPrice();
			status++;
			break;
		}
		case 1:
		case 2:
		case 3: {
			updateBid();
			status++;
			break;
		}
		case 4: {
			updateBidAndPrice();
			setStatus(0);
			break;
		}
		}
	}

	private void updateAskScenario() {
		switch (getStatus()) {
		case 0: {
			updateAskAndPrice();
			status++;
			break;
		}
		case 1:
		case 2:
		case 3: {
			updateAsk();
			status++;
			break;
		}
		case 4: {
			updateAskAndPrice();
			setStatus(0);
			break;
		}
		}
	}

	private void updateBidAndPrice() {
		double newPrice = createNewPrice();
		setNewPrice(newPrice);
		// The bid amount is drifted from the new price, not from the old bid, so it lands within
		// 0.5 of the price.
		setBidAmount(updateValue(newPrice));
		// The bid size is a whole number from 0 to 80000, held as a double.
		setBidSize(Math.round(Math.random() * 80000));
	}

	private void updateBid() {
		setBidAmount(updateValue(getBidAmount()));
	}

	private void updateAskAndPrice() {
		double newPrice = createNewPrice();
		setNewPrice(newPrice);
		setAskAmount(updateValue(newPrice));

		setAskSize(Math.round(Math.random() * 80000));
	}

	private void updateAsk() {
		setAskAmount(updateValue(getAskAmount()));
	}

	private double updateValue(double value) {
		// Ensure that price generated and bid generated is not zero.
		do {
			// The step is from 0 to 0.5, rounded to cents; e.g. 0.3172 becomes 0.32. The loop
			// repeats only when the result is exactly 0.0.
			double variance = 0.5 * Math.random();
			variance = Math.round(variance * 100) / 100.0;
			if (Math.random() > 0.5) {
				value = value + variance;
			} else {
				value = value - variance;
			}
		} while (value == 0.0);
		return value;
	}

	public void setNewPrice(double price) {
		currentPrice = price;
		// The change is rounded to cents before the percentage is taken. For example, open 100 and
		// price 101.237 give a change of 1.24, so netChange is 1.24 (percent).
		double change = price - getOpenPrice();
		change = Math.round(change * 100) / 100.0;
		double pctChange = (change / getOpenPrice()) * 100;
		setNetChange(pctChange);

		// Min and max only ever widen here.
		if (price < getMinPrice()) {
			setMinPrice(price);
		}
		if (price > getMaxPrice()) {
			setMaxPrice(price);
		}
	}

	private double createNewPrice() {
		double newPrice = getCurrentPrice();
		do {
			// The step is from 0 to 10, rounded to cents; e.g. 1306.50 + 3.47 = 1309.97. The sum
			// is rounded to cents again so float error does not build up.
			double variance = 10 * Math.random();
			variance = Math.round(variance * 100) / 100.0;
			if (Math.random() > 0.5) {
				newPrice = newPrice + variance;
			} else {
				newPrice = newPrice - variance;
			}

			newPrice = Math.round(newPrice * 100) / 100.0;
		} while (newPrice == 0.0);
		return newPrice;
	}

	private void updateChangeTime() {
		// The time is refreshed on construction and on each updateStatus. Direct setter calls
		// leave it unchanged.
		setChangeTime(Utils.formatTime(new Date()));
	}

	public double getAskAmount() {
		return askAmount;
	}

	public void setAskAmount(double askAmount) {
		this.askAmount = askAmount;
	}

	public double getAskSize() {
		return askSize;
	}

	public void setAskSize(double askSize) {
		this.askSize = askSize;
	}

	public double getBidAmount() {
		return bidAmount;
	}

	public void setBidAmount(double bidAmount) {
		this.bidAmount = bidAmount;
	}

	public double getBidSize() {
		return bidSize;
	}

	public void setBidSize(double bidSize) {
		this.bidSize = bidSize;
	}

	public double getCurrentPrice() {
		return currentPrice;
	}

	public void setCurrentPrice(double currentPrice) {
		this.currentPrice = currentPrice;
	}

	public double getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(double maxPrice) {
		this.maxPrice = maxPrice;
	}

	public double getMinPrice() {
		return minPrice;
	}

	public void setMinPrice(double minPrice) {
		this.minPrice = minPrice;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getNetChange() {
		return netChange;
	}

	public void setNetChange(double netChange) {
		this.netChange = netChange;
	}

	public double getOpenPrice() {
		return openPrice;
	}

	public void setOpenPrice(double openPrice) {
		this.openPrice = openPrice;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isBidScenario() {
		return bidScenario;
	}

	public void setBidScenario(boolean bidScenario) {
		this.bidScenario = bidScenario;
	}

	public String getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(String changeTime) {
		this.changeTime = changeTime;
	}

}
