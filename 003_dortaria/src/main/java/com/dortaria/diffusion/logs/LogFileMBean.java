package com.dortaria.diffusion.logs;

/**
 * <p>LogFileMBean interface.</p>
 */
public interface LogFileMBean
    {
    
    /**
     * <p>getCurrentFileLogLevel.</p>
     * 
     * @return a {@link String} object.
     */
    public String getCurrentFileLogLevel();

    /**
     * <p>setFileLogLevelAll.</p>
     */
    public void setFileLogLevelAll();

    /**
     * <p>setFileLogLevelOff.</p>
     */
    public void setFileLogLevelOff();

    /**
     * <p>setFileLogLevelFine.</p>
     */
    public void setFileLogLevelFine();

    /**
     * <p>setFileLogLevelInfo.</p>
     */
    public void setFileLogLevelInfo();

    /**
     * <p>setFileLogLevelWarning.</p>
     */
    public void setFileLogLevelWarning();

    /**
     * <p>setFileLogLevelSevere.</p>
     */
    public void setFileLogLevelSevere();

    }
