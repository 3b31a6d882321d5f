/*
 * Builds the HTML table and the "Trade" topic, then registers a fixed list of stocks. Each stock
 * added through addStock is also given one five-cell table row, and processHTMLTag renders that
 * table. initialLoad must create the table before any stock is added, because addStock reads and
 * extends it.
 */
package com.dortaria.diffusion.demos.publishers.trade;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.topic.Topic;

/**
 * The TradePublisher is responsible for creating the Trade topic and for
 * creating several child topics that will receive random price updates to
 * facilitate the demo.
 * 
 */
public final class TradePublisher extends BaseTradePublisher {
	HTMLTable theTable;

	protected void initialLoad() throws APIException {
		// Must run before the addStock calls below, since they read theTable's row count and
		// append rows to it.
		setupHTMLTable();

		// Reuse the topic if it already exists.
		Topic lTopic = getTopic("Trade");
		if (lTopic == null) {
			lTopic = addTopic("Trade");
		}
		setTopic(lTopic);

		addStock("S&P 500", "DEC10", 1306.50);
		addStock("E-MINI", "SEP10", 1295.25);
		addStock("NSDQ100", "DEC10", 1583.75);
		addStock("E-NASDAQ", "DEC10", 1583.50);
		addStock("E-ND CMP", "DEC10", 2194.00);
		addStock("BIOTECH", "DEC10", 745.20);
		addStock("NIKKEI", "DEC10", 15820.00);
		addStock("NK YEN", "DEC10", 15805.00);
		addStock("RUSSELL", "DEC10", 711.80);
		addStock("E-RUSSEL", "DEC10", 711.60);
		addStock("RSL 1000", "DEC10", 710.20);
		addStock("E-MIDCAP", "SEP10", 745.00);
		addStock("GSCI", "DEC06", 441.00);
		addStock("GSCI ER", "SEP12", 667.50);
		addStock("MSCIEAFE", "MAR11", 1881.00);
		addStock("S&P GROW", "DEC10", 608.10);
		addStock("S&P VALU", "DEC10", 698.60);
		addStock("S&P FNCL", "DEC10", 451.00);
		addStock("S&P TECH", "DEC10", 240.50);
		addStock("SMALLCAP", "DEC10", 368.10);
		addStock("S&P ASIA", "DEC10", 2509.50);
		addStock("ND ETF", "DEC10", 38.98);
		addStock("S&P ETF", "DEC10", 130.65);
		addStock("RUSL ETF", "DEC10", 71.10);
	}

	/*
	 * Renders the stock table as HTML.
	 */
	public String processHTMLTag(String aTag) {
		if (getLogger().isFineLogging())
			getLogger().fine("TradePublisher: Processing HTML Tag:" + aTag);
		// The table is rendered the same way whatever tag is passed.
		return theTable.toHTML();
	}

	void addStock(String name, String date, double value) {
		Stock stock = new Stock(name, value);
		addStock(stock);

		// Row ids start at zero after the two heading rows. For the first stock the count is 2, so
		// its id is "0". The second stock gets "1".
		HTMLTableRow tr = new HTMLTableRow(Integer
				.toString((theTable.getRowCount() - 2))); // 2
		// rows
		// for
		// Headings
		HTMLTDTag td = new HTMLTDTag();
		td.setValue(name);
		td.setWidth("25%");
		td.setAlign("left");
		tr.addChild(td);

		td = new HTMLTDTag();
		td.setValue(date);
		td.setWidth("20%");
		td.setAlign("left");
		tr.addChild(td);

		// Unlike the name and date cells, this cell is bound to the Stock object instead of a
		// fixed value.
		td = new HTMLTDTag();
		td.setWidth("20%");
		td.setAlign("right");
		td.setStock(stock);
		tr.addChild(td);

		// This cell and the next are left without a value. Their widths complete the
		// 25+20+20+10+25 = 100% row.
		td = new HTMLTDTag();
		td.setWidth("10%");
		td.setAlign("center");
		tr.addChild(td);

		td = new HTMLTDTag();
		td.setWidth("25%");
		td.setAlign("right");
		tr.addChild(td);

		theTable.addRow(tr);
	}

	private void setupHTMLTable() {
		theTable = new HTMLTable();
		theTable.setBorder("1");
		theTable.setWidth("80%");

		HTMLTableRow tr = new HTMLTableRow();

		// Header spans of 2+2+1 give five columns, matching the five cells in each stock row.
		HTMLTHTag th = new HTMLTHTag("CONTRACT");
		th.setAlign("left");
		th.setColSpan("2");
		tr.addChild(th);

		th = new HTMLTHTag("LAST");
		th.setAlign("center");
		th.setColSpan("2");
		tr.addChild(th);

		th = new HTMLTHTag("NET CHANGE");
		th.setAlign("right");
		th.setNoWrap(true);
		tr.addChild(th);
		theTable.addRow(tr);

		// The second heading row is a single cell spanning all five columns.
		tr = new HTMLTableRow();
		HTMLTDTag bd = new HTMLTDTag();
		bd.setColSpan("5");
		bd.setBackground("#FFFFFF");
		tr.addChild(bd);

		theTable.addRow(tr);
	}
}
