package com.dortaria.diffusion.xmlproperties.publishers;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for the credentials element of a publisher's server: the user
 * name and password the publisher connects to the remote server with.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "credentials", propOrder = {
    "username",
    "password"
})
public class ServerCredentials {

	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String username;
	@XmlJavaTypeAdapter(StringXmlAdapter.class)
	protected String password;

	/**
	 * @return possible object is {@link String }
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * @param value allowed object is {@link String }
	 */
	public void setUsername(String value)
	{
		this.username = value;
	}

	/**
	 * @return possible object is {@link String }
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * @param value allowed object is {@link String }
	 */
	public void setPassword(String value)
	{
		this.password = value;
	}
}
