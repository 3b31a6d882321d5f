package com.dortaria.diffusion.api.remote;

import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicSelector;

import java.util.List;

/**
 * Remote services must implement the RemoteServiceListener interface in order to receive
 * events from the Diffusion relay. The RemoteService object provides a state machine that
 * (along with the RemoteServiceOptions object) drives this listener. Remote services will
 * not receive any events until the "register" method has been successfully completed.
 * The state machine progresses as follows:
 * <pre><ul>
 * <li>Register - Upon successful registration with the relay, "registered" is called. If,
 * for some reason, the service cannot be registered with the relay, then it may receive
 * "registerFailed". It is normal to receive "registerFailed" if a session with this id
 * is already connected - only one such connection is permitted. During registration it
 * is possible for the service to have received events such as "clientConnect" for clients
 * that are already connected to this relay instance.</li>
 * <li>Topic Add - (Occurs asynchronously) The remote service has requested a topic be added.
 * This must only occur after 'registered' as been called, as this implies the data topic
 * has been created and the 'control' channel is ready to receive and send messages. If this
 * fails, then the remote service must be prepared to deal with the ramifications of this.
 * </li>
 * <li>Client Connect - If the option to receive remote service connection events has been
 * enabled, then each time a client connects to this relay instance the remote service should
 * receive this message. This may occur before "registered" if the remote service connects
 * to the same relay instance; in this case the remote service must take no action. In any
 * case it is important that the remote service retains details of connected clients. The
 * remote service is also responsible for enabling client subscription to and from
 * topics. Note that the remote service will not receive client connection messages from
 * other clients if the "service topic" was created while the client already exists (eg;
 * if the remote service connects late).</li>
 * <li>Service Received - Remote services utilise a service topic to receive requests from
 * clients. When these messages are processed, the remote service will receive a service
 * message. If this has been called, then the remote service must send a service response
 * to the calling client.</li>
 * <li>Routing Subscribe - If a client subscribes to a routing topic, the remote service
 * will (if subscription events for that topic are enabled) receive a "clientSubscribe" event,
 * which the remote service must respond to. If the event is not intended to be returned, then
 * the remote service may route the request to another handler, or may use the return routing
 * mechanism to respond indicating that the subscription request has been accepted. If the
 * subscription is successful, then the response should be an (empty) data message, if it is
 * not, then the response must contain a fail detail.</li>
 * <li>Routing Fetch - If a client requests an event stream from a routing topic, the remote
 * service will probably receive a "clientFetch" event, which the remote service must respond to.
 * If the event is not intended to be returned, then the remote service may route the request to
 * another handler, or may use the return routing. In this third case, the request should be
 * forwarded to the relay proper, and the response returned indicating the fetch request has been
 * accepted. If the fetch is successful, then the response should be empty, if it is not then
 * it should contain a fail detail. Note that the response is usually sent before any actual routing
 * data is forwarded to the client. If a remote service has been configured to return fetches,
 * then it is up to it to ensure that the correct reply message is sent.</li>
 * <li>Delta Received - this indicates a delta message was received from the current remote
 * service publisher. This may not be the same publisher that originally used the data topic.
 * Remote services may make use of this information in order to map deltas to clients.</li>
 * <li>Client Connect - the remote service may get a client connect from the server even if the
 * session this client connected through has been closed. The remote
 * service must be robust enough to deal with this.</li></ul></pre>
 * <p>The remote service must call the unregister method when it is completely finished with the
 * remote service.</p>
 */
public interface RemoteServiceListener
{
    /**
     * The remote service has been successfully registered with the Diffusion relay. The remote
     * service is now permitted to make requests and publish data to the relay. The remote service
     * should call "getOptions" to establish which settings can still be modified.
     */
    void registered();

    /**
     * The attempt to register a remote service with the diffusion relay has failed.
     * @param reason The reason for the registration failure.
     */
    void registerFailed( String reason );

    /**
     * A client has connected to the relay. The remote service must check the options
     * to establish whether the userId and other additional data is available. The
     * remote service is responsible for tracking connected clients. When a client
     * disconnects, this will result in the "clientDisconnected" method being called
     * as normal.
     *
     * @param client The details of the connected client.
     */
    void clientConnected( ClientDetails client );

    /**
     * This method is called if something significant about the client has changed (for
     * example the userId associated with it), or if the remote service has explicitly
     * requested updates to the client.
     * @param client The set of client details.
     */
    void clientDetailsChanged( ClientDetails client );

    /**
     * Per the listener contract, the service must answer a routing subscribe: an empty data
     * message on success, or a response with a fail detail otherwise.
     */
    void clientSubscribe( ClientDetails clientDetails, String topicName );
    /**
     * Selector-based subscribe; the topic is identified by selector rather than a single name, and
     * the same obligation to respond applies.
     */
    void clientSubscribe( ClientDetails clientDetails, TopicSelector topicSelector );

    /**
     * A routing fetch must also be answered: an empty response on success, a fail detail
     * otherwise; it is usually sent before any routed data reaches the client.
     */
    void clientFetch( ClientDetails clientDetails, String requestId, List<String> sortKeys );
    /**
     * The client is identified here only by its session id, not by ClientDetails, so look it up in
     * the service's own client tracking if details are needed.
     */
    void clientUnsubscribe(String sessionId, String topicName, boolean subscribeAll);

    /**
     * The service is responsible for tracking connected clients, so drop any state held for this
     * client here; disconnects may arrive for sessions already closed.
     */
    void clientDisconnected( String sessionToken );

    /**
     * Topic adds are asynchronous, so failure is reported here rather than thrown from addTopic;
     * the service must cope with the topic being absent.
     */
    void topicAddFailed( String topicName, String reason );

    /**
     * Reports a failed subscribe, giving both the topic name and the selector that was used.
     */
    void topicSubscribeFailed( String topicName, String topicSelector, String reason );

    /**
     * A message has been sent to the remote service. If the topicName != null, then this
     * message has been sent from a non-local client.
     *
     * @param clientDetails The client that sent the message.
     * @param topicName The topic the message was sent on.
     * @param msg The message.
     */
    void messageFromClient( ClientDetails clientDetails, String topicName, TopicMessage msg );

    /**
     * Delivers messages from the current publisher, which need not be the one that originally used
     * the data topic.
     */
    void messageFromPublisher( TopicMessage msg );

    /**
     * Each request received here must be answered through RemoteRequest.serviceResponse to the
     * calling client.
     */
    void serviceRequest( RemoteRequest request );

    /**
     * Whenever the remote service has closed, this method is called.
     */
    void closed( RemoteServiceCloseReason reason );
}
