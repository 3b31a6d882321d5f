package com.dortaria.diffusion.demos.publishers.trade;

import java.util.ArrayList;

/**
 * An html table row made of table data tags
 */
public class HTMLTableRow
{
	private ArrayList <HTMLTableData> theChildren;
	private String theID = null;

	/**
	 * Basic construction of the row
	 */
	HTMLTableRow()
	{
		// A null ID leaves the id attribute out.
		this(null);
	}

	/**
	 * Constructs a row and add a tag ID
	 * 
	 * @param aID
	 *            The tag ID, or null for none
	 */
	HTMLTableRow(String aID)
	{
		theID = aID;
		theChildren = new ArrayList <HTMLTableData> ();
	}

	/**
	 * Adds a child to the row.
	 * 
	 * @param aChild
	 *            The table data to add
	 */
	void addChild(HTMLTableData aChild)
	{
		// Children render in insertion order. Any HTMLTableData subclass may be mixed in.
		theChildren.add(aChild);
	}

	/**
	 * Generates the html for this row <tr [id = 'tagID']>[children
	 * html]</tr>
	 * 
	 * @return the html
	 */
	public String toHTML()
	{
		StringBuilder html = new StringBuilder();
		html.append("<tr");
		if (theID != null)
		{
			html.append(" id='");
			html.append(theID);
			html.append("'");
		}
		html.append(">");
		// An empty row renders as <tr></tr>.
		for(HTMLTableData td : theChildren)
		{
			html.append(td.toHTML());
		}
		html.append("</tr>");
		return html.toString();
	}

}
