package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

/**
 * LogFile Management bean
 *
 */
@Description("Management interface for Log Definition")
@DocumentedMBean
public interface LogFileMXBean {

    /**
     * Return the current logging level in use.
     * 
     * @return a string representation of the current logging level
     */
    @Description("The current level as a string")
    String getLogLevel();

    /**
     * Changes the logging level.
     * 
     * @param level - a string describing a log level
     */
    @Description("The current level as a string")
    void setLogLevel(String level);

    /**
     * Return the absolute filename of the current log file.
     * 
     * @return a text representation of the current log file
     */
    @Description("The fully qualified filename of this log")
    String getFilename();


    /**
     * LogDescription for the log file.
     *
     * @return Description
     */
    @Description("the LogDescription for this log")
    LogDescription getDescription();

}
