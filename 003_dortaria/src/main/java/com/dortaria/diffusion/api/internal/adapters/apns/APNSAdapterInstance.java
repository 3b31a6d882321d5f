package com.dortaria.diffusion.api.internal.adapters.apns;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.adapters.apns.APNSFeedback;
import com.dortaria.diffusion.api.adapters.apns.APNSFeedbackConnection;
import com.dortaria.diffusion.api.adapters.apns.APNSFeedbackListener;
import com.dortaria.diffusion.api.adapters.apns.APNSResponse;
import com.dortaria.diffusion.api.adapters.apns.APNSResponseListener;
import com.dortaria.diffusion.api.adapters.apns.APNSServerConnection;
import com.dortaria.diffusion.xmlproperties.XmlPushNotification;
import com.dortaria.diffusion.xmlproperties.pushnotification.APNS;
import com.dortaria.diffusion.xmlproperties.pushnotification.APNSDefinition;
import com.dortaria.diffusion.xmlproperties.pushnotification.PushNotification;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the connections to the Apple Push Notification Service, one of each
 * kind per APNS definition of PushNotification.xml, for
 * {@link com.dortaria.diffusion.api.adapters.apns.APNSAdapter}.
 */
public final class APNSAdapterInstance {

    /**
     * The network side of the Apple Push Notification Service.
     */
    public interface Sender {
        /**
         * Sends one notification.
         *
         * @param theDefinition the definition the notification is sent with
         * @param theIdentifier the message identifier
         * @param theNotificationBytes the payload
         * @param theDeviceToken the target device
         * @param theExpiryDate the expiry date, or null for none
         * @param theResponses receives the responses the service returns
         * @return {@code true} if the notification was sent
         */
        boolean send(APNSDefinition theDefinition, int theIdentifier,
            byte[] theNotificationBytes, String theDeviceToken,
            Date theExpiryDate, APNSResponseListener theResponses);

        /**
         * @param theDefinition the definition
         * @return {@code true} if connected to the service
         */
        boolean isConnected(APNSDefinition theDefinition);

        /**
         * Reads the feedback of the service, passing each entry to the listener.
         *
         * @param theDefinition the definition
         * @param theFeedback receives each feedback entry
         */
        void readFeedback(APNSDefinition theDefinition,
            APNSFeedbackListener theFeedback);
    }

    private final Sender theSender = new APNSServiceSender();

    private final ConcurrentHashMap<String, APNSServerConnection> theConnections =
        new ConcurrentHashMap<String, APNSServerConnection>();

    private final ConcurrentHashMap<String, APNSFeedbackConnection> theFeedbackConnections =
        new ConcurrentHashMap<String, APNSFeedbackConnection>();

    /**
     * @param theName the definition name
     * @return the server connection of the named definition
     * @throws APIException if there is no such definition
     */
    public APNSServerConnection getNamedConnection(String theName)
        throws APIException {
        APNSServerConnection connection = theConnections.get(theName);
        if (connection == null) {
            connection = new ServerConnection(getDefinition(theName));
            APNSServerConnection previous =
                theConnections.putIfAbsent(theName, connection);
            if (previous != null) {
                connection = previous;
            }
        }
        return connection;
    }

    /**
     * @param theName the definition name
     * @return the feedback connection of the named definition
     * @throws APIException if there is no such definition
     */
    public APNSFeedbackConnection getFeedbackConnection(String theName)
        throws APIException {
        APNSFeedbackConnection connection = theFeedbackConnections.get(theName);
        if (connection == null) {
            connection = new FeedbackConnection(getDefinition(theName));
            APNSFeedbackConnection previous =
                theFeedbackConnections.putIfAbsent(theName, connection);
            if (previous != null) {
                connection = previous;
            }
        }
        return connection;
    }

    private static APNSDefinition getDefinition(String theName)
        throws APIException {
        PushNotification config = XmlPushNotification.getPushNotification();
        APNS apns = config == null ? null : config.getAPNS();
        if (apns != null) {
            for (APNSDefinition definition : apns.getDefinitions()) {
                if (definition.getName().equals(theName)) {
                    return definition;
                }
            }
        }
        throw new APIException("No APNS definition named " + theName);
    }

    /**
     * A connection that sends notifications of one definition.
     */
    private final class ServerConnection
        implements APNSServerConnection, APNSResponseListener {

        private final APNSDefinition theDefinition;
        private final AtomicInteger theNextIdentifier = new AtomicInteger();
        private final List<APNSResponseListener> theListeners =
            new CopyOnWriteArrayList<APNSResponseListener>();

        ServerConnection(APNSDefinition definition) {
            theDefinition = definition;
        }

        @Override
        public int send(byte[] theNotificationBytes, String theDeviceToken,
            Date theExpiryDate) throws APIException {
            int identifier = theNextIdentifier.incrementAndGet();
            if (!theSender.send(theDefinition, identifier, theNotificationBytes,
                theDeviceToken, theExpiryDate, this)) {
                throw new APIException("APNS notification " + identifier
                    + " to " + theDeviceToken + " not sent");
            }
            return identifier;
        }

        @Override
        public int send(byte[] theNotificationBytes, String theDeviceToken)
            throws APIException {
            return send(theNotificationBytes, theDeviceToken, null);
        }

        @Override
        public APNSDefinition getDefinition() {
            return theDefinition;
        }

        @Override
        public boolean addListener(APNSResponseListener theListener) {
            return theListeners.add(theListener);
        }

        @Override
        public boolean removeListener(APNSResponseListener theListener) {
            return theListeners.remove(theListener);
        }

        @Override
        public boolean isConnected() {
            return theSender.isConnected(theDefinition);
        }

        @Override
        public void handleResponse(APNSResponse theResponse) {
            for (APNSResponseListener listener : theListeners) {
                listener.handleResponse(theResponse);
            }
        }
    }

    /**
     * A connection that reads the feedback of one definition.
     */
    private final class FeedbackConnection
        implements APNSFeedbackConnection, APNSFeedbackListener {

        private final APNSDefinition theDefinition;
        private final List<APNSFeedbackListener> theListeners =
            new CopyOnWriteArrayList<APNSFeedbackListener>();

        FeedbackConnection(APNSDefinition definition) {
            theDefinition = definition;
        }

        @Override
        public boolean addListener(APNSFeedbackListener theListener) {
            return theListeners.add(theListener);
        }

        @Override
        public boolean removeListener(APNSFeedbackListener theListener) {
            return theListeners.remove(theListener);
        }

        @Override
        public void connect() {
            theSender.readFeedback(theDefinition, this);
        }

        @Override
        public void handleFeedback(APNSFeedback theFeedback) {
            for (APNSFeedbackListener listener : theListeners) {
                listener.handleFeedback(theFeedback);
            }
        }
    }
}
