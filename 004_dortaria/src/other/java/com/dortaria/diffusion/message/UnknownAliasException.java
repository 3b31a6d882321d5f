package com.dortaria.diffusion.message;

/**
 * Thrown when the client is unable to handle an alias sent from the server.
 * 
 * 
 */
public class UnknownAliasException extends ParseMessageException {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor
   * 
   * @param topicAlias
   *          the unknown topic alias
   */
  public UnknownAliasException(String topicAlias) {
    // The alias is shown as given. A null alias prints as "null".
    super(String.format("Message received with unknown Topic alias: %s", 
        topicAlias));
  }

}
