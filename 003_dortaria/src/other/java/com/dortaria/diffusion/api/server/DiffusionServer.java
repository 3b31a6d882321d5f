package com.dortaria.diffusion.api.server;

import com.dortaria.diffusion.DiffusionController;
import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.XMLUtils;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.clients.ServerConnectionValidator;
import com.dortaria.diffusion.logs.DiffusionLogLevel;
import com.dortaria.diffusion.logs.ServerLogProvider;
import com.dortaria.diffusion.properties.BaseProperties;
import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;
import com.dortaria.diffusion.xmlproperties.load.XmlConfigLoader;

/**
 * Used to start the diffusion server programatically.
 **/
public class DiffusionServer
{
  /**
   * Constructs a server based on the configuration found in the default properties directory. This is equivalent to
   * calling this(null).
   *
   * @throws com.dortaria.diffusion.api.APIException if the server can not be constructed.
   */
  public DiffusionServer () throws APIException
  {
    this (null);
  }

  /**
   * Constructs a server based on the configuration specified by the properties files held in the specified directory.
   * If the directory path is null, the default properties directory is used.
   *
   * @param inPropertiesDirectoryPath the directory holding the properties files, or null.
   * @throws com.dortaria.diffusion.api.APIException if the server can not be constructed.
   */
  public DiffusionServer (final String inPropertiesDirectoryPath) throws APIException
  {
    // Each step sets process-wide static state, so a second instance repeats it for the whole VM.
    // The configuration load runs last, after the properties directory and the optional-load flag
    // are in place.
    DiffusionLogLevel.initialiseCustomLoggingLevels ();

    // Force the Sun internal XML parsers to be used
    //
    XMLUtils.setSunInternalXmlParsers ();

    // Set up the VM such that classes can determine if they are running on a clients
    // only VM or not (1 marks a server VM).
    //
    DiffusionVM.INSTANCE.setVMType (1);

    // Ensure that connections can determine if they are a server-side connection or not
    //
    DiffusionVM.INSTANCE.setConnectionValidator (new ServerConnectionValidator ());

    // Set the directory to scan. We must set it on both BaseProperties and XmlBaseProperties
    // 
    if (inPropertiesDirectoryPath != null)
    {
      // A null path leaves both classes on their default directories, so the two must always be
      // set together.
      BaseProperties.setPropertiesDirectory (inPropertiesDirectoryPath);
      XmlBaseProperties.setPropertiesDirectory (inPropertiesDirectoryPath);
    }

    // Tell the XmlBaseProperties root hierarchy class that any files it loads are optional.
    //
    XmlBaseProperties.setLoadOptional (true);

    // Load the server configuration.
    //
    XmlConfigLoader.loadServer ();
  }

  /**
   * Get the current server configuration.
   *
   * @return The associated server configuration.
   */
  public final ServerConfig getConfig ()
  {
    // This returns the global configuration held by ConfigManager, not a copy owned by this
    // instance.
    return ConfigManager.getServerConfig ();
  }


  /**
   * Start the server, as configured from the constructor
   *
   * @throws com.dortaria.diffusion.api.APIException if the server can not be started.
   */
  public void start () throws APIException
  {
    // Initialise logging our way
    //
    ServerLogProvider.instance ().initialiseLogging ();

    // Start from the controller.
    // 
    try
    {
      DiffusionController.start ();
    }
    catch (DiffusionException ex)
    {
      // Only DiffusionException is wrapped here; runtime exceptions from the controller propagate
      // unwrapped.
      throw new APIException ("Unable to start Diffusion Server", ex);
    }
  }


  /**
   * Stop the server
   **/
  public void stop ()
  {
    DiffusionController.shutdown ();
  }


  /**
   * Called when Diffusion is being run from the command line.
   **/
  public static void main (String inArguments [])
  {
    try
    {
      // Load the properties file
      //
      String propertiesFileLocation = null;
      // Only the first argument is read. A blank or whitespace-only value is treated as absent, so
      // the default properties directory is used.
      if ((inArguments != null) && (inArguments.length > 0) && (inArguments [0].trim ().length () > 0))
      {
        propertiesFileLocation = inArguments [0];
      }


      // Ensure the controller is in "Free Standing" mode
      //
      DiffusionController.setAsFreeStanding ();


      // Create a server
      //
      DiffusionServer lServer = new DiffusionServer (propertiesFileLocation);


      // Start the created server
      //
      lServer.start ();

    }
    // Catch absolutely all errors
    //
    catch (Throwable th)
    {
      System.err.println ("Unable to start Diffusion Server - " + th);
      th.printStackTrace ();
      // halt ends the VM at once without running shutdown hooks, and the exit status is non-zero
      // because startup failed.
      Runtime.getRuntime ().halt (1);
    }
  }
}
