package com.dortaria.diffusion.xmlproperties.publishers;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * <p> User friendly namespace helper for creating instances of XML schema derived classes. </p>
 * <p>
 */
@XmlRegistry
public class ObjectFactory
{

	/**
	 * JAXB looks this registry up when a context is built from the package name; it lists every
	 * bound type here, nested ones included.
	 */
	public ObjectFactory()
	{
	}

	public Publishers createPublishers()
	{
		return new Publishers();
	}

	public PublisherDefinition createPublisherDefinition()
	{
		return new PublisherDefinition();
	}

	public WebServer createWebServer()
	{
		return new WebServer();
	}

	public Launch createLaunch()
	{
		return new Launch();
	}

	public Server createServer()
	{
		return new Server();
	}

	public ServerCredentials createServerCredentials()
	{
		return new ServerCredentials();
	}

	public Property createProperty()
	{
		return new Property();
	}

}
