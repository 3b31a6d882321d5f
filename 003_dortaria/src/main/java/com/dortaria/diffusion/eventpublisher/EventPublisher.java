package com.dortaria.diffusion.eventpublisher;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.tcp.TCPMessageChannel;
import com.dortaria.diffusion.data.CommandTopicDataImpl;
import com.dortaria.diffusion.data.remote.RemoteServiceTopicDataImpl;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.io.message.MessageChannel;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.message.MessageChannelListener;
import com.dortaria.diffusion.io.message.MessageChannelSendResult;
import com.dortaria.diffusion.io.message.MessageChannelState;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.CommandMessage;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.publisher.PublisherManager;
import com.dortaria.diffusion.publisher.ServerEventManager;
import com.dortaria.diffusion.publisher.events.EventConnectionAcceptedEvent;
import com.dortaria.diffusion.publisher.events.EventConnectionClosedEvent;
import com.dortaria.diffusion.statistics.EventPublisherStatisticsImpl;
import com.dortaria.diffusion.statistics.Statistics;
import com.dortaria.diffusion.statistics.StatisticsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an Event Publisher Connector, managing the connection and processing
 * of messages to and from the attached Event Publisher.
 */
public final class EventPublisher implements
    EventPublisherMBean,
    EventConnection,
    Manageable,
    MessageChannelListener
  {
  /**
   * Only for logging; every call is guarded by a level check to avoid building arguments.
   */
  private static final Logger LOG = LoggerFactory.getLogger(EventPublisher.class);

  /** The Configuration of the connector. */
  private ConnectorConfig theConnectorConfig;

  /** Describes the connection to the Event Publisher. */
  private ConnectionInfo theConnectionInfo;

  /** The connection to the Event Publisher. */
  private MessageChannel theMessageChannel;

  /** The identifier of the Event Publisher. */
  private final String theId;

  /** The time when this was started. */
  private long theStartTime;
  
  /** the total number of messages processed. */
  private long theTotalNumberOfMessages = 0;
  
  /**
   * Guards closeEventPublisher and send. It is set in acceptConnection and cleared at most once
   * per connection by closeEventPublisher.
   */
  private boolean thisIsConnected = false;

  /** Data used to record statistics for an EventPublisher. */
  private EventPublisherStatisticsImpl theStatistics;

  /**
   * Read without locking by isStatisticsEnabled; changed only in the synchronized start and stop
   * methods.
   */
  private volatile boolean isStatisticsEnabled = false;

  /**
   * If true then messages sent and received are logged with their data.
   */
  private static boolean thisIsLoggingMessageData = ConfigManager.getConfig().getLogging().isLoggingMessageData();

  // -------------------------------------------------------------------------
  // -                    Construction Management Methods                   -
  // -------------------------------------------------------------------------

  /**
   * Create an Event Publisher.
   * 
   * @param connectorConfig the configuration of the connector.
   * @throws ConnectionException if the Event Publisher can not be created.
   */
  public EventPublisher(ConnectorConfig connectorConfig) throws ConnectionException
    {
    // Identifiers come from a shared counter: "EVP-0", "EVP-1" and so on, in creation order.
    theId = EventPublishers.getNextId();
    theConnectorConfig = connectorConfig;
    // Uptime is measured from construction, not from when the connection is accepted.
    theStartTime = System.currentTimeMillis();
    }

  //
  //                     Implementation of Manageable.
  //

  /**
   * {@inheritDoc}
   */
  @Override
  public MessageSourceType getMessageSourceType()
    {
    return MessageSourceType.EVENT_PUBLISHER;
    }

  /**
   * {@inheritDoc}
   * <P>
   * This implementation will return an undecorated Client Id as the
   * name.
   * <P>
   */
  @Override
  public String getManagementName()
    {
    return getId();
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getManagementType()
    {
    return "Event Publisher";
    }

  /**
   * Accept a connection from an Event Publisher over the supplied MessageChannel.
   * <P>
   * Immediately after this call is successful the connection will be considered as up. <br>
   * 
   * @param connectionInfo describes the connection
   * @param messageChannel is the MessageChannel for the connection
   * @return true if accepted; if rejected then a ConnectionException
   *         will describe the reason for the problem.
   * @throws ConnectionException if accepting the connection fails
   */
  public synchronized boolean acceptConnection(
      ConnectionInfo connectionInfo,
      MessageChannel messageChannel) throws ConnectionException
    {
    
    if (LOG.isTraceEnabled())
      {
      LOG.trace("Accepting Event Publisher connection : '{}'", connectionInfo);
      }
    
    // The connection is marked up before the publisher is registered and listeners are notified.
    // If those steps throw, the flag is cleared again before rethrowing.
    thisIsConnected = true;
    theConnectionInfo = connectionInfo;
    theMessageChannel = messageChannel;
    messageChannel.addListener(this);
    
    try
      {
      // A differing protocol version is only logged here; send checks the version itself.
      if (connectionInfo.getProtocolVersion().asByte() != DiffusionVM.getProtocolVersion() && LOG.isTraceEnabled())
        {
        LOG.trace("'{}' : Protocol version differs - Event Publisher='{}', Server='{}'",
            this, 
            connectionInfo.getProtocolVersion(),
            DiffusionVM.getProtocolVersion());
        }
      //
      // Make this Event Publisher known to the server
      EventPublishers.addEventPublisher(this);
      
      if (ServerEventManager.hasEventConnectionListeners())
        {
        ServerEventManager.notify(new EventConnectionAcceptedEvent(this));
        }
      if (LOG.isDebugEnabled())
        {
        LOG.debug("Event Publisher '{}' connected", this);
        }
      return true;
      }
    catch (Exception ex)
      {
      thisIsConnected = false;
      //
      // Failed to accept the connection for this Event Publisher
      throw new ConnectionException("Event Publisher " + this + " failed to accept connection", ex);
      }
    }

  /**
   * Returns true if this connection is currently established and there is an
   * I/O channel with which to communicate.
   * 
   * @return true iff there is the potential to communicate using this
   * connection.
   */

  public boolean isConnected()
   {
   return thisIsConnected;
   }
//-------------------------------------------------------------------------
  // MessageChannel Implementation Methods
  // -------------------------------------------------------------------------
  @Override
  public void messageReceived(MessageChannel channel, ChannelMessage channelMessage)
      throws MessageChannelException
    {
    // The null check comes after the cast, which also passes null through.
    MessageImpl message = (MessageImpl)channelMessage;
    if (message == null)
      {
      //
      // A null message indicates that
      // end of messages for the time being.
      return;
      }
    if (LOG.isTraceEnabled())
      {
      LOG.trace("'{}' : Received : {}", this, message.toString(thisIsLoggingMessageData));
      }

    //
    // Process the message
    if (message.isTopicMessage())
      {
      processPublisherMessage((TopicMessageImpl)message);
      }
    else if (message.isCloseRequest())
      {
      closeEventPublisher(MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED);
      }
    else if (LOG.isDebugEnabled())
      {
      //
      // This should never happen.
      LOG.debug("Unrecognised message {}", message);
      }
    
    //Record statistics
    if (isStatisticsEnabled())
      {
      // Statistics are recorded for every non-null message, including close requests and
      // unrecognised ones.
      theStatistics.messageReceived(message);
      }
    }

  /**
   * Processes this message if it is a Topic based message
   * received from the Event Publisher
   * <P>
   * 
   * @param message contains a connector Topic based message information
   */
  private void processPublisherMessage(TopicMessageImpl message)
    {
    String topicName = message.getTopicName();
    
    // Counted before the topic lookup, so messages for unknown topics and commands are included in
    // the total.
    theTotalNumberOfMessages++;
    
    //
    // Find the Topic for the message
    TopicImpl topic = (TopicImpl)Publishers.getTopicTree().getTopic(topicName);
    if (topic == null)
      {
      //It may be that the Topic no longer exists,
      //if this happens then just ignore the message
      if (LOG.isTraceEnabled())
        {
        LOG.trace("'{}' : received message for unknown Topic '{}'", this, topicName);
        }
      return;
      }
    
    // Command messages go only to the topic's command data and are never published, even when that
    // topic has no command data.
    if (message.isCommand())
      {
      if (topic.hasCommandData())
        {
        //
        // Get the command data and request it
        ((CommandTopicDataImpl)topic.getData()).receivedMessageFromSource((CommandMessage)message, this);
        }
      else
        {
        if (LOG.isWarnEnabled())
          {
          LOG.warn(I18nUtils.getText("EVENTPUBLISHER_COMMAND_FOR_NON_COMMAND_TOPIC"), this, topic);
          }
        }
      return;
      }

    //
    // Now forward to any remote service subscribed on the Topic prefixes in the hierarchy
    // that this Topic is in (if there are any)
    if (topic.isSubdomain())
      {
      //
      // A message has been received from the Event Publisher - queue to the subdomain
      RemoteServiceTopicDataImpl service = topic.getDomainService();
      if (service != null)
        {
        // Returning true means the subdomain service has taken the message; otherwise it goes on
        // to the owning publisher below.
        if (service.messageFromSourceOnSubdomain(this, topic, message))
          {
          //
          // The service has handled the message,
          // so don't publish the message here.
          return;
          }
        // If the message has not been dealt with then fall through
        }
      }

    //
    // Find the publisher that owns the Topic.
    Publisher publisher = Publishers.getPublisherForTopic(topic);
    // Without an owning publisher the message is dropped with a warning.
    if (publisher != null)
      {
      //
      // Publish the message.
      PublisherManager.messageFromEventPublisher(this, publisher, message);
      }
    else
      {
      if (LOG.isWarnEnabled())
        {
        //
        // No publisher owns the Topic.
        LOG.warn(I18nUtils.getText("EVENTPUBLISHER_TOPIC_DOES_NOT_EXIST"), this, topicName);
        }
      }
    }

  // -------------------------------------------------------------------------
  // -                    Client control API Methods                       -
  // -------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  @Override
  public String getConnectorName()
    {
    return theConnectorConfig.getName();
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId()
    {
    return theId;
    }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getClientID()
    {
    return theId;
    }
  /**
   * {@inheritDoc}
   */
  @Override
  public int getProtocolVersion()
    {
    ConnectionInfo connectionInfo = theConnectionInfo;
    if (connectionInfo != null)
      {
      return connectionInfo.getProtocolVersion().asByte();
      }

    // 0 means no connection has been accepted yet. send treats this like any version below 2.
    return 0;
    }

  // -------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean send(TopicMessage message) throws APIException
    {
    // Only delta messages may be sent; a null message is reported the same way as a topic load.
    if (message == null || message.isTopicLoad())
      {
      throw new APIException(this + " : Message is not a delta");
      }

    if (thisIsConnected)
      {
      // Protocol versions below 2 cannot receive inbound messages, so they are rejected before
      // writing.
      if (getProtocolVersion() < 2)
        {
        throw new APIException(this + " : Protocol Version " + getProtocolVersion()
            + " does not support inbound Messages");
        }

      if (LOG.isTraceEnabled())
        {
        LOG.trace("'{}' : Sending : {}", this, message.toString(thisIsLoggingMessageData));
        }

      //
      // Write the message
      try
        {
        ((TCPMessageChannel)theMessageChannel).sendMessage((MessageImpl)message);
        return true;
        }
      catch (Exception ex)
        {
        //
        // Failed to write message for this Event Publisher (can't send)
        throw new APIException("Unable to write message", ex);
        }
      }
    // Returns false instead of throwing when not connected, so callers must check the result.
    if (LOG.isTraceEnabled())
      {
      LOG.trace("'{}' - attempt to send message when not connected", this);
      }
    return false;
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public Long getTotalNumberOfMessages()
    {
    // Autoboxed into a new Long on each call. It is read without locking, so the value may lag a
    // concurrent update.
    return theTotalNumberOfMessages;
    }

  /**
   * Provide the pretty-printed uptime for the Event Publisher.
   * <p>
   * The uptime is the time since this Event Publisher was created.
   * </p>
   * 
   * @return The pretty-printed uptime.
   */
  public String getUptime()
    {
    // The same elapsed time as getUpTimeMillis, formatted for display.
    return Utils.formatElapsedTime(getUpTimeMillis());
    }

  /**
   * Provides the uptime (in milliseconds) for the Event Publisher Connector.
   * <p>
   * The uptime is the time since this Event Publisher was created.
   * </p>
   * 
   * @return The uptime in milliseconds.
   */
  public long getUpTimeMillis()
    {
    return System.currentTimeMillis() - theStartTime;
    }

  /**
   * Close the connection to the Event Publisher and remove it from the server.
   * 
   * @param reason the reason for closing
   */
  private synchronized void closeEventPublisher(MessageChannelClosedReason reason) 
    {
    // The flag makes closing run only once. A local close followed by the channel's closed
    // callback does not deregister or notify twice.
    if (thisIsConnected)
      {
      // Cleared first so that a re-entrant call made while closing the channel returns at once.
      thisIsConnected = false;
      //
      // Close the connection
      MessageChannel messageChannel = theMessageChannel;
      if (messageChannel != null)
        {
        messageChannel.close(reason, null);
        }

      //
      // Make sure the Publisher is not in the client list
      EventPublishers.removeEventPublisher(this);
  
      //
      // Notify listeners
      if (ServerEventManager.hasEventConnectionListeners())
        {
        ServerEventManager.notify(new EventConnectionClosedEvent(this));
        }
  
      if (LOG.isDebugEnabled())
        {
        LOG.debug(" '{}' Closed", this);
        }
      }
    }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void close()
    {
    // The close request is sent before the channel is closed, because afterwards it could not be
    // written.
    try
      {
      //
      // Attempt to let the Event Publisher know it is being closed
      // - does not matter if this fails.
      ((TCPMessageChannel)theMessageChannel).sendMessage(new CloseRequestMessage());
      }
    catch (Throwable ignore)
      {

      }
    // Runs even when sending the close request failed.
    closeEventPublisher(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED);
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public void messageChannelStateChanged(MessageChannelState state)
    {
    //
    // State changes are ignored
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public void messageSendComplete(MessageChannel channel, MessageChannelSendResult result)
    {
    //
    // Not expected as the Event Publisher processing is sync
    if (LOG.isErrorEnabled())
      {
      LOG.error("messageSendComplete called in EventPublisher - not expected for sync processor");
      }
    
    //Record statistics
    if (isStatisticsEnabled())
      {
      theStatistics.messageSent(result);
      }
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public void messageChannelClosed(MessageChannel channel, MessageChannelClosedReason reason, Throwable cause)
    {
    // The reason given by the channel is not used; every channel closure is reported as a lost
    // connection.
    closeEventPublisher(MessageChannelClosedReason.CONNECTION_LOST);
    }

  @Override
  public String toString()
    {
    StringBuilder sb = new StringBuilder("Event Publisher ");
    sb.append(getId()).append(" (on ").append(getConnectorName()).append(")");
    return sb.toString();
    }

  @Override
  public boolean isStatisticsEnabled()
    {
    return isStatisticsEnabled;
    }

  @Override
  public synchronized void startStatistics() throws APIException
    {
    // Starting again while already enabled does nothing. The statistics object is created once and
    // reused across later restarts.
    if (!isStatisticsEnabled)
      {
      if (theStatistics == null)
        {
        theStatistics = new EventPublisherStatisticsImpl(this);
        }
      isStatisticsEnabled = true;
  
      try
        {
        Statistics.registerHandler(theStatistics);
        }
      catch (APIException e)
        {
        // If registration fails, statistics stay disabled and the failure is only logged at debug
        // level.
        isStatisticsEnabled = false;
        if ( LOG.isDebugEnabled())
          {
          LOG.debug(I18nUtils.getText("EVENTPUBLISHER_UNABLE_TO_START_STATISTICSHANDLER"), getClientID());
          }
        }
      }
    }

  @Override
  public synchronized void stopStatistics()
    {
    if (isStatisticsEnabled)
      {
      // The statistics object is kept after stopping, so a later restart reuses its accumulated
      // data.
      isStatisticsEnabled = false;
  
      if (theStatistics != null)
        {
        StatisticsService.removeHandler(theStatistics);
        }
      }
    }

  }
