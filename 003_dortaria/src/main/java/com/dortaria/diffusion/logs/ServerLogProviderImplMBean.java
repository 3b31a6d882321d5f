package com.dortaria.diffusion.logs;

/**
 * <p>ServerLogProviderImplMBean interface.</p>
 */
public interface ServerLogProviderImplMBean
    {
    
    /**
     * <p>getCurrentConsoleLogLevel.</p>
     * 
     * @return a {@link String} object.
     */
    public String getCurrentConsoleLogLevel();

    /**
     * <p>setCurrentConsoleLogLevel.</p>
     * 
     * @param aLogLevel a {@link String} object.
     */
    public void setCurrentConsoleLogLevel( String aLogLevel );
    
    /**
     * <p>setConsoleLogLevelAll.</p>
     */
    public void setConsoleLogLevelAll();

    /**
     * <p>setConsoleLogLevelOff.</p>
     */
    public void setConsoleLogLevelOff();

    /**
     * <p>setConsoleLogLevelFine.</p>
     */
    public void setConsoleLogLevelFine();

    /**
     * <p>setConsoleLogLevelInfo.</p>
     */
    public void setConsoleLogLevelInfo();

    /**
     * <p>setConsoleLogLevelWarning.</p>
     */
    public void setConsoleLogLevelWarning();

    /**
     * <p>setConsoleLogLevelSevere.</p>
     */
    public void setConsoleLogLevelSevere();
    
    /**
     * <p>setConsoleLogLevelAdvice.</p>
     */
    public void setConsoleLogLevelAdvice();

    }
