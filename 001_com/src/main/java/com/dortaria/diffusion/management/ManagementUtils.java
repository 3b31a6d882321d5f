package com.dortaria.diffusion.management;

import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.properties.ManagementProperties;

import javax.management.remote.JMXServiceURL;

/**
 * Handy static methods
 */
public class ManagementUtils {
  private ManagementUtils() {
  }

  /**
   * Get the JMX service URL for the given VM name
   *
   * @param domain The name of the VM
   * @return The JMX service URL
   */
  public static JMXServiceURL getJMXServiceURL(String domain)
      throws DiffusionException {
    try {
      return getJMXServiceURL(domain, getRegistryHost(), getRegistryPort());
    }
    catch (Throwable ex) {
      throw new DiffusionException("Unable to create JMX URL for " + domain, ex);
    }
  }

  /**
   * Get the JMX service URL for the given VM name for the given host and port
   *
   * @param domain The VM name
   * @param host Target host
   * @param port Target port
   * @return The JMX service URL
   */
  public static JMXServiceURL getJMXServiceURL(String domain, String host,
                                               int port)
      throws DiffusionException {

    try {
      return new JMXServiceURL(
          "service:jmx:rmi:///jndi/rmi://" + host + ":" + port +
          "/" + domain);
    }
    catch (Throwable ex) {
      throw new DiffusionException(
          "Unable to create JMX URL for " + domain, ex);
    }
  }

  /**
   * Get the JMX registry host address (ManagementProperties.getManagementHost)
   *
   * @return The registry host address
   */
  static String getRegistryHost() throws DiffusionException {
    return ManagementProperties.getManagementHost();
  }

  /**
   * Get the JMX registry port (ManagementProperties.getManagementPort)
   *
   * @return The registry port number
   */
  static int getRegistryPort() throws DiffusionException {
    return ManagementProperties.getManagementPort();
  }

  /**
   * Get the JMX service agent URL
   *
   * @return String
   */
  static String getServiceManagerURL() throws DiffusionException {
    return getRemoteURL("DiffusionServiceManager");
  }

  /**
   * Get the time service URL
   *
   * @return String
   */
  static String getTimeServiceURL() throws DiffusionException {
    return getRemoteURL("DiffusionTimeService");
  }

  /**
   * Helper method to create remote binding URL
   *
   * @param name The name bound in the registry
   * @return String
   */
  private static String getRemoteURL(String name) throws DiffusionException {
    // Example: host "localhost", port 1099, name "DiffusionTimeService" gives
    // "//localhost:1099/DiffusionTimeService", the form java.rmi.Naming expects.
    return "//"
        + getRegistryHost()
        + ":"
        + getRegistryPort()
        + "/"
        + name;
  }

}
