package com.dortaria.diffusion.api;

import com.dortaria.diffusion.management.DiffusionCentralTimeService;

import java.rmi.Naming;

/**
 * This class provides access to a synchronized Diffusion time service.
 */

public class TimeService
{
    /** Offset between the server time and the local machine time */
    private static long theTimeAdjustment = 0;

    /**
     * Private constructor prevents instantiations of this (entirely static) class.
     */
    private TimeService()
    {
    }

    /**
     * Returns current Synchronized time.
     *
     * @return the current Synchronized time.
     */
    public static final long getCurrentTimeMillis()
    {
        // Until synchronize succeeds the adjustment is 0, so this returns the plain local clock.
        // Example: server 1,000,500 and local 1,000,000 at sync give an adjustment of 500.
        return System.currentTimeMillis() + theTimeAdjustment;
    }

    /**
     * Performs time synchronization.
     *
     * @param host the host name of the Diffusion time service to use for time synchronization
     * @param jmxPort the port of the RMI registry the time service is bound in
     * @throws APIException if the Time Service on the specified host could not be found or the
     *         synchronization is unable to complete
     */
    public static void synchronize(
        String host, int jmxPort)
        throws APIException
    {
        // Locate the time service
        String url = getTimeServiceURL(host, jmxPort);

        // The adjustment is assigned only as the last step, so a failed lookup, cast or remote
        // call leaves the previous offset in place.
        try
        {
            DiffusionCentralTimeService service =
                (DiffusionCentralTimeService) Naming.lookup(url);

            // Retrieve time
            long serverTime = service.getTime();

            // Adjust local system time
            theTimeAdjustment = serverTime - System.currentTimeMillis();
        }
        catch (Throwable ex)
        {
            throw new APIException("Unable to locate time service at the specified host", ex);
        }
    }

    /**
     * Returns the time service URL.
     *
     * @param host the host name of the Diffusion time service, or null or blank for localhost
     * @param jmxPort the port of the RMI registry the time service is bound in
     * @return the time service URL.
     */
    private static String getTimeServiceURL(
        String host, int jmxPort)
    {
        // Build URL
        StringBuilder sb = new StringBuilder("//");
        String rmiHost;
        // A null or blank host means localhost; any other host is used untrimmed. Example: host
        // "srv" and port 1099 give "//srv:1099/DiffusionTimeService".
        if (host == null
            || host.trim().length() == 0)
        {
            rmiHost = "localhost";
        }
        else
        {
            rmiHost = host;
        }

        sb.append(rmiHost);
        sb.append(":");
        sb.append(jmxPort);
        sb.append("/");
        sb.append("DiffusionTimeService");

        return sb.toString();
    }
}
