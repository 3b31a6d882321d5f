package com.dortaria.diffusion.xmlproperties.statistics;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.dortaria.diffusion.xmlproperties.statistics package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Factory method for the Statistics object.
     * Create an instance of {@link Statistics}
     * 
     * @return a statistics object
     */
	public Statistics createStatistics(){
		// Returns a bare instance. Every section, reporters and enabled are null, and nothing is
		// pre-populated.
		return new Statistics();
	}
    
	/**
     * Factory method for the ClientStatistics object.
     * Create an instance of {@link ClientStatistics}
     * 
     * @return the client statistics
     */
	public ClientStatistics createClientStatistics(){
		// The new instance carries the field defaults: both frequencies are 3600000 and
		// monitorInstances is false. logName and enabled are null.
		return new ClientStatistics();
	}
	
	/**
     * Factory method for the TopicStatistics object.
     * Create an instance of {@link TopicStatistics}
     * 
     * @return The Topic statistics
     */
	public TopicStatistics createTopicStatistics(){
		return new TopicStatistics();
	}
	
	/**
     * Factory method for the ServerStatistics object.
     * Create an instance of {@link ServerStatistics}
     * 
     * @return the server statistics
     */
	public ServerStatistics createServerStatistics(){
		return new ServerStatistics();
	}
	
	/**
     * Factory method for the PublisherStatistics object.
     * Create an instance of {@link PublisherStatistics}
     * 
     * @return the publisher statistics
     */
	public PublisherStatistics createPublisherStatistics(){
		return new PublisherStatistics();
	}
	
	/**
     * Factory method for the Reporters object.
     * Create an instance of {@link Reporters}
     * 
     * @return a reporters object
     */
	public Reporters createReporters(){
		// The reporter list is created lazily by getReporters(), so a fresh instance holds no list
		// until that is called.
		return new Reporters();
	}
	
	/**
     * Factory method for the Reporter object.
     * Create an instance of {@link Reporter}
     * 
     * @return a reporter object
     */
	public Reporter createReporter(){
		return new Reporter();
	}
	
	/**
     * Factory method for the Property object.
     * Create an instance of {@link Property}
     * 
     * @return a property object
     */
	public Property createProperty(){
		return new Property();
	}
    
    
}
