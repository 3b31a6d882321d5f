package com.dortaria.diffusion.properties;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.PropertyException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.XMLUtils;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.nio.connectors.ConnectorType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The access class to the Connectors properties file.
 */
public class ConnectorsProperties extends BaseProperties {

  /** The properties name */
  public static final String PROPERTIES_NAME = "connectors";
  
  /** The singleton **/
  public static volatile ConnectorsProperties theInstance = null;

  /**
   * The list of comma delimited connector types.
   */
  private static final String CONNECTOR_TYPES = "connector.types";

  /**
   * The comma delimited list of connectors by type
   */
  private static final String CONNECTORS = ".connectors";

  /**
   * The prefix for connector properties
   */
  private static final String CONNECTOR = ".connector.";

  /**
   * The number of acceptors for the connector
   */
  private static final String ACCEPTORS = ".acceptors";
  
  /**
   * The maximum number of acceptors
   */
  public static final int MAXIMUM_NUMBER_OF_ACCEPTORS = 1000;
  
  /**
   * The name to give the connector.
   */
  private static final String NAME = ".name";

  /**
   * The port number for the connector.
   */
  private static final String PORT = ".port";

  /**
   * The backlog to be used for the connector.
   */
  private static final String BACKLOG = ".backlog";

  /**
   * The default maximum queue depth for the client connector.
   */
  private static final String MAX_QUEUE_DEPTH = ".max.queue.depth";

  /**
   * Specifies whether a Client Connector should conflate its Queued Messages
   * (optional).
   */
  private static final String QUEUE_CONFLATES = ".queue.conflates";

  /**
   * The default upper threshold for a client connector's outbound queue.
   */
  private static final String QUEUE_UPPER_THRESHOLD = ".queue.upper.threshold";

  /**
   * The default lower threshold for a client connector's outbound queue.
   */
  private static final String QUEUE_LOWER_THRESHOLD = ".queue.lower.threshold";

  /**
   * The size of the buffers to be used for the inbound traffic.
   */
  private static final String INPUT_BUFFER_SIZE = ".input.buffer.size";

  /**
   * The size of the buffers to be used for the outbound traffic.
   */
  private static final String OUTPUT_BUFFER_SIZE = ".output.buffer.size";

  /**
   * The name of the pool from which buffers will be allocated (or created in
   * this pool).
   */
  private static final String INPUT_BUFFER_POOL = ".input.buffer.pool";

  /**
   * The name of the pool from which buffers will be allocated (or created in
   * this pool).
   */
  private static final String OUTPUT_BUFFER_POOL = ".output.buffer.pool";

  /**
   * The policy file (if there is one) for the connector.
   */
  private static final String POLICY_FILE = ".policy.file";

  /**
   * The name for the address the connector should bind to locally. Optional
   * parameter for the connector.
   */
  private static final String HOST = ".host";

  /**
   * The boolean flag indicating whether the connector is an SSL Connector.
   */
  private static final String SSL = ".ssl";

  /** The path to the keystore */
  public static final String KEYSTORE_LOCATION = ".keystore.file.location";

  /** The password for the keystore */
  public static final String KEYSTORE_PASSWORD = ".keystore.password";

  /**
   * The boolean flag indicating whether the connector is an HTTP Connector.
   */
  private static final String HTTP = ".http";

  /**
   * The name of the Web Server to be used by the HTTP Connector.
   */
  private static final String WEB_SERVER = ".webserver";

  /**
   * The prefix of the HTTP server properties
   */
  private static final String HTTP_SERVER_PREFIX = "HTTPServer.";
  
  /**
   * The virtual directory portion of the URL.
   */
  private static final String HTTP_VIRTUAL_DIRECTORY = ".virtual.directory";
  
  /**
   * The home page associated with a directory.
   */
  private static final String HTTP_HOME_PAGE = ".home.page";
  
  /**
   * Flag indicating whether the Web Server is a "static" server i.e. it does
   * not have a servlets.
   */
  private static final String HTTP_STATIC = ".static";
  
  /**
   * Flag indicating whether the Web Server should emit debugging including
   * stack traces.
   */
  private static final String HTTP_DEBUG = ".debug";

  /**
   * Threshold size for compressing HTTP content (in bytes).
   */
  private static final String HTTP_COMPRESSION_THRESHOLD = ".compression.threshold";

  /**
   * Timeout for socket writes for HTTP content (in ms).
   */
  private static final String HTTP_WRITE_TIMEOUT = ".write.timeout";
  
  /** 
   * The WebSocket Origin (if any) to associate with this "Server".
   */
  private static final String HTTP_WEBSOCKET_ORIGIN = ".websocket.origin"; 

  /**
   * The core pool size of the connector.
   */
  private static final String CORE_POOL_SIZE = ".core.pool.size";

  /**
   * The maximum size of the connector.
   */
  private static final String MAX_POOL_SIZE = ".max.pool.size";

  /**
   * The queue size for the connector.
   */
  private static final String QUEUE_SIZE = ".queue.size";

  //-----------------------------------------------------------------------------------------------
  // Properties
  //-----------------------------------------------------------------------------------------------
  
  /**
  * Cannot create this object.
  * 
  */
  protected ConnectorsProperties() {
    super(false);
  }

  /**
  * Create the properties if needed.
  * 
  * @return ConnectorsProperties the properties instance.
  */
  private static ConnectorsProperties instance() {
    // Creates the singleton on first use. The inner check stops two threads that both saw null
    // from each creating an instance.
    if (theInstance == null) {
      synchronized (ConnectorsProperties.class) {
        if (theInstance == null) {
          theInstance = new ConnectorsProperties();
        }
      }
    }

    return theInstance;
  }

  /**
  * Gets the valid connector types
  * 
  * @return Set the valid connecttor types.
  */
  public static Set<String> getConnectorTypes() {
    
    // When connector.types is absent, the standard ConnectorType.VALID_CONNECTOR_TYPES are used in
    // array order, since LinkedHashSet keeps insertion order. A fresh set is built on each call.
    if (instance().propertyExists(CONNECTOR_TYPES)) {
      return instance().getSetProperty(CONNECTOR_TYPES);
    } else {
      // Use the standard ones
      return new LinkedHashSet<String>(
        Arrays.asList(ConnectorType.VALID_CONNECTOR_TYPES)
        );
    }
    
  }

  /**
   * Determines whether the specified Connector is defined
   * @param aType the Connector Type
   * @return true if one or more Connector Entries found for the Type
   */
  public static final boolean hasConnectorsOfType(String aType) {
    // True when the "<type>.connectors" list names at least one connector.
    return !getConnectors(aType).isEmpty();
  }
  
  /**
  * Get the names of the connectors for a set type
  * 
  * @param aType
  * @return Set the connectors for that type.
  */
  public static Set<String> getConnectors(String aType) {
    // The key is "<type>.connectors", for example "client.connectors". This getter takes the type
    // as a plain string, unlike the per-connector getters.
    return instance().getSetProperty(aType + CONNECTORS);
  }

  
  /**
   * Per-connector keys are "<type id>.connector.<id><suffix>". For example, type "client", id "c1"
   * and PORT give "client.connector.c1.port".
   */
  private static String getConnectorPrefix(ConnectorType aType, String anId) {
    return getConnectorPrefix(aType.getConnectorTypeId(), anId);
  }
  
  private static String getConnectorPrefix(String aType, String anId) {
    return aType + CONNECTOR + anId;
  }

  /**
   * Gets the connector name
   * @param aType Connector Type
   * @param anId Connector ID
   * @return The name or the Connector ID if not specified
   */
  public static String getConnectorName(ConnectorType aType, String anId) {
    String name = instance().getProperty(
      getConnectorPrefix(aType, anId) + NAME
      );

    // The name falls back to the connector ID, so callers get a name even when none is configured.
    if (name == null) {
      name = anId;
    }

    return name;
  }
  
  /**
   * Get the port number
   * 
   * @param aType
   * @param anId
   * @return int the port number of the requested connector.
   * @throws PropertyException if the port doesn't exist or is invalid.
   */
  public static int getConnectorPort(ConnectorType aType, String anId)
    throws PropertyException {
    
    return instance().getPort(
      getConnectorPrefix(aType, anId) + PORT
      );
  }

  /**
  * Get the bind address (if any specified)
  * 
  * @param aType
  * @param anId
  * @return String the bind address.
  * @throws PropertyException if the property is invalid.
  */
  public static String getConnectorHost(ConnectorType aType, String anId)
    throws PropertyException {
    return instance().getProperty(
      getConnectorPrefix(aType, anId) + HOST
      );
  }
 
  /**
   * Get the number of Acceptors for the Connector
   * @param aType
   * @param anId
   * @return the number of Acceptors
   * @throws PropertyException if the property is invalid.
   */
  public static int getNumberOfAcceptors(ConnectorType aType, String anId)
    throws PropertyException {
    // Defaults to 1 when absent. Only 1 to 1000 inclusive is accepted, so 0 or 1001 throws.
    int number = instance().getIntegerProperty(
        getConnectorPrefix(aType, anId) + ACCEPTORS, 1);
    if ((number < 1) || (number > MAXIMUM_NUMBER_OF_ACCEPTORS)) {
      throw new PropertyException("Invalid number of acceptors");
    }
    
    return number;
  }

  /**
  * Get the default max queue depth
  * 
  * @param anId
  * @return int the default max queue depth, -2 if one isn't specified
  * @throws PropertyException if the property is invalid.
  */
  public static int getClientConnectorMaxQueueDepth(String anId)
      throws PropertyException {

    // -2 marks a value that has not been specified
    int maxDepth = instance().getIntegerProperty(
        getConnectorPrefix("client",anId) + MAX_QUEUE_DEPTH,
        -2);
    
    // If propertyExists doesn't exist, go with the default
    if (maxDepth == -2) {
      return maxDepth;
    }
    
    // Accepted values are -1 or any positive number. Zero and anything below -1 throw. -1 is
    // passed through as a real value, distinct from -2, which means unset.
    if (maxDepth < -1 || maxDepth == 0) {
      throw new PropertyException(MAX_QUEUE_DEPTH + " " + maxDepth + " Invalid");
    }
    
    return maxDepth;

  }

  /**
  * Get the upper threshold, -2 if one isn't specified.
  * 
  * @param anId
  * @return int the upper queue threshold.
  * @throws PropertyException if the property is invalid.
  */
  public static int getClientConnectorQueueUpperThreshold(String anId)
      throws PropertyException {

    int upper = instance().getIntegerProperty(
        getConnectorPrefix("client",anId) + QUEUE_UPPER_THRESHOLD,
        -2
        );
    
    // -2 means unset and is returned before validation, so callers must treat -2 as "use the
    // default".
    if (upper == -2) {
      return upper;
    }
    
    // Accepted values are -1 or 1 to 100. Zero, values below -1 and values above 100 throw.
    if (upper < -1 || upper == 0 || upper > 100) {
      throw new PropertyException(
          "Upper queue threshold " + upper + " Invalid"
          );
    }
    
    return upper;

  }

  /**
  * Get the lower threshold, -2 if one isn't specified.
  * 
  * @param anId
  * @return int the lower queue threshold.
  * @throws PropertyException if the property is invalid.
  */
  public static int getClientConnectorQueueLowerThreshold(String anId)
      throws PropertyException {

    int lower = instance().getIntegerProperty(
        getConnectorPrefix("client",anId) + QUEUE_LOWER_THRESHOLD,
        -2
        );
    
    if (lower == -2) {
      return lower;
    }
    
    // Accepted values are -1 or 0 to 99. Unlike the upper threshold, 0 is allowed here and 100 is
    // not. Nothing here checks the lower threshold against the upper one.
    if (lower < -1 || lower > 99) {
      throw new PropertyException(
        "Lower queue threshold " + lower + " Invalid"
        );
    }
    
    return lower;

  }

  /**
   * Determines whether the queue-conflation property has been specified
   * for a Client Connector
   * @param anId the Connectr ID
   * @return true if it has been specified
   */
  public static boolean clientConnectorSpecifiesConflation(String anId) {
    // This only tests presence. Per the contract of clientConnectorConflates, an absent key reads
    // as false there, so call this first to tell "not set" from an explicit false.
    return instance().propertyExists(
       getConnectorPrefix("client", anId) + QUEUE_CONFLATES
       );
  }
  
  /**
   * Determines whether a Client Connector's queue conflates (assuming
   * the method clientConnectorSpecifiesConflation indicates that conflation
   * has been specified for this Connector). If not, returns false.
   * @param anId the Connector ID
   * @return true if the Connector is specified as conflating and false otherwise
   */
  public static boolean clientConnectorConflates(String anId) {
    return instance().getBooleanProperty(
      getConnectorPrefix("client", anId) + QUEUE_CONFLATES
      );
  }
  
  /**
  * Get the backlog, zero if one isn't specified.
  * 
  * @param aType
  * @param anId
  * @return int the backlog
  * @throws PropertyException if the property is invalid.
  */
  public static int getConnectorBacklog(ConnectorType aType, String anId)
      throws PropertyException {
    // Defaults to 0 when absent, with no range check here.
    return instance().getIntegerProperty(
        getConnectorPrefix(aType, anId) + BACKLOG, 0);
  }

  /**
   * Get the input buffer size for a connector. -1 if none specified
   * 
   * @param aType
   * @param anId
   * @return int buffer size
   * @throws PropertyException if the property is invalid.
   */
  public static int getConnectorInputBufferSize(ConnectorType aType, String anId)
      throws PropertyException {

    // Returns -1 when absent. A configured value below the minimum message size throws.
    return instance().getBufferSize(
      getConnectorPrefix(aType, anId) + INPUT_BUFFER_SIZE
      );
  }

  /**
   * Get the output buffer size for a connector. -1 if none specified
   * 
   * @param aType
   * @param anId
   * @return int buffer size
   * @throws PropertyException if the property is invalid.
   */
  public static int getConnectorOutputBufferSize(ConnectorType aType,
      String anId) throws PropertyException {

    return instance().getBufferSize(
      getConnectorPrefix(aType, anId) + OUTPUT_BUFFER_SIZE
      );
  }

  /**
   * Get the input buffer pool name for a connector. null if none specified
   * 
   * @param aType
   * @param anId
   * @return String the name of the allocated input buffer pool.
   */
  public static String getConnectorInputBufferPool(ConnectorType aType,
      String anId) {

    // Null when no pool name is configured.
    return instance().getProperty(
      getConnectorPrefix(aType, anId) + INPUT_BUFFER_POOL
      );
  }

  /**
  * Get the output buffer pool name for a connector. null if none specified
  * 
  * @param aType
  * @param anId
  * @return String the name of the allocated output buffer pool.
  */
  public static String getConnectorOutputBufferPool(ConnectorType aType,
      String anId) {

    return instance().getProperty(
      getConnectorPrefix(aType, anId) + OUTPUT_BUFFER_POOL
      );
  }

  /**
   * Get the core thread pool size for a connector.
   * 
   * @param aType
   * @param anId
   * @return int the core pool size.
   * @throws PropertyException if the property is invalid.
   */
  public static int getConnectorCorePoolSize(ConnectorType aType,
      String anId) throws PropertyException {

    // No default is supplied here, unlike the backlog and acceptor getters.
    return instance().getIntegerProperty(
      getConnectorPrefix(aType, anId) + CORE_POOL_SIZE
      );
  }

  /**
  * Get the maximum thread pool size for a connector.
  * 
  * @param aType
  * @param anId
  * @return int the maximum pool size.
  * @throws PropertyException if the property is invalid.
  */
  public static int getConnectorMaxPoolSize(ConnectorType aType,
      String anId) throws PropertyException {
    return instance().getIntegerProperty(
      getConnectorPrefix(aType, anId) + MAX_POOL_SIZE
      );
  }

  /**
  * Get the pool size of the queue.
  * 
  * @param aType
  * @param anId
  * @return int the size of the pool.
  * @throws PropertyException if the property is invalid.
  */
  public static int getConnectorQueuePoolSize(ConnectorType aType,
      String anId) throws PropertyException {
    return instance().getIntegerProperty(
      getConnectorPrefix(aType, anId) + QUEUE_SIZE
      );
  }

  /**
   * Get a Connector's policy bytes.
   * @param aType
   * @param anId
   * @return a byte array corresponding to the contents of the policy file, 
   * or null if no policy file name has been specified for the Connector
   * @throws PropertyException if the property is invalid.
   */  
  public static byte[] getConnectorPolicy(ConnectorType aType, String anId)
      throws PropertyException {
    
    // Null when no policy file key is set. Otherwise the file's XML is parsed and reserialised
    // before it is returned.
    return instance().getPolicyBytes(
      getConnectorPrefix(aType, anId) + POLICY_FILE
      );
    
  }
  
  /**
  * Does the connector specify SSL?
  * 
  * @param aType
  * @param anId
  * @return true if the connector uses SSL.
  */
  public static boolean isConnectorSSL(ConnectorType aType, String anId) {
    return instance().getBooleanProperty(
      getConnectorPrefix(aType, anId) + SSL
      );
  }
  
  /**
  * Does the connector specify HTTP?
  * 
  * @param aType
  * @param anId
  * @return true if the connector uses HTTP.
  */
  public static boolean isConnectorHTTP(ConnectorType aType, String anId) {
    return instance().getBooleanProperty(
      getConnectorPrefix(aType, anId) + HTTP
      );
  }

  /**
   * get the keystore location when specifying SSL
   * 
   * @param aType
   * @param anId
   * @return String the path to the file.
   * @throws PropertyException if the property is invalid.
   */
  public static String getSSLKeystoreLocation(ConnectorType aType,
      String anId) throws PropertyException {

    // Read through getMandatoryProperty, unlike the optional host or pool names.
    return instance().getMandatoryProperty(
      getConnectorPrefix(aType, anId) + KEYSTORE_LOCATION
      );
  }

  /**
  * get the keystore password when specifying SSL
  * 
  * @param aType
  * @param anId
  * @return String the password.
  * @throws PropertyException if the property is invalid.
  */
  public static String getSSLKeystorePasword(ConnectorType aType,
      String anId) throws PropertyException {
    return instance().getMandatoryProperty(
      getConnectorPrefix(aType, anId) + KEYSTORE_PASSWORD
      );
  }

  /**
   * Get the name of the properties.
   * 
   * @return String
   */
  @Override
  String getPropertiesName() {
    return PROPERTIES_NAME;
  }
  
  /**
   * Get the bufffersize specified by a key. Must be at least the message minimum size
   * @param aKey
   * @return the size, or -1 if not specified
   * @throws PropertyException if the size is invalid.
   */
  private int getBufferSize(String aKey) throws PropertyException {
    
    if (propertyExists(aKey)) {
      
      int bufferSize = getIntegerProperty(aKey);
      
      // A size equal to the minimum passes; one byte less throws.
      if (bufferSize < MessageUtils.getMinimumMaximumMessageSize()) {
        throw new PropertyException(
          "Message buffer size specified for " + aKey + 
          " is too small - must not be less than " + 
          MessageUtils.getMinimumMaximumMessageSize()
          );
      }
      return bufferSize;
    } else {
      return -1;
    }

  }
  
  /**
   * Loads a specified policy file and returns its contents as a 
   * sequence of bytes
   * @param aKey the key of the policy file property 
   * @return the bytes corresponding to the contents of the policy file
   * -or null if none required
   * @throws PropertyException if we can't load the policy file
   */
  
  private byte[] getPolicyBytes(String aKey)
  throws PropertyException {
    
    String policyPath = getProperty(aKey);
    
    if (policyPath == null) {
      return null;
    }
    
    // A class loader means the resource is looked up there first. A null stream (resource not
    // found) falls through to the file system path below.
    if (DiffusionVM.INSTANCE.getClassLoader() != null) {
      // Servlet

      InputStream is =
          DiffusionVM.INSTANCE.getClassLoader().getResourceAsStream(policyPath);

      if (is != null) {
        try {
          // Parsing and reserialising rejects malformed XML before any bytes are handed on.
          // getBytes() uses the platform default charset.
          return XMLUtils.serialize(
            XMLUtils.createDocument(is)
            ).getBytes();
        } catch (APIException ex) {
          throw new PropertyException(
            "Unable to read policy file [Servlet config]", ex
            );
        } finally {
          try {
            is.close();
          } catch (IOException ex) {
            // Nothing more to do with the stream
          }
        }

      }

    }
    File policyFile = new File(policyPath);

    try {
      // A relative path resolves against the working directory. Any failure, including a missing
      // file, becomes a PropertyException that names the key.
      policyFile = new File(policyPath);
      String policy = Utils.readFileAsString(policyFile);
      return XMLUtils.serialize(
        XMLUtils.createDocument(policy)
        ).getBytes();
    } catch (Exception ex) {
      throw new PropertyException(
        "Unable to read " + policyFile + " (as specified by " + aKey + ")", ex
        );
    }
    
  }
  
  //-----------------------------------------------------------------------------------------------
  // WebServer Configuration - Named HTTPServer 
  //-----------------------------------------------------------------------------------------------
  
  /**
   * Get the webserver name
   * @param aType
   * @param anId
   * @return the name - or null if one isn't specified
   */
  public static String getWebServerName(ConnectorType aType,
      String anId) {
    // Null when unset. HTTPClientConnector passes this value straight into HTTPWebServerDetails.
    return instance().getProperty(
      getConnectorPrefix(aType, anId) + WEB_SERVER
      );
  }
  
  /**
   * Gets the virtual directory relative to the root path.
   * @param aName
   * @return the web server virtual directory. 
   */
  public static String getWebServerVirtualDirectory(String aName) {
    // Web server keys are "HTTPServer.<name><suffix>". For example, name "main" gives
    // "HTTPServer.main.virtual.directory". aName is the server name from getWebServerName, not the
    // connector ID.
    return instance().getProperty(
      HTTP_SERVER_PREFIX + aName + HTTP_VIRTUAL_DIRECTORY
      );
  }
  
  /**
   * Gets the flag indicating it the directory is "static".
   * @param aName
   * @return the static flag. 
   */
  public static boolean getWebServerIsStatic(String aName) {
    return instance().getBooleanProperty(
      HTTP_SERVER_PREFIX + aName + HTTP_STATIC
      );
  }
  
  /**
   * Is debugging on?
   * @param aName the server name
   * @return true if it is
   */
  public static boolean getWebServerIsDebugging(String aName) {
    return instance().getBooleanProperty(
        HTTP_SERVER_PREFIX + aName + HTTP_DEBUG
        );
  }
  
  /**
   * Gets the home page for the directory.
   * @param aName
   * @return the home page. 
   */
  public static String getWebServerHomePage(String aName) {
    return instance().getProperty(
      HTTP_SERVER_PREFIX + aName + HTTP_HOME_PAGE
      );
  }
  
  /**
   * Gets the compression threshold for Web Server traffic
   * @param aName
   * @return the threshold
   * @throws PropertyException if problem 
   */
  public static int getWebServerCompressionThreshold(String aName) 
      throws PropertyException {
    // No default is supplied for the threshold.
    return instance().getIntegerProperty(
      HTTP_SERVER_PREFIX + aName + HTTP_COMPRESSION_THRESHOLD
      );
  }
  
  /**
   * Gets the write timeout for HTTP 
   * @param aName
   * @return the timeout
   * @throws PropertyException if problem 
   */
  public static long getWebServerWriteTimeout(String aName) 
      throws PropertyException {
    // Read as a long. The key's own comment gives the unit as milliseconds.
    return instance().getLongProperty(
      HTTP_SERVER_PREFIX + aName + HTTP_WRITE_TIMEOUT
      );
  }
  
  /**
   * Returns the WebSocket origin for the named server, or null when none is configured.
   */
  public static String getWebServerOrigin(String aName) {
    return instance().getProperty(
      HTTP_SERVER_PREFIX + aName + HTTP_WEBSOCKET_ORIGIN
      );
  }
}
