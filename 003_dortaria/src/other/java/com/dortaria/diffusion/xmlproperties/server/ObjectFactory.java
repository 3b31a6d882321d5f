package com.dortaria.diffusion.xmlproperties.server;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.dortaria.diffusion.xmlproperties.server package. 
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
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dortaria.diffusion.xmlproperties.server
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Server }
     * 
     */
    public Server createServer() {
        // @XmlRegistry marks this as the factory JAXBContext reads when it is created from this
        // package name. The bound classes are found through these create methods.
        return new Server();
    }

    /**
     * Create an instance of {@link Multiplexers }
     * 
     */
    public Multiplexers createMultiplexers() {
        return new Multiplexers();
    }

    /**
     * Create an instance of {@link WriteSelectors }
     * 
     */
    public WriteSelectors createWriteSelectors() {
        return new WriteSelectors();
    }

    /**
     * Create an instance of {@link Security }
     * 
     */
    public Security createSecurity() {
        return new Security();
    }

    /**
     * Create an instance of {@link Conflation }
     * 
     */
    public Conflation createConflation() {
        return new Conflation();
    }

    /**
     * Create an instance of {@link ClientQueues }
     * 
     */
    public ClientQueues createClientQueues() {
        // Lists are not created here; the first call to getQueueDefinitions creates one.
        return new ClientQueues();
    }

    /**
     * Create an instance of {@link ConnectionTimeouts }
     * 
     */
    public ConnectionTimeouts createConnectionTimeouts() {
        return new ConnectionTimeouts();
    }

    /**
     * Create an instance of {@link DateFormats }
     * 
     */
    public DateFormats createDateFormats() {
        return new DateFormats();
    }

    /**
     * Create an instance of {@link ThreadPools }
     * 
     */
    public ThreadPools createThreadPools() {
        return new ThreadPools();
    }

    /**
     * Create an instance of {@link WhoisDefinition }
     * 
     */
    public WhoisDefinition createWhoisDefinition() {
        return new WhoisDefinition();
    }

    /**
     * Create an instance of {@link AutoDeployment }
     * 
     */
    public AutoDeployment createAutoDeployment() {
        // Each create method returns a fresh object with its field initializers applied, here a
        // scanFrequency of 5000.
        return new AutoDeployment();
    }

    /**
     * Create an instance of {@link GeoIp }
     * 
     */
    public GeoIp createGeoIp() {
        // The GeoIp returned has enabled null, which isEnabled reads as true.
        return new GeoIp();
    }

    /**
     * Create an instance of {@link UsrLib }
     * 
     */
    public UsrLib createUsrLib() {
        return new UsrLib();
    }

    /**
     * Create an instance of {@link Hooks }
     * 
     */
    public Hooks createHooks() {
        return new Hooks();
    }

    /**
     * Create an instance of {@link ThreadPoolListener }
     * 
     */
    public ThreadPoolListener createThreadPoolListener() {
        return new ThreadPoolListener();
    }

    /**
     * Create an instance of {@link ConflationPolicyDefinition }
     * 
     */
    public ConflationPolicyDefinition createConflationPolicyDefinition() {
        return new ConflationPolicyDefinition();
    }

    /**
     * Create an instance of {@link TopicConflation }
     * 
     */
    public TopicConflation createTopicConflation() {
        return new TopicConflation();
    }

    /**
     * Create an instance of {@link ThreadPoolDefinition }
     * 
     */
    public ThreadPoolDefinition createThreadPoolDefinition() {
        return new ThreadPoolDefinition();
    }

    /**
     * Create an instance of {@link WhoisCacheDefinition }
     * 
     */
    public WhoisCacheDefinition createWhoisCacheDefinition() {
        return new WhoisCacheDefinition();
    }

    /**
     * Create an instance of {@link MultiplexerDefinition }
     * 
     */
    public MultiplexerDefinition createMultiplexerDefinition() {
        // Returned with size 2, latencyWarning 0 and maxEventQueueSize 131072 already set; name
        // stays null until set.
        return new MultiplexerDefinition();
    }

    /**
     * Create an instance of {@link QueueDefinition }
     * 
     */
    public QueueDefinition createQueueDefinition() {
        // Returned with conflates and autoFragment false; maxDepth and name stay null until set.
        return new QueueDefinition();
    }

}
