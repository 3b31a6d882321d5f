package com.dortaria.diffusion.demos.publishers.trade;

import com.dortaria.json.JSONUtil;
import com.dortaria.json.JSONWriter;

import java.util.Vector;

/**
 * <p>
 * This class keeps a bounded history of the prices of a stock and can render
 * it as JSON.
 * </p>
 * 
 */
public class StockHistory implements JSONWriter {
	/**
	 * The DEFAULT_SIZE of the price history that will be maintained.
	 */
	private static final int DEFAULT_SIZE = 10;

	/**
	 * The maximum number of price history entries kept.
	 */
	private int theSize;

	/**
	 * This vector holds the history of the prices.
	 */
	private Vector<PriceHistory> thePriceHistory;

	/**
	 * The constructor that initializes the stock history.
	 */
	StockHistory(int size, PriceHistory price) {
		theSize = size;
		thePriceHistory = new Vector<PriceHistory>(theSize);
		addPriceHistory(price);
	}

	/**
	 * The constructor that initializes the stock history.
	 */
	StockHistory(PriceHistory price) {
		this(DEFAULT_SIZE, price);
	}

	synchronized void addPriceHistory(PriceHistory price) {
		// Once the history is full, the oldest entry (index 0) is dropped first, so at most
		// theSize entries are kept, oldest first. This needs theSize of at least 1; otherwise
		// remove(0) throws on the empty vector.
		if (thePriceHistory.size() < theSize) {
			thePriceHistory.add(price);
		} else {
			thePriceHistory.remove(0);
			thePriceHistory.add(price);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dortaria.json.JSONWriter#JSONRepresentation()
	 */
	public String JSONRepresentation() {
		// The history is copied so the JSON is built from a snapshot.
		return JSONUtil.VectorToJSON(
				new Vector<JSONWriter>(thePriceHistory), "data");
	}

	public Vector<PriceHistory> getPriceHistory() {
		return thePriceHistory;
	}

	/**
	 * The newest entry is last. The constructor always adds one, so this is never empty unless the
	 * returned vector is cleared.
	 */
	public long getUpperTime() {
		return thePriceHistory.get(thePriceHistory.size() - 1).getTime();
	}

	public long getLowerTime() {
		return thePriceHistory.get(0).getTime();
	}

	public int getSize() {
		return thePriceHistory.size();
	}
}
