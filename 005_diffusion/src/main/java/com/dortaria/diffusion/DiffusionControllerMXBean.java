package com.dortaria.diffusion;

import com.dortaria.diffusion.api.metrics.Gauge;
import com.dortaria.diffusion.api.metrics.Ignore;
import com.dortaria.diffusion.api.metrics.Info;
import com.dortaria.diffusion.api.metrics.Named;
import com.dortaria.diffusion.api.metrics.PrometheusMBean;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.management.Impact;
import com.dortaria.diffusion.management.PName;

import java.util.Date;
import java.util.Map;

/**
 * The Diffusion MBean server interface.
 *
 *
 */
@DocumentedMBean(
    type = "Server",
    objectNameFormat = "com.dortaria.diffusion:type=Server,server=\"server_name\""
)
@Description("Diffusion Server")
public interface DiffusionControllerMXBean extends PrometheusMBean {

    /**
     * Stop the server, with no associated reason or administrator name.
     */
    @Description("Stop this server")
    @Impact(1)
    void stopController();

    /**
     * Stop the server, and record the reason and administrator name.
     *
     * @param reason non-null reason for stopping the server, e.g. "scheduled maintenance".
     * @param adminName non-null name of the administrator that requested the server to be stopped.
     */
    @Description("Stop this server, and record the reason and administrator name")
    @Impact(1)
    void stopController(
        @PName("reason") @Description("Reason this server is stopping") String reason,
        @PName("adminName") @Description("Name of the administrator") String adminName);

    /**
     * @return the uptime of this server, in a human-readable format.
     */
    @Description("Time this server has been running, as a formatted string. For example, \"3 hours 4 minutes 23 seconds\"")
    String getUptime();

    /**
     * @return Length of time this server has been running, in milliseconds.
     */
    @Description("Time this server has been running, in milliseconds")
    @Gauge("millis")
    long getUptimeMillis();

    /**
     * @return the date at which the licence will expire.
     */
    @Description("License expiry date")
    Date getLicenseExpiryDate();

    /**
     * @return the properties associated with the licence applied to this server.
     */
    @Description("License properties")
    @Named("diffusion_license")
    Map<String, String> getLicenseProperties();

    /**
     * Does nothing.
     */
    @Description("Deprecated - has no effect")
    @Deprecated
    @Impact(1)
    void checkLicense();

    /**
     * @return the amount of free memory, in bytes.
     */
    @Description("Free memory available in the Java heap")
    @Gauge("bytes")
    long getFreeMemory();

    /**
     * @return the maximum amount of memory available, in bytes.
     */
    @Description("Maximum Java heap memory that can be allocated")
    @Gauge("bytes")
    long getMaxMemory();

    /**
     * @return the total amount of memory contained in the JVM's heap, in bytes.
     */
    @Description("Total memory allocated to the Java heap")
    @Gauge("bytes")
    long getTotalMemory();

    /**
     * @return the version of the Diffusion software.
     */
    @Description("Diffusion version, for example, 6.2.1_01")
    @Info(key = "version", additional = { "build_date", "getBuildDate" })
    @Named("diffusion_release")
    String getRelease();

    /**
     * @return the build date of the Diffusion software.
     */
    @Description("Build date and time of the Diffusion software")
    @Ignore
    String getBuildDate();

    /**
     * @return the directory in which this server has been started.
     */
    @Description("Directory in which this server was started")
    String getUserDirectory();

    /**
     * @return the user name under which this server is running.
     */
    @Description("User account under which this server is running")
    String getUserName();

    /**
     * @return the time-zone in which this server is operating.
     */
    @Description("Time zone this server is using")
    String getTimeZone();

    /**
     * @return the {@link Date} at which this server was started.
     */
    @Description("Date and time at which this server was started")
    Date getStartDate();

    /**
     * @return the time at which this server was started, as milliseconds since the UNIX epoch.
     */
    @Description("Time at which this server was started, as milliseconds since the epoch")
    @Gauge("millis")
    long getStartDateMillis();

    /**
     * @return the size of used swap space, in bytes.
     */
    @Description("Used swap space, in bytes")
    @Gauge("bytes")
    long getUsedSwapSpaceSize();

    /**
     * @return The size of used physical memory, in bytes.
     */
    @Description("Used physical memory, in bytes")
    @Gauge("bytes")
    long getUsedPhysicalMemorySize();

    /**
     * @return the number of topics currently known to the server.
     */
    @Description("Number of topics hosted by this server")
    @Gauge
    long getNumberOfTopics();

    /**
     * @return a {@link Map} of {@link SessionLockBean}s keyed by lock-name or an empty {@link Map} if no session locks
     * are used with the server. Each lock may be allocated or unallocated.
     */
    @Description("Allocated session locks")
    Map<String, SessionLockBean> getSessionLocks();

    /**
     * Returns the current owner if one is allocated.
     *
     * @param lockName the lock name to query the owner of. Not {@code null}.
     * @return a {@link SessionLockBean} or {@code null} if it is unknown or has no owner.
     */
    @Description("Query a session lock by name. Returns null if the lock is not allocated.")
    @Impact(0)
    SessionLockBean getSessionLock(@PName("lockName") @Description("Session lock name") String lockName);

}
