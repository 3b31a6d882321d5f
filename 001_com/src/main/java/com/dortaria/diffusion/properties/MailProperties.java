package com.dortaria.diffusion.properties;

import com.dortaria.diffusion.exceptions.DiffusionException;

import java.util.Set;

/**
 * Get the values of the smtp server configuration parameters.
 *
 */
public final class MailProperties extends BaseProperties {

    /**
     * The name of this properties file.
     */
    public static final String PROPERTIES_NAME = "mail";

    /**
     * The prefix to all smtp server parameters.
     */
    private static final String SMTP = "smtp.";

    /**
     * Lists the server names. Each name is then used to build its own keys as
     * "smtp.<name><suffix>", so the name "main" gives "smtp.main.host" and "smtp.main.port".
     */
    private static final String SMTP_SERVERS = SMTP + "servers";

    /**
     *  The name of the default smtp server.
     */
    private static final String SMTP_DEFAULT_SERVER = SMTP + "default.server";

    // Each of the keys for the different parameters.

    /**
     * The host suffix for a smtp server property.
     */
    private static final String HOST = ".host";

    /**
     * The port suffix for a smtp server property.
     */
    private static final String PORT = ".port";

    /**
     * The username suffix for a smtp server property.
     */
    private static final String USERNAME = ".username";

    /**
     * The password suffix for a smtp server property.
     */
    private static final String PASSWORD = ".password";

    /**
     * The tls suffix for a smtp server property.
     */
    private static final String TLS = ".tls";

    /**
     * The suffix for the ssl protocols used by the smtp server.
     */
    private static final String SSL_PROTOCOLS = ".ssl.protocols";

    /**
     * The one and only mail properties object.
     */
    private static volatile MailProperties theMailProperties = null;

    /**
     * Private constructor as this is a singleton object.
     */
    private MailProperties() {
        super(true);
    }

    // javadoc inherited
    String getPropertiesName() {
        return PROPERTIES_NAME;
    }

    /**
     * Return the single instance of the properties.
     *
     * @return The properties.
     */
    private static MailProperties instance() {
        // The instance is created on first use. The second null check inside the lock stops two
        // threads that both saw null from each constructing one.
        if (theMailProperties == null) {
            synchronized(MailProperties.class) {
                if (theMailProperties == null) {
                    theMailProperties = new MailProperties();
                }
            }
        }

        return theMailProperties;
    }

    /**
     * Return the smtp servers configured for the cluster.
     *
     * @return A list of all the smtp servers in the cluster.
     */
    public static final Set<String> getSMTPServers() {
        return instance().getSetProperty(SMTP_SERVERS);
    }

    /**
     * Return the name of the default smtp server. This is specified with the
     * configuration parameter <code>smtp.default.server</code>.
     *
     * @return The name of the default smtp server.
     */
    public static final String getDefaultSMTPServer() {
        return instance().getProperty(SMTP_DEFAULT_SERVER);
    }

    /**
     * Does the specified server name represent a defined smtp server.
     *
     * @param theServerName The smtp server name to be checked.
     * @return True if the server name represents a valid smtp server.
     *         False if not.
     *
     * @throws DiffusionException If the configuration parameters are not
     *            correct.
     */
    public static boolean hasSMTPServer(String theServerName)
        throws DiffusionException {
        // A server counts as defined only when its host key is set. Whether the name appears in
        // smtp.servers is not checked, and the port, user and password keys play no part.
        return getSMTPHost(theServerName) != null;
    }

    /**
     * Return the smtp host name for the specified smtp server.
     *
     * @param theServerName The name of the smtp server in which we are
     *            interested.
     * @return The host name of the smtp server or null if the server name is
     *         not recognised.
     */
    public static String getSMTPHost(String theServerName) {
        // The name is joined in as given, so a null name looks up the key "smtp.null.host".
        return instance().getProperty(SMTP + theServerName + HOST);
    }

    /**
     * Return the port assigned for the specified smtp server.
     *
     * @param theServerName The name of the smtp server in which we are
     *            interested.
     * @return The port assigned for the smtp server. If the port has not been
     *         specified in the configuration parameters, -1 will be returned.
     *
     * @throws DiffusionException If the configuration parameters are not
     *            correct.
     */
    public static int getSMTPPort(String theServerName)
        throws DiffusionException {
        String port = SMTP + theServerName + PORT;
        // The key is checked first so that an absent port gives -1 and getIntegerProperty is never
        // reached. A present but malformed value still goes through getIntegerProperty, which may
        // throw DiffusionException.
        if (instance().propertyExists(port)) {
            return instance().getIntegerProperty(port);
        }
        // return -1 to signify that no port has been specified.
        return -1;
    }

    /**
     * Return the username to be used for the specified smtp server.
     *
     * @param theServerName The name of the smtp server in which we are
     *            interested.
     * @return The user name to be used for the smtp server.
     */
    public static String getSMTPUser(String theServerName) {
        return instance().getProperty(SMTP + theServerName + USERNAME);
    }

    /**
     * Return the password to be used for the specified smtp server.
     *
     * @param theServerName The name of the smtp server in which we are
     *            interested.
     * @return The password to be used for the smtp server.
     */
    public static String getSMTPPassword(String theServerName) {
        return instance().getProperty(SMTP + theServerName + PASSWORD);
    }

    /**
     * May the specified smtp server use the TLS protocol.
     *
     * @param theServerName The name of the smtp server in which we are
     *            interested.
     * @return True if the smtp server may use the TLS protocol. False if not.
     */
    public static boolean usesTLS(String theServerName) {
        // No default is supplied here. For an absent key, the result is whatever
        // getBooleanProperty gives.
        return instance().getBooleanProperty(SMTP + theServerName + TLS);
    }

    /**
     * Return the SSL protocols that may be used for the specified smtp server.
     *
     * @param theServerName The name of the smtp server in which we are
     *            interested.
     * @return A set of protocols that may be used for the specified smtp server.
     */
    public static Set<String> getSSLProtocols(String theServerName) {
        return instance().getSetProperty(
            SMTP + theServerName + SSL_PROTOCOLS);
    }
}
