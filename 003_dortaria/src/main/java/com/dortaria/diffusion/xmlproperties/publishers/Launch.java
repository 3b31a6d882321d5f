package com.dortaria.diffusion.xmlproperties.publishers;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for the launch element of a publisher: a link to a page that
 * demonstrates the publisher, shown by the server's web pages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "launch", propOrder = {
    "category",
    "description",
    "icon",
    "url"
})
public class Launch {

	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String category;
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String description;
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String icon;
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String url;
	@XmlAttribute(name = "name", required = true)
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String name;

	/**
	 * @return possible object is {@link String }
	 */
	public String getCategory()
	{
		return category;
	}

	/**
	 * @param value allowed object is {@link String }
	 */
	public void setCategory(String value)
	{
		this.category = value;
	}

	/**
	 * @return possible object is {@link String }
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param value allowed object is {@link String }
	 */
	public void setDescription(String value)
	{
		this.description = value;
	}

	/**
	 * @return possible object is {@link String }
	 */
	public String getIcon()
	{
		return icon;
	}

	/**
	 * @param value allowed object is {@link String }
	 */
	public void setIcon(String value)
	{
		this.icon = value;
	}

	/**
	 * @return possible object is {@link String }
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * @param value allowed object is {@link String }
	 */
	public void setUrl(String value)
	{
		this.url = value;
	}

	/**
	 * @return possible object is {@link String }
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param value allowed object is {@link String }
	 */
	public void setName(String value)
	{
		this.name = value;
	}
}
