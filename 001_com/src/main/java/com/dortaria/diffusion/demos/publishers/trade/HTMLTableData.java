package com.dortaria.diffusion.demos.publishers.trade;

/**
 * An abstract class to define table data tags
 */
public abstract class HTMLTableData
{
	/**
	 * Package-private so subclasses read these fields directly in toHTML. Null means the attribute
	 * or content is omitted.
	 */
	String theAlign = null;
	String theID = null;
	String theValue = null;
	String theColSpan = null;

	/**
	 * Construct an empty tag
	 */
	HTMLTableData()
	{

	}

	/**
	 * @return Returns the colSpan.
	 */
	public String getColSpan()
	{
		return theColSpan;
	}

	/**
	 * @param aColSpan
	 *            The colSpan to set.
	 */
	public void setColSpan(String aColSpan)
	{
		theColSpan = aColSpan;
	}

	/**
	 * @return Returns the align.
	 */
	public String getAlign()
	{
		return theAlign;
	}

	/**
	 * @param aAlign
	 *            The align to set.
	 */
	public void setAlign(String aAlign)
	{
		theAlign = aAlign;
	}

	/**
	 * @return Returns the id.
	 */
	public String getID()
	{
		return theID;
	}

	/**
	 * @param aId
	 *            The id to set.
	 */
	public void setID(String aId)
	{
		theID = aId;
	}

	/**
	 * @return Returns the value.
	 */
	public String getValue()
	{
		return theValue;
	}

	/**
	 * @param aValue
	 *            The value to set.
	 */
	public void setValue(String aValue)
	{
		theValue = aValue;
	}

	/**
	 * Each subclass picks its tag name and which of the shared attributes it writes.
	 */
	public abstract String toHTML();

}
