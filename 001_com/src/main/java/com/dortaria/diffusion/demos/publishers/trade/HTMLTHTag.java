package com.dortaria.diffusion.demos.publishers.trade;

/**
 * A table header tag
 */
public class HTMLTHTag extends HTMLTableData
{
	/**
	 * A flag and not a string, so it renders as a bare nowrap attribute.
	 */
	private boolean isNoWrap = false;

	/**
	 *construct as basic <th>
	 */
	HTMLTHTag()
	{
		// A null value renders an empty header, <th></th>.
		this(null);
	}

	/**
	 * constructor to add a value <th [id='tagID'] [align='alignment'][colspan = 'columnspan
	 * size'][nowrap]>[value]</th>
	 * 
	 * @param aValue
	 *            The value to set.
	 */
	HTMLTHTag(String aValue)
	{
		theValue = aValue;
	}

	/**
	 * Sets that this should have the nowrap value
	 * 
	 * @param aFlag
	 *            indicates if nowrap should be set
	 */
	void setNoWrap(boolean aFlag)
	{
		isNoWrap = aFlag;
	}

	/**
	 * Generate the html
	 * <th [id='tagID'] [align='alignment'][colspan = 'colspan size'][nowrap]>
	 * [value]</th>
	 * 
	 * @return the html
	 */
	@Override
	public String toHTML()
	{
		StringBuilder html = new StringBuilder();
		// Attributes are written in the order id, align, colspan, nowrap. A null one is left out.
		html.append("<th");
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
		if (theColSpan != null)
		{
			html.append(" colspan='");
			html.append(theColSpan);
			html.append("'");
		}
		// Written last and without a value, as in <th align='left' nowrap>.
		if (isNoWrap)
		{
			html.append(" nowrap");
		}
		html.append(">");
		if (theValue != null)
		{
			html.append(theValue);
		}
		html.append("</th>");

		return html.toString();
	}
}
