package com.dortaria.diffusion.demos.publishers.trade;

/**
 * A table data tag
 */
public class HTMLTDTag extends HTMLTableData
{
	/**
	 * Width and background are cell-only attributes. A header tag has neither.
	 */
	private String theWidth = null;
	private Stock theStock = null;
	private String theBackground = null;

	/**
	 * @param aWidth
	 *            The width to set.
	 */
	void setWidth(String aWidth)
	{
		theWidth = aWidth;
	}

	/**
	 * @param aStock
	 *            The stock whose price is shown when no value is set.
	 */
	void setStock(Stock aStock)
	{
		theStock = aStock;
	}

	/**
	 * @param aColour
	 *            The background colour to set.
	 */
	void setBackground(String aColour)
	{
		theBackground = aColour;
	}

	/**
	 * Generates the html tag
	 * <td [id='tagID'] [align='alignment'] [width='width']
	 * [bgcolor='background'] [colspan='colspan']>[value][stock price]</td>
	 * 
	 * @return the html tag
	 */
	@Override
	public String toHTML()
	{
		StringBuilder html = new StringBuilder();
		html.append("<td");
		// Attributes are written in a fixed order: id, align, width, bgcolor, colspan. Each
		// appears only when non-null, and its value is appended as given inside single quotes.
		if (theID != null)
		{
			html.append(" id='");
			html.append(theID);
			html.append("'");
		}
		if (theAlign != null)
		{
			html.append(" align='");
			html.append(theAlign);
			html.append("'");
		}
		if (theWidth != null)
		{
			html.append(" width='");
			html.append(theWidth);
			html.append("'");
		}
		if (theBackground != null)
		{
			html.append(" bgcolor='");
			html.append(theBackground);
			html.append("'");
		}
		if (theColSpan != null)
		{
			html.append(" colspan='");
			html.append(theColSpan);
			html.append("'");
		}
		html.append(">");
		// An explicit value wins over the stock. When both are null, the cell renders empty, as in
		// <td></td>.
		if (theValue != null)
		{
			html.append(theValue);
		}
		else if (theStock != null)
		{
			// The price is read when rendering, so each call shows the stock's current price.
			html.append(Double.toString(theStock.getPrice()));
		}
		html.append("</td>");

		return html.toString();
	}
}
