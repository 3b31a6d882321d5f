package com.dortaria.diffusion.eventpublisher;

import com.dortaria.diffusion.api.publisher.EventConnection;

import java.util.List;

/**
 * The list of Event Publishers in the Server handled by this control class.
 */
public final class EventPublishers
  {

  /** The Singleton that holds the Event Publishers. */
  private static EventPublishersImpl theInstance = new EventPublishersImpl();

  /** The next Connection identifier to be used. */
  private static int theNextId = 0;

  /**
   * Private constructor.
   */
  private EventPublishers()
    {
    //
    // Private constructor for public class
    }

  // -------------------------------------------------------------------------
  // -                            API Methods                              -
  // -------------------------------------------------------------------------
  /**
   * Return a list of currently known Event Publishers.
   * 
   * @return a List containing the Event Publishers connected when this was
   * last called.
   */
  public static List<EventConnection> getEventPublishers()
    {
    return theInstance.getEventPublishers();
    }

  /**
   * Find the Event Publisher with a specified identifier.
   * 
   * @param id The identifier to match.
   * @return The Event Publisher if known, otherwise null.
   */
  public static EventConnection getEventPublisher(String id)
    {
    return theInstance.getEventPublisher(id);
    }
  

  // -------------------------------------------------------------------------
  // -                       Internal Operations                           -
  // -------------------------------------------------------------------------
  /**
   * Add an Event Publisher to the 'server'.
   * <p>
   * 
   * @param eventPublisher is the Event Publisher to add
   */
  static void addEventPublisher(EventPublisher eventPublisher)
    {
    theInstance.addEventPublisher(eventPublisher);
    }

  /**
   * Remove an Event Publisher from the 'server'.
   * <p>
   * 
   * @param eventPublisher is the Event Publisher to remove.
   */
  static void removeEventPublisher(EventPublisher eventPublisher)
    {
    theInstance.removeEventPublisher(eventPublisher);
    }

  /**
   * Obtain the next Event Publisher identifier.
   * 
   * @return the next identifier
   */
  static synchronized String getNextId()
    {
    // The counter is post-incremented, so the first identifier is "EVP-0". Synchronization keeps
    // identifiers unique across threads. After Integer.MAX_VALUE the counter wraps to negative
    // numbers.
    return "EVP-" + theNextId++;
    }
  
}
