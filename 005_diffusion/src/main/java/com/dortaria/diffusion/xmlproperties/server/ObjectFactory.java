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
        // Each create method returns a new instance from its no-argument constructor, so field
        // initializers apply. A JAXBContext built from this package name finds its classes through
        // this @XmlRegistry, so a new class in the package needs a matching method here.
        return new Server();
    }

    /**
     * Create an instance of {@link Multiplexer }
     * 
     */
    public Multiplexer createMultiplexer() {
        // The new Multiplexer already holds latencyWarning 1000, monitorPeriod 5000 and
        // maxEventQueueSize 131072, but size is null.
        return new Multiplexer();
    }

    /**
     * Create an instance of {@link Security }
     * 
     */
    public Security createSecurity() {
        return new Security();
    }

    /**
     * Create an instance of {@link ClientQueues }
     * 
     */
    public ClientQueues createClientQueues() {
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
     * Create an instance of {@link ThreadPools }
     * 
     */
    public ThreadPools createThreadPools() {
        return new ThreadPools();
    }

    /**
     * Create an instance of {@link SelectorThreadPools }
     * 
     */
    public SelectorThreadPools createSelectorThreadPools() {
        return new SelectorThreadPools();
    }

    /**
     * Create an instance of {@link GeoIp }
     * 
     */
    public GeoIp createGeoIp() {
        // Nothing is set: fileName and enabled are null, and isEnabled falls back to "true".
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
     * Create an instance of {@link Fanout }
     * 
     */
    public Fanout createFanout() {
        return new Fanout();
    }

    /**
     * Create an instance of {@link Persistence }
     * 
     */
    public Persistence createPersistence() {
        // isEnabled on a new Persistence falls back to "true".
        return new Persistence();
    }

    /**
     * Create an instance of {@link Journal }
     * 
     */
    public Journal createJournal() {
        // isEnabled on a new Journal falls back to "false".
        return new Journal();
    }

    /**
     * Create an instance of {@link AuthenticationHandlers }
     * 
     */
    public AuthenticationHandlers createAuthenticationHandlers() {
        // The handler list stays null until it is first read through its getter.
        return new AuthenticationHandlers();
    }

    /**
     * Create an instance of {@link ServerAuthenticationHandler }
     * 
     */
    public ServerAuthenticationHandler createServerAuthenticationHandler() {
        return new ServerAuthenticationHandler();
    }

    /**
     * Create an instance of {@link SystemAuthenticationHandler }
     * 
     */
    public SystemAuthenticationHandler createSystemAuthenticationHandler() {
        return new SystemAuthenticationHandler();
    }

    /**
     * Create an instance of {@link ControlAuthenticationHandler }
     * 
     */
    public ControlAuthenticationHandler createControlAuthenticationHandler() {
        return new ControlAuthenticationHandler();
    }

    /**
     * Create an instance of {@link QueueDefinition }
     * 
     */
    public QueueDefinition createQueueDefinition() {
        return new QueueDefinition();
    }

    /**
     * Create an instance of {@link ThreadPoolDefinition }
     * 
     */
    public ThreadPoolDefinition createThreadPoolDefinition() {
        return new ThreadPoolDefinition();
    }

    /**
     * Create an instance of {@link SelectorThreadPoolDefinition }
     * 
     */
    public SelectorThreadPoolDefinition createSelectorThreadPoolDefinition() {
        return new SelectorThreadPoolDefinition();
    }

    /**
     * Create an instance of {@link FanoutConnection }
     * 
     */
    public FanoutConnection createFanoutConnection() {
        // Starts with the fanout defaults, such as retryDelay 1000 and both buffer sizes 1048576,
        // while url is null and links is not yet created.
        return new FanoutConnection();
    }

    /**
     * Create an instance of {@link FanoutLink }
     * 
     */
    public FanoutLink createFanoutLink() {
        return new FanoutLink();
    }

}
