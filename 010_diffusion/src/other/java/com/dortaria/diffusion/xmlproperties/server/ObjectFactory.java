package com.dortaria.diffusion.xmlproperties.server;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface generated in the
 * com.dortaria.diffusion.xmlproperties.server package.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.dortaria.diffusion.xmlproperties.server
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Hooks }
     * 
     */
    public Hooks createHooks() {
        // A JAXBContext built from this package name learns the bound classes from these methods.
        // Each returns a fresh instance through the no-argument constructor, so the defaults set
        // by constructors such as Server, ThreadPools, WriteSelectors and MultiplexerDefinition
        // are already in place on creation. A new bound class needs a method here.
        return new Hooks();
    }

    /**
     * Create an instance of {@link AutoDeployment }
     * 
     */
    public AutoDeployment createAutoDeployment() {
        return new AutoDeployment();
    }

    /**
     * Create an instance of {@link ServerAuthenticationHandler }
     * 
     */
    public ServerAuthenticationHandler createServerAuthenticationHandler() {
        return new ServerAuthenticationHandler();
    }

    /**
     * Create an instance of {@link ControlAuthenticationHandler }
     * 
     */
    public ControlAuthenticationHandler createControlAuthenticationHandler() {
        return new ControlAuthenticationHandler();
    }

    /**
     * Create an instance of {@link AuthenticationHandlers }
     * 
     */
    public AuthenticationHandlers createAuthenticationHandlers() {
        // This holds instances of ServerAuthenticationHandler and ControlAuthenticationHandler in
        // one mixed list. Each item's element name is chosen from its class.
        return new AuthenticationHandlers();
    }

    /**
     * Create an instance of {@link WhoisCacheDefinition }
     * 
     */
    public WhoisCacheDefinition createWhoisCacheDefinition() {
        return new WhoisCacheDefinition();
    }

    /**
     * Create an instance of {@link Conflation }
     * 
     */
    public Conflation createConflation() {
        return new Conflation();
    }

    /**
     * Create an instance of {@link ThreadPoolDefinition }
     * 
     */
    public ThreadPoolDefinition createThreadPoolDefinition() {
        return new ThreadPoolDefinition();
    }

    /**
     * Create an instance of {@link DateFormats }
     * 
     */
    public DateFormats createDateFormats() {
        return new DateFormats();
    }

    /**
     * Create an instance of {@link UsrLib }
     * 
     */
    public UsrLib createUsrLib() {
        return new UsrLib();
    }

    /**
     * Create an instance of {@link Multiplexers }
     * 
     */
    public Multiplexers createMultiplexers() {
        return new Multiplexers();
    }

    /**
     * Create an instance of {@link ConflationPolicyDefinition }
     * 
     */
    public ConflationPolicyDefinition createConflationPolicyDefinition() {
        return new ConflationPolicyDefinition();
    }

    /**
     * Create an instance of {@link QueueDefinition }
     * 
     */
    public QueueDefinition createQueueDefinition() {
        return new QueueDefinition();
    }

    /**
     * Create an instance of {@link Server }
     * 
     */
    public Server createServer() {
        // Server is the only class here with @XmlRootElement, so a whole server document
        // unmarshals to it. The other classes are reached through its fields.
        return new Server();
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
     * Create an instance of {@link GeoIp }
     * 
     */
    public GeoIp createGeoIp() {
        return new GeoIp();
    }

    /**
     * Create an instance of {@link WhoisDefinition }
     * 
     */
    public WhoisDefinition createWhoisDefinition() {
        return new WhoisDefinition();
    }

    /**
     * Create an instance of {@link MultiplexerDefinition }
     * 
     */
    public MultiplexerDefinition createMultiplexerDefinition() {
        return new MultiplexerDefinition();
    }

    /**
     * Create an instance of {@link ClientQueues }
     * 
     */
    public ClientQueues createClientQueues() {
        return new ClientQueues();
    }

    /**
     * Create an instance of {@link ThreadPools }
     * 
     */
    public ThreadPools createThreadPools() {
        return new ThreadPools();
    }

    /**
     * Create an instance of {@link TopicConflation }
     * 
     */
    public TopicConflation createTopicConflation() {
        return new TopicConflation();
    }

    /**
     * Create an instance of {@link ThreadPoolListener }
     * 
     */
    public ThreadPoolListener createThreadPoolListener() {
        return new ThreadPoolListener();
    }

    /**
     * Create an instance of {@link ConnectionTimeouts }
     * 
     */
    public ConnectionTimeouts createConnectionTimeouts() {
        return new ConnectionTimeouts();
    }

}
