package com.dortaria.diffusion.api.management;

/**
 * Provides details for connecting to a Diffusion Server.
 */
public final class ManagementServerDetails {

    /**
     * Default port to connect to JMX RMI RMIServerImpl. 
     */
    public static final int DEFAULT_CONNECTION_PORT = 1100;
    
    /** 
     * Default port to connect to JMX RMI Registry.
     */
    public static final int DEFAULT_REGISTRY_PORT = 1099;
    
    /**
     * The port defaults apply only with the no-argument constructor; the full constructor sets
     * every field from its arguments. Host, user name and password stay null until set.
     */
    private String theHost;
    private int theConnectionPort = DEFAULT_CONNECTION_PORT;
    private int theRegistryPort = DEFAULT_REGISTRY_PORT;
    private String theUserName;
    private String thePassword;


    /**
     * Constructor
     */
    public ManagementServerDetails() {
        // no op
    }


    /**
     * Constructor
     * 
     * @param host
     * @param connectionPort
     * @param registryPort
     * @param userName
     * @param password
     */
    public ManagementServerDetails(String host, int connectionPort,
        int registryPort, String userName, String password) {
        theHost = host;
        theConnectionPort = connectionPort;
        theRegistryPort = registryPort;
        theUserName = userName;
        thePassword = password;
    }


    /**
     * @return the host/address of the Diffusion server
     */
    public String getHost() {
        // Used with the two ports to build the JMX service URL when connecting.
        return theHost;
    }


    /**
     * Sets the host/address of the Diffusion server
     * 
     * @param host
     */
    public void setHost(String host) {
        theHost = host;
    }


    /**
     * @return the RMI connection port for JMX access
     */
    public int getConnectionPort() {
        return theConnectionPort;
    }


    /**
     * Sets the RMI (JMX) connection port for JMX access
     * 
     * @param connectionPort
     */
    public void setConnectionPort(int connectionPort) {
        // No check is made; any int is accepted as a port.
        theConnectionPort = connectionPort;
    }


    /**
     * @return the RMI registry port for JMX access
     */
    public int getRegistryPort() {
        return theRegistryPort;
    }


    /**
     * Sets the RMI (JMX) registry port for JMX access
     * 
     * @param registryPort
     */
    public void setRegistryPort(int registryPort) {
        // No check is made; any int is accepted as a port.
        theRegistryPort = registryPort;
    }


    /**
     * @return the user name to access the Server MBeans.
     */
    public String getUserName() {
        return theUserName;
    }


    /**
     * Sets the user name to access the Server MBeans.
     * 
     * @param userName
     */
    public void setUserName(String userName) {
        theUserName = userName;
    }


    /**
     * @return the password to use when authenticating with the Diffusion
     *         server
     */
    public String getPassword() {
        // Passed with the user name as the JMX credentials array.
        return thePassword;
    }


    /**
     * Sets the password to use when authenticating with the Diffusion server
     * 
     * @param password
     */
    public void setPassword(String password) {
        thePassword = password;
    }
}
