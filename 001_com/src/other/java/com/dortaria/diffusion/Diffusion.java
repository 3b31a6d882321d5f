package com.dortaria.diffusion;

import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.properties.BaseProperties;
import com.dortaria.diffusion.properties.InternalProperties;

/**
 * Main class for Diffusion Server. The main method loads the controller passing any command line
 * arguments to it
 */
public class Diffusion {


  public static void main(String[] args) {
    try {
      new Diffusion(args);
    }
    catch (Throwable ex) {
      System.err.println("Unable to start Diffusion Server - " + ex);
      ex.printStackTrace();
    }
  }

  /*
  * Create the controller
  * @param args The command line arguments
  * @throws Exception
  */
  private Diffusion(String... args) throws Exception {
    DiffusionVM.setVMType(1);
    // Only a non-blank first argument is used, as the properties directory; any further arguments
    // are ignored.
    if ((args != null) && (args.length >0) && (args[0].trim().length() > 0)) {
      BaseProperties.setPropertiesDirectory(args[0]);
    }
    // The hook is added before startup, so a shutdown signal that arrives during startup still
    // stops the controller.
    addShutdownThread();
    DiffusionController.startController(false);
  }

  /*
  * Add a shutdown hook to stop the controller
  */
  private void addShutdownThread() {
    Thread shutDown = new Thread() {
      public void run() {
        try {
          // Errors here are ignored because the VM is already exiting.
          Logs.getLogger().warning(InternalProperties.getProductName() + " caught closedown");
          DiffusionController.shutdown();
        }
        catch (Exception ignore) {
        }
      }
    };
    Runtime.getRuntime().addShutdownHook(shutDown);
  }
}
