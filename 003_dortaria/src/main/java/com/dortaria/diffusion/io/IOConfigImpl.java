package com.dortaria.diffusion.io;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation details for the IO config logic.
 */
@SuppressWarnings("nls")
final class IOConfigImpl
{
    private Map<String, String> theAcceptorTaskHandlers =
        new HashMap<String, String>();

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
    void setAcceptorTaskHandler(String connectorId, String className)
    {
        // Replaces any class name already mapped to this ID. HashMap also accepts a null key or
        // value.
        theAcceptorTaskHandlers.put(connectorId, className);
    }

    /**
     * Removes an AcceptorTaskHandler mapped to the given connector ID
     * @param connectorId The unique ID of the connector
     */
    void removeAcceptorTaskHandler(String connectorId)
    {
        // Removing an ID that was never registered has no effect.
        theAcceptorTaskHandlers.remove(connectorId);
    }

    /**
     * Gets the AcceptorTaskHandler name (class) for the given connector ID
     * @param connectorId The unique ID of the connector
     * @return The fully qualified class name of the AcceptorTaskHandler
     */
    String getAcceptorTaskHandler(String connectorId)
    {
        // Null means nothing is registered for this ID. A registered null class name also gives
        // null.
        return theAcceptorTaskHandlers.get(connectorId);
    }
}
