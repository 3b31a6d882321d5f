package com.dortaria.diffusion.api.internal.adapters.c2dm;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.adapters.c2dm.C2DMException;
import com.dortaria.diffusion.api.adapters.c2dm.C2DMServerConnection;
import com.dortaria.diffusion.xmlproperties.XmlPushNotification;
import com.dortaria.diffusion.xmlproperties.pushnotification.C2DM;
import com.dortaria.diffusion.xmlproperties.pushnotification.C2DMDefinition;
import com.dortaria.diffusion.xmlproperties.pushnotification.PushNotification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the connections to Google's Cloud to Device Messaging service, one per
 * C2DM definition of PushNotification.xml, for
 * {@link com.dortaria.diffusion.api.adapters.c2dm.C2DMAdapter}.
 */
public final class C2DMAdapterInstance {

    /**
     * The network side of the C2DM service.
     */
    public interface Sender {
        /**
         * Sends one message.
         *
         * @param theDefinition the definition the message is sent with
         * @param theRegistrationID the registration identifier of the target
         * device
         * @param theHeaders the key-value pair data
         * @param theCollapseKey the collapse key, or null for none
         * @return the message identifier the service gives, or null if the
         * message was not sent
         * @throws C2DMException if the service refuses the message or is
         * unavailable
         */
        String send(C2DMDefinition theDefinition, String theRegistrationID,
            Map<String, String> theHeaders, String theCollapseKey)
            throws C2DMException;

        /**
         * @param theDefinition the definition
         * @return {@code true} if authenticated with Google for the definition
         */
        boolean isAuthenticated(C2DMDefinition theDefinition);
    }

    private final Sender theSender = new C2DMServiceSender();

    private final ConcurrentHashMap<String, C2DMServerConnection> theConnections =
        new ConcurrentHashMap<String, C2DMServerConnection>();

    /**
     * @param theName the definition name
     * @return the server connection of the named definition
     * @throws APIException if there is no such definition
     */
    public C2DMServerConnection getNamedConnection(String theName)
        throws APIException {
        C2DMServerConnection connection = theConnections.get(theName);
        if (connection == null) {
            connection = new ServerConnection(getDefinition(theName));
            C2DMServerConnection previous =
                theConnections.putIfAbsent(theName, connection);
            if (previous != null) {
                connection = previous;
            }
        }
        return connection;
    }

    private static C2DMDefinition getDefinition(String theName)
        throws APIException {
        PushNotification config = XmlPushNotification.getPushNotification();
        C2DM c2dm = config == null ? null : config.getC2DM();
        if (c2dm != null) {
            for (C2DMDefinition definition : c2dm.getDefinitions()) {
                if (definition.getName().equals(theName)) {
                    return definition;
                }
            }
        }
        throw new APIException("No C2DM definition named " + theName);
    }

    /**
     * A connection that sends messages of one definition.
     */
    private final class ServerConnection implements C2DMServerConnection {

        private final C2DMDefinition theDefinition;

        ServerConnection(C2DMDefinition definition) {
            theDefinition = definition;
        }

        @Override
        public String send(String theRegistrationID,
            Map<String, String> theHeaders) throws C2DMException {
            return send(theRegistrationID, theHeaders,
                theDefinition.getCollapse());
        }

        @Override
        public String send(String theRegistrationID,
            Map<String, String> theHeaders, String theCollapseKey)
            throws C2DMException {
            String id = theSender.send(theDefinition, theRegistrationID,
                theHeaders, theCollapseKey);
            if (id == null) {
                throw new C2DMException("C2DM message to " + theRegistrationID
                    + " not sent");
            }
            return id;
        }

        @Override
        public boolean isGoogleAuthenticated() {
            return theSender.isAuthenticated(theDefinition);
        }

        @Override
        public C2DMDefinition getDefinition() {
            return theDefinition;
        }
    }
}
