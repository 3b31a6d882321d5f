/*
 * Declares the JMX operations and attributes that DiffusionController implements, with annotations
 * supplying the descriptions, parameter names and impact that management tools display. Under
 * standard MBean rules the getters become read-only attributes and the two stopController methods
 * become operations.
 */
package com.dortaria.diffusion;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.management.Impact;
import com.dortaria.diffusion.management.PName;

import java.util.Date;

/**
 * JMX MBean Interface for the DiffusionController.
 *
 *
 */
@Description("Diffusion Controller")
@DocumentedMBean
public interface DiffusionControllerMBean {

    @Description("Stop this Diffusion controller")
    @Impact(1)
    void stopController();


    /**
     * Either argument may be null, in which case the controller logs unspecified or anonymous;
     * only the first stop call has any effect.
     */
    @Description("Stop this Diffusion controller, and record the reason and adminName")
    @Impact(1)
    void stopController(@PName("reason")
                        @Description("Reason this server is stopping")
                            String reason,
                        @PName("adminName")
                        @Description("Name of the administrator")
                            String adminName);

    /**
     * Text form of getUptimeMillis, produced by Utils.formatElapsedTime.
     */
    @Description("The time that this controller has been running, e.g. \"3 hours 4 minutes 23 seconds\"")
    String getUptime();

    @Description("The time this controller has be running, expressed in milliseconds")
    long getUptimeMillis();

    @Description("The license expiry date")
    Date getLicenseExpiryDate();

    @Description("The amount of free memory in the Java Virtual Machine")
    long getFreeMemory();

    @Description("The total amount of memory in the Java virtual machine")
    long getMaxMemory();

    /**
     * Implemented with Runtime.totalMemory, the memory the JVM currently holds, while getMaxMemory
     * reports Runtime.maxMemory.
     */
    @Description("The total amount of memory in the Java virtual machine")
    long getTotalMemory();


    @Description("The Diffusion release string, e.g. 4.5.2_01")
    String getRelease();

    @Description("The build date and time")
    String getBuildDate();

    @Description("The directory in which the Diffusion server was begun")
    String getUserDirectory();

    @Description("Name of the user to which the Diffusion server belongs")
    String getUserName();

    @Description("name of the time zone to which this Diffusion server belongs")
    String getTimeZone();

    @Description("Time at which this Diffusion server began")
    Date getStartDate();

    /**
     * 0 before the server starts and after a stop.
     */
    @Description("The time at which this Diffusion server was started, as milliseconds since the epoch")
    long getStartDateMillis();

    /**
     * -1 when the operating system attributes cannot be read.
     */
    @Description("Used swap space, expressed in bytes")
    long getUsedSwapSpaceSize();

    /**
     * The controller computes this as total minus free physical memory in bytes, or -1 when the
     * attributes cannot be read.
     */
    @Description("Free physical memory, expressed in bytes")
    long getUsedPhysicalMemorySize();

    @Description("The number of topics on this server")
    long getNumberOfTopics();
}
