package com.dortaria.diffusion.properties;

import com.dortaria.diffusion.exceptions.DiffusionException;

import java.util.Set;

/**
 * Get the values of the management configuration parameters.
 *
 */
public class ManagementProperties extends BaseProperties {

    /**
     * The name of this properties file.
     */
    public static final String PROPERTIES_NAME = "management";

    /**
     * The name of the management enabled property.
        */
    private static final String MANAGEMENT_ENABLED = "management.enabled";

    /**
     * The host suffix for a management property.
     */
    private static final String MANAGEMENT_HOST = "host";

    /**
     * The port suffix for a management property.
     */
    private static final String MANAGEMENT_PORT = "port";

    /**
     * The default port number for management services.
        */
    private static int DEFAULT_MANAGEMENT_PORT = 1099;

    /**
     * The broadcast services property name.
     */
    private static final String BROADCAST_SERVICES = "broadcast.services";

    /**
     * The admin user property name.
     */
    private static final String ADMIN_USER = "admin.user";

    /**
     * The fast registration property name.
     */
    private static final String FAST_REGISTRATION = "fast.registration";

    /**
     * The prefix to the parameters that define the permissions of user ids.
     */
    private static final String USER_PREFIX = "user.";

    /**
     * The password suffix for a user parameter.
     */
    private static final String PASSWORD = ".password";

    /**
     * The readonly suffix for a user parameter.
     */
    private static final String READ_ONLY = ".readonly";

    /**
     * The name of the register topics property.
     */
    private static final String REGISTER_TOPICS = "register.topics";

    /**
     * The name of the parameter which defines the management servers to which
     * this node should connect.
     */
    private static final String API_CONNECTION_LIST = "api.connection.list";

    /**
     * The prefix to the parameter that defines the host and port of a
     * management node to which this node should connect.
     */
    private static final String CONNECTION_PREFIX = "api.connection.";

    /**
     * The host suffix for a management node parameter.
     */
    private static final String HOST_POSTFIX = ".host";

    /**
     * The port suffix for a management node parameter.
     */
    private static final String PORT_POSTFIX = ".port";

    /**
     * The one and only management properties object.
     */
    private static volatile ManagementProperties theManagementProperties = null;

    /**
     * Private constructor as this is a singleton object.
     */
    private ManagementProperties() {
        super(true);
    }

    /**
     * Return the single instance of the properties.
     *
     * @return The properties.
     */
    private static ManagementProperties instance() {
        // The instance is created on first use. The second null check inside the lock stops two
        // threads that both saw null from each constructing one.
        if (theManagementProperties == null) {
            synchronized(ManagementProperties.class) {
                if (theManagementProperties == null) {
                    theManagementProperties = new ManagementProperties();
                }
            }
        }

        return theManagementProperties;
    }

    /**
     * Is management enabled - this defaults to true unless specified.
     *
     * @return True if management is enabled. False if not.
     */
    public final static boolean isManagementEnabled() {
        // An absent key and a value that fails to parse both leave management enabled. Any
        // Exception from getBooleanProperty is swallowed, so only a value read as false disables
        // management.
        if (instance().propertyExists(MANAGEMENT_ENABLED)) {
            try {
                return instance().getBooleanProperty(MANAGEMENT_ENABLED);
            } catch (Exception ignore) {
                // If the property does not have a valid value then
                // return true.
            }
        }
        return true;
    }

    /**
     * Return the host used to access management commands.
     *
     * @return The host used to access management commands.
     */
    public static String getManagementHost() {
        // The key is the bare "host" with no prefix, unlike the ".host" suffixes used for
        // connection keys. It falls back to "localhost" when absent.
        return instance().getProperty(MANAGEMENT_HOST, "localhost");
    }

    /**
     * Return the management port number.
     *
     * @return The management port number.
     *
     * @throws DiffusionException If the configuration parameters are not
     *            correct.
     */
    public static int getManagementPort()
        throws DiffusionException {

        // Falls back to 1099 when the bare "port" key is absent. A value that is present but not
        // an integer may still throw DiffusionException.
        return instance().getIntegerProperty(
            MANAGEMENT_PORT, DEFAULT_MANAGEMENT_PORT);
    }

    /**
     * Return the admin user id.
     *
     * @return The admin user id.
     */
    public static String getAdminUser() {
        return instance().getProperty(ADMIN_USER, "admin");
    }

    /**
     * Return the password for the specified id.
     *
     * @param theId The id in which we are interested.
     * @return The password for the specified id or null if no password can
     *         be found for the specified id.
     */
    public static String getPassword(String theId) {
        // The key is "user.<id>.password", so the id "admin" reads "user.admin.password". A null
        // id reads "user.null.password".
        return instance().getProperty(USER_PREFIX + theId + PASSWORD);
    }

    /**
     * Is the specified user only allowed to read service information? As
     * opposed to modify service information.
     *
     * @param theId The id to be checked.
     * @return True if the user with the specified id can only access read only
     *         commands. False if the user can perform and update operation.
     */
    public static boolean getReadonly(String theId) {
        // The key is "user.<id>.readonly". Unlike isManagementEnabled, no default or exception
        // handling is applied here.
        return instance().getBooleanProperty(USER_PREFIX + theId + READ_ONLY);
    }

    /**
     * Should services be broadcast.
     *
     * @return True if services should be broadcast. False if not.
     *
     */
    public final static boolean broadcastServices() {
        return instance().getBooleanProperty(BROADCAST_SERVICES);
    }

    /**
     * If nodes register themselves with a management service when they come
     * on-line, they do not need to perform a broadcast.
     *
     * @return True if this node should only register with a management service.
     *              False if this node should perform a broadcast.
     */
    public final static boolean fastRegistration() {
        // No default is supplied for an absent key. The result is whatever getBooleanProperty
        // gives.
        return instance().getBooleanProperty(FAST_REGISTRATION);
    }

    /**
     * Should topics be registered with management services.
     *
     * @return True if topics should be registered with management services.
     *              False if not.
     */
    public final static boolean registerTopics() {
        return instance().getBooleanProperty(REGISTER_TOPICS);
    }

    /**
     * Does this node have a api connection list.
     *
     * @return True if there is a api connection list. False if not.
     */
    public final static boolean hasConnectionList() {
        // Reports only whether the key exists. The names themselves are read by getConnectionList.
        return instance().propertyExists(API_CONNECTION_LIST);
    }

    /**
     * Return the management nodes to which this node should connect.
     *
     * @return The names of the management nodes to which this node should
     *         connect.
     */
    public final static Set<String> getConnectionList() {
        return instance().getSetProperty(API_CONNECTION_LIST);
    }

    /**
     * Return the host for the specified management service.
     *
     * @param theId The id of the management service in which we are
     *            interested.
     * @return The name of the host for the specified service.
     */
    public final static String getConnectionHost(String theId) {
        // Each connection id has its own host key and falls back to "localhost", matching
        // getManagementHost.
        return instance().getProperty(
            CONNECTION_PREFIX + theId + HOST_POSTFIX,
            "localhost");
    }

    /**
     * Return the port for the specified management service.
     *
     * @param theId The id of the management service in which we are
     *            interested.
     * @return The port for the specified management service.
     *
     * @throws DiffusionException If the configuration parameters are not
     *            correct.
     */
    public final static int getConnectionPort(String theId)
        throws DiffusionException {
        // The key is "api.connection.<id>.port", so the id "n1" reads "api.connection.n1.port". It
        // falls back to the same 1099 used for the management port, and a malformed value may
        // throw DiffusionException.
        return instance().getIntegerProperty(
            CONNECTION_PREFIX + theId + PORT_POSTFIX,
            DEFAULT_MANAGEMENT_PORT);
    }

    // javadoc inherited
    String getPropertiesName() {
        return PROPERTIES_NAME;
    }
}
