package com.dortaria.diffusion.demos.publishers.trade;

import java.util.ArrayList;

/**
 * An html table made of rows
 */
public class HTMLTable
{
	private String theBorder = null;
	private String theWidth = null;
	private String theID = null;
	/**
	 * Rows render in the order they were added.
	 */
	private ArrayList <HTMLTableRow> theRows = new ArrayList <HTMLTableRow> ();

	HTMLTable()
	{
	}

	/**
	 * Adds a table row
	 */
	void addRow(HTMLTableRow aRow)
	{
		// Rows are kept by reference, so changes made to a row after adding still show in toHTML.
		theRows.add(aRow);
	}

	/**
	 * @param aBorder
	 *            The border to set.
	 */
	public void setBorder(String aBorder)
	{
		theBorder = aBorder;
	}

	/**
	 * @param aWidth
	 *            The width to set.
	 */
	public void setWidth(String aWidth)
	{
		theWidth = aWidth;
	}

	/**
	 * @param aId
	 *            The tagID to set.
	 */
	public void setID(String aId)
	{
		theID = aId;
	}

	/**
	 * @return The number of rows with this table
	 */
	public int getRowCount()
	{
		return theRows.size();
	}

	/**
	 * generate the html for the table <table [id = 'tagID'] [border ='border'] [width
	 * ='width']>[rows html]</table>
	 * 
	 * @return the html
	 */
	public String toHTML()
	{

		StringBuilder html = new StringBuilder();
		// Each attribute is appended only when set, raw inside single quotes, in the order id,
		// border, width.
		html.append("<table");
		if (theID != null)
		{
			html.append(" id='");
			html.append(theID);
			html.append("'");
		}
		if (theBorder != null)
		{
			html.append(" border='");
			html.append(theBorder);
			html.append("'");
		}
		if (theWidth != null)
		{
			html.append(" width='");
			html.append(theWidth);
			html.append("'");
		}
		html.append(">");
		// With no rows the output is just the wrapper, e.g. <table id='t'></table>.
		for(HTMLTableRow row : theRows)
		{
			html.append(row.toHTML());
		}
		html.append("</table>");
		return html.toString();
	}

}
