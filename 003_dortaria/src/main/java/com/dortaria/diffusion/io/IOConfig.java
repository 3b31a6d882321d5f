package com.dortaria.diffusion.io;

import com.dortaria.diffusion.api.config.ConfigManager;

/**
 * The central configuration point for the io system.
 * To change configuration parameters call the static methods.
 */
public final class IOConfig
{
    /**
     * Both values are read once, when the class is first loaded. Later changes to the
     * configuration do not reach them.
     */
    public static final int MAXIMUM_TEMPORARY_SELECTORS =
      ConfigManager.getConfig().getThreads().getWriterSelectors();

    public static final long CONNECTION_TIMEOUT =
      ConfigManager.getConfig().getTimeouts().getConnectionTimeout();

    /**
     * Every static method delegates to this one instance, so all callers share a single handler
     * table.
     */
    private static IOConfigImpl theInstance = new IOConfigImpl();

    /**
     * Private constructor
     */
    private IOConfig()
    {
    }

    /**
     * Registers an AcceptorTaskHandler name for a given connector ID.
     * <P>
     * In order for an AcceptorTaskHandler to be constructed, it must be
     * registered for the given connector. Some AcceptorTasks may accept more
     * than one connector. The ID of the connector specifies the server port
     * that the connector accepts and the secure socket config.
     * @param connectorId The unique ID of the connector
     * @param className   The fully qualified class name
     */
    public static void setAcceptorTaskHandler(String connectorId,
                                              String className)
    {
        // Registering again for the same connector ID replaces the earlier class name.
        theInstance.setAcceptorTaskHandler(connectorId, className);
    }

    /**
     * Removes an AcceptorTaskHandler mapped to the given connector ID
     * @param connectorId The unique ID of the connector
     */
    public static void removeAcceptorTaskHandler(String connectorId)
    {
        theInstance.removeAcceptorTaskHandler(connectorId);
    }

    /**
     * Gets the AcceptorTaskHandler name (class) for the given connector ID
     * @param connectorId The unique ID of the connector
     * @return The fully qualified class name of the AcceptorTaskHandler
     */
    public static String getAcceptorTaskHandler(String connectorId)
    {
        // Returns null when no handler is registered for the ID.
        return theInstance.getAcceptorTaskHandler(connectorId);
    }
}
