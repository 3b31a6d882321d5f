package com.dortaria.diffusion.xmlproperties.mime;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * <p> User friendly namespace helper for creating instances of XML schema derived classes. </p>
 * <p>
 */
@XmlRegistry
public class ObjectFactory
{

	/**
	 * JAXB looks this registry up when a context is built from the package name.
	 */
	public ObjectFactory()
	{
	}

	public Mimes createMimes()
	{
		return new Mimes();
	}

	public Mime createMime()
	{
		return new Mime();
	}

}
