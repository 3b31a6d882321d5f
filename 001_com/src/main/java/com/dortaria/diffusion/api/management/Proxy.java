package com.dortaria.diffusion.api.management;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.management.ManagementUtils;

import java.util.HashMap;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Base class for Proxies to the Diffusion Servers.
 */
abstract class Proxy {
    /**
     * The domain for Diffusion beans.
     */
    static final String PROXY_DOMAIN = "Diffusion";

    /**
     * The postfix used on Diffusion Server domain names (diffusionServerName).
     */
    static final String PROXY_POSTFIX = "/Diffusion";

    /**
     * The connection to the MBeanServer.
     */
    private MBeanServerConnection theConnection;

    /**
     * The connector of the connection, closed by {@link #close()}.
     */
    private JMXConnector theConnector;

    /**
     * Creates proxy by connecting to the server specified by domain, host and
     * port.
     *
     * @param domain
     *            the domain of the Diffusion Server including the postfix
     * @param host
     *            the host name of machine on which the Diffusion Server runs
     * @param port
     *            the port on which the management API listens for connections
     * @param env
     *            the credentials to be used for connection
     * @throws APIException
     *             if unable to connect
     */
    Proxy(String domain, String host, int port, HashMap<String, Object> env)
            throws APIException {
        try {
            // The sub-domain is everything before the first "/Diffusion": "AServer/Diffusion"
            // gives "AServer". If the postfix is absent, index is -1 and substring throws, which
            // the catch below reports.
            int index = domain.indexOf(PROXY_POSTFIX);
            String subDomain = domain.substring(0, index);

            JMXServiceURL url = ManagementUtils.getJMXServiceURL(subDomain,
                    host, port);

            // The proxy opens its own connection to the sub-domain URL, separate from any
            // connector used to discover the domain.
            theConnector = JMXConnectorFactory.connect(url, env);

            theConnection = theConnector.getMBeanServerConnection();
        } catch (Throwable ex) {
            // Any failure, including runtime errors, leaves the constructor only as an
            // APIException.
            if (theConnector != null) {
                close();
            }
            throw new APIException("Unable to create a proxy for " + domain
                    + " at " + host + ":" + port, ex);
        }
    }

    /**
     * @return the connection
     */
    public final MBeanServerConnection getConnection() {
        return theConnection;
    }

    /**
     * Close the connection to the server.
     */
    final void close() {
        try {
            theConnector.close();
        } catch (Throwable ignore) {

        }
    }

    /**
     * Invoke an operation on the MBean represented by this Proxy.
     *
     * @param operationName
     *            name of the operation to be called
     * @param keyPairs
     *            zero or more (name, value) strings e.g. "name=127.0.0.1"
     * @throws APIException
     *             if unable to invoke the operation
     */
    public final void invoke(String operationName, String... keyPairs)
            throws APIException {
        // Only operations that take no arguments can be invoked this way, hence the empty params
        // and signature.
        invoke(getObjectName(keyPairs), operationName, new Object[0],
                new String[0]);
    }

    /**
     * @param objectName the objectName
     * @param operationName the operationName
     * @param params A list containing the parameter values to be passed
     * @param signature A list containing the signature of the parameters
     * @throws APIException if unable to invoke the operation
     */
    private void invoke(ObjectName objectName, String operationName,
            Object[] params, String[] signature) throws APIException {
        // Reported as an APIException rather than a NullPointerException.
        if (null == theConnection) {
            throw new APIException("Not connected");
        }

        try {
            theConnection.invoke(objectName, operationName, params, signature);
        } catch (Throwable ex) {
            throw new APIException("Error invoking " + objectName + "."
                    + operationName, ex);
        }
    }

    /**
     * Gets an attribute of this MBean.
     *
     * @param attributeName
     *            the attribute name
     * @param keyPairs
     *            zero or more (name, value) strings e.g. "name=127.0.0.1"
     * @return the value of the attribute with the specified name.
     * @throws APIException
     *             if unable to get the attribute
     */
    public final Object getAttribute(String attributeName, String... keyPairs)
            throws APIException {
        return getAttribute(getObjectName(keyPairs), attributeName);
    }

    /**
     * @param objectName the objectName
     * @param attributeName the attributeName
     * @return the attribute
     * @throws APIException if unable to get the attribute
     */
    private Object getAttribute(ObjectName objectName, String attributeName)
            throws APIException {
        if (null == theConnection) {
            throw new APIException("Not connected");
        }

        try {
            return theConnection.getAttribute(objectName, attributeName);
        } catch (Throwable ex) {
            throw new APIException("Error getting attribute " + objectName
                    + "." + attributeName, ex);
        }
    }

    /**
     * @param keyPairs
     *            zero or more (name, value) strings e.g. "name=127.0.0.1"
     * @return MBean ObjectName.
     * @throws APIException if the object name is invalid
     */
    private ObjectName getObjectName(String... keyPairs) throws APIException {
        // With no key pairs, or a null array, the subclass's default object name is used.
        if ((null == keyPairs) || (keyPairs.length == 0)) {
            return getObjectName();
        } else {
            Hashtable<String, String> keyTable = new Hashtable<String, String>();

            for (String keyPair : keyPairs) {
                // The split is at the first '=', so "a=b=c" gives key "a" and value "b=c". A
                // repeated key keeps its last value.
                int equalsIndex = keyPair.indexOf('=');

                if (equalsIndex == -1) {
                    throw new APIException("Invalid key pair " + keyPair
                            + " no '='");
                }

                String key = keyPair.substring(0, equalsIndex);
                String value = keyPair.substring(equalsIndex + 1);
                keyTable.put(key, value);
            }

            try {
                return new ObjectName(PROXY_DOMAIN, keyTable);
            } catch (Throwable ex) {
                // Keys or values that ObjectName rejects surface here as an APIException.
                throw new APIException("Invalid object name", ex);
            }
        }
    }

    /**
     * @return the default object name of the bean represented by this proxy
     */
    abstract ObjectName getObjectName();
}
