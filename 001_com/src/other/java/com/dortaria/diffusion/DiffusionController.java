package com.dortaria.diffusion;

import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.buffers.Buffers;
import com.dortaria.diffusion.clients.ClientManager;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.licensor.Licensor;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.logs.ServerLogProvider;
import com.dortaria.diffusion.management.Manageable;
import com.dortaria.diffusion.management.Management;
import com.dortaria.diffusion.multiplexer.ClientMultiplexerManager;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.buffers.ByteBuffers;
import com.dortaria.diffusion.nio.buffers.ByteBuffersListener;
import com.dortaria.diffusion.nio.connectors.ConnectorTypes;
import com.dortaria.diffusion.properties.BaseProperties;
import com.dortaria.diffusion.properties.PublishersProperties;
import com.dortaria.diffusion.publisher.AuthorisationManager;
import com.dortaria.diffusion.publisher.PublisherManager;
import com.dortaria.diffusion.queues.MessageQueueFactory;
import com.dortaria.diffusion.threads.ThreadManager;
import com.dortaria.diffusion.whois.WhoIs;

import java.io.File;

/**
 * Control class for the Server.
 * <P>
 * There is only ever one instance of the this class.  The static methods control the life of the Server.
 */
public class DiffusionController implements DiffusionControllerMBean, Manageable, ByteBuffersListener {
  /**
   * The only instance of this class
   */
  private static volatile DiffusionController theInstance = null;

  /**
   * The time the Server was started
   */
  private long theStartTime;

  /**
   * The logger for the class
   */
  private LogWriter theLogger;

  /**
   * The licence expiry date for the Server
   */
  private String theLicenceExpiryDate;


  /**
   * Flag to indicate the Server is being stopped to enable repeated calls to stopController to be ignored
   */
  private boolean thisIsStopping = false;


  /**
   * Construct the controller
   */
  private DiffusionController() {
    // An existing log provider is kept. The server provider is installed only when none is
    // available, and before the logger is created.
    if (!Logs.isAvailable()) {
      Logs.setLogProvider(ServerLogProvider.instance());
    }
    theLogger = Logs.createLogger(DiffusionController.class);
  }
/**
 * Get the instance of the controller, constructing it if necessary
 *
 * @return The DiffusionController instance
 */
public static DiffusionController instance() {
  // The instance is built lazily. The second check under the class lock stops two concurrent first
  // callers from each building one.
  if (theInstance == null) {
    synchronized (DiffusionController.class) {
      if (theInstance == null) {
        theInstance = new DiffusionController();
      }
    }
  }
  return theInstance;

}
  /*
  * @see com.dortaria.diffusion.management.Manageable#getManagementName()
  */
  public String getManagementName() {
    return "Server";
  }

  /*
   * @see com.dortaria.diffusion.management.Manageable#getManagementType()
   */
  public String getManagementType() {
    return null;
  }

  /**
   * Load the publishers listed in the publisher properties
  */
  private void loadInternalPublishers() {
    // A publisher that fails to load is logged and skipped, so the rest still load. The stack
    // trace is logged only at fine level.
    for (String publisherId : PublishersProperties.getPublishers()) {
      try {
        PublisherManager.loadPublisher(publisherId);
      }
      catch (DiffusionException ex) {
        if (theLogger.isFineLogging()) {
          theLogger.fine("Failed to load publisher '" + publisherId + "'", ex);
        }
        else {
          theLogger.warning("Failed to load publisher '" + publisherId + "' - " + ex.getLocalizedMessage());
        }
      }
    }
  }

  /*
  * (non-Javadoc)
  * @see com.dortaria.diffusion.DiffusionControllerMBean#getUptime()
  */
  public String getUptime() {
    return Utils.formatElapsedTime(TimeService.getCurrentTimeMillis() - theStartTime);
  }


  /**
   * Start  the controller,.
   *
   * @param webServer not used
   * @throws DiffusionException if there is a problem starting the controller
   */
  public static void startController(boolean webServer) throws DiffusionException {
    instance().startControllerImpl(webServer);
  }

  /*
  * Start the controller
  * @param webServer not used
  * @throws DiffusionException
  */
  private void startControllerImpl(boolean webServer) throws DiffusionException {
    theLogger.info("Diffusion Server '" + DiffusionVM.getVMName() + "' Starting");
    BaseProperties.logLoadedPropertyFiles();
    int messageLengthSize = SystemProperties.getMessageLengthSize();
    theLogger.fine("Message Length Size is set to " + messageLengthSize);
    int maximumMessageSize = SystemProperties.getMaximumMessageSize();
    theLogger.info("Maximum Message Size is " + maximumMessageSize);
    ClassPathModifier.modifyClassPath(theLogger);
    // Nothing is started unless the licence check passes; otherwise startup fails with a
    // DiffusionException.
    if (Licensor.checkLicense()) {
      theStartTime = System.currentTimeMillis();
      theLicenceExpiryDate = Licensor.getExpiryDate();
      Licensor.startLicensor();
      // The listener is added before the pools load, so each pool created is registered with
      // management through byteBufferPoolAdded.
      ByteBuffers.addListener(this);
      ByteBuffers.loadPools();
      // A failure to register the thread pools is logged but does not stop startup.
      try {
        Management.register(ThreadManager.getInboundPool());
        Management.register(ThreadManager.getOutboundPool());
        Management.register(ThreadManager.getBackgroundPool());
      }
      catch (Exception ex) {
        Logs.getLogger().severe("Unable to register thread pools", ex);
      }
      // An authorisation failure propagates and aborts startup before WhoIs, the publishers and
      // the connectors start.
      try{
        AuthorisationManager.start();
      }
      catch (DiffusionException ex) {
        throw ex;
      }

      WhoIs.start();
      loadInternalPublishers();
      // Connectors start only after the publishers are loaded.
      ConnectorTypes.start();
      ClientMultiplexerManager.kickstart();
      theLogger.info("Diffusion Server Started");
    }
    else {
      theLogger.severe("Diffusion Server not Started");
      throw new DiffusionException("Invalid licence");
    }

  }

  /**
   * Shutdown the controller.
   * This calls stopController
   */
  public static void shutdown() {
    instance().stopController();
  }


  /*
  * (non-Javadoc)
  * @see com.dortaria.diffusion.DiffusionControllerMBean#stopController()
  */
  public void stopController() {
    // Repeated calls return at once; only the first performs the shutdown.
    if (thisIsStopping) {
      return;
    }
    thisIsStopping = true;
    theLogger.severe("Diffusion Controller Stopping");
    theLogger.info("Diffusion Controller  - Stopping Connectors");
    // Shutdown runs roughly in reverse of startup: multiplexers and connectors first, publishers
    // next, buffers last.
    ClientMultiplexerManager.closeClientMultiplexerManager();
    ConnectorTypes.close();
    theLogger.info("Diffusion Controller - Removing Publishers");
    PublisherManager.removeAllPublishers();
    WhoIs.close();
    Licensor.stopLicensor();
    ThreadManager.close();
    ByteBuffers.close();
    // The listener is removed only after the pools close, so any pool-removed events raised while
    // closing still reach byteBufferPoolRemoved.
    ByteBuffers.removeListener(this);
    theStartTime = 0;
    Management.close();

    theLogger.info("Diffusion Controller Stopped");
    // halt ends the VM at once with status 0 and runs no further shutdown hooks. A call through
    // the management interface therefore ends the whole process.
    Runtime.getRuntime().halt(0);

  }

  /*
  * @see com.dortaria.diffusion.DiffusionControllerMBean#getClientQueueMaximumDepth()
  */
  public int getClientQueueMaximumDepth() {
    return MessageQueueFactory.getClientQueueMaximumDepth();
  }

  /*
  * @see com.dortaria.diffusion.DiffusionControllerMBean#setClientQueueMaximumDepth(int)
  */
  public void setClientQueueMaximumDepth(int queueDepth) {
    MessageQueueFactory.setClientQueueMaximumDepth(queueDepth);
  }

  /*
   * @see com.dortaria.diffusion.DiffusionControllerMBean#getClientQueueLowerThreshold()
   */
  public int getClientQueueLowerThreshold() {
    return MessageQueueFactory.getClientQueueLowerThreshold();
  }

  /*
   * @see com.dortaria.diffusion.DiffusionControllerMBean#getClientQueueUpperThreshold()
   */
  public int getClientQueueUpperThreshold() {
    return MessageQueueFactory.getClientQueueUpperThreshold();
  }

  /*
   * @see com.dortaria.diffusion.DiffusionControllerMBean#isClientQueueConflating()
   */
  public boolean isClientQueueConflating() {
    return MessageQueueFactory.isClientQueueConflating();
  }

  /*
  * @see com.dortaria.diffusion.DiffusionControllerMBean#getCurrentUserCount()
  */
  public int getCurrentUserCount() {
    return ClientManager.getNumberOfClients();
  }

  /**
   * Get flag to indicate if this is Microsoft
   *
   * @return True if this is Microsoft
   */
  public static boolean isMicrosoft() {
    // Windows is detected by its ';' path separator.
    return File.pathSeparatorChar == ';';
  }

  /*
  * @see com.dortaria.diffusion.DiffusionControllerMBean#getLicenseExpiryDate()
  */
  public String getLicenseExpiryDate() {
    return theLicenceExpiryDate;
  }
  /**
   * These are byte counts from the Runtime, boxed as Long for the management interface.
   */
  public  Long getFreeMemory() {
    return Runtime.getRuntime().freeMemory();
  }
  public  Long getMaxMemory() {
    return Runtime.getRuntime().maxMemory();
  }
  public  Long getTotalMemory() {
    return Runtime.getRuntime().totalMemory();
  }
  /*
  * @see com.dortaria.diffusion.nio.buffers.ByteBuffersListener#byteBufferPoolAdded(com.dortaria.diffusion
  * .nio.buffers.ByteBufferPool)
  */
  public void byteBufferPoolAdded(ByteBufferPool pool) {
    // ByteBuffers calls this for each pool it adds while this controller is a listener.
    Management.register(pool);
  }

  /*
  * @see
  * com.dortaria.diffusion.nio.buffers.ByteBuffersListener#byteBufferPoolRemoved(com.dortaria.diffusion
  * .nio.buffers.ByteBufferPool)
  */
  public void byteBufferPoolRemoved(ByteBufferPool pool) {
    Management.unregister(pool);
  }

  /*
   * @see com.dortaria.diffusion.DiffusionControllerMBean#getBufferPoolsTidyInterval()
   */
  public int getBufferPoolsTidyInterval() {
    return Buffers.getTidyInterval();
  }

  /*
   * @see com.dortaria.diffusion.DiffusionControllerMBean#setBufferPoolsTidyInterval(int)
   */
  public void setBufferPoolsTidyInterval(int seconds) {
    Buffers.setTidyInterval(seconds);
  }

}
