package com.dortaria.diffusion.api;

/**
 * The authentication credentials for a connection request.
 */
public final class Credentials
{
  private String theUsername = null;
  private String thePassword = null;
  /**
   * A user object carried with the credentials. This class reads it only in toString.
   */
  private Object theAttachment = null;


  /**
   * Public constructor for credentials - Username and password are null
   */
  public Credentials()
  {
  }
  
  /**
   * Public constructor for credentials.
   * 
   * @param username the username
   * @param password the password
   */
  public Credentials(String username, String password)
  {
    theUsername = username;
    thePassword = password;
  }

  /**
   * Attaches an object to this Credentials.
   *
   * @param attachment a user-defined object to be attached to this Credentials
   *
   * @return any attachment already attached to the credentials
   */
  public Object attach(Object attachment)
  {
    // Returns the previous attachment, so a value can be swapped in one call. Passing null
    // detaches it.
    Object oldAttachment = theAttachment;
    theAttachment = attachment;
    return oldAttachment;
  }

  /**
   * Returns any object that has been attached to the credentials
   *
   * @return the attached object
   */
  public Object attachment()
  {
    return theAttachment;
  }

  /**
   * Returns the username
   * 
   * @return the username
   */
  public String getUsername()
  {
    return theUsername;
  }

  /**
   * Returns the password
   * 
   * @return the password
   */
  public String getPassword()
  {
    return thePassword;
  }
  
  /**
   * Set the username.
   * 
   * @param username the username
   */
  public void setUsername(String username)
  {
    theUsername = username;
  }

  /**
   * Set the password.
   * 
   * @param password the password
   */
  public void setPassword(String password)
  {
    thePassword = password;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder();

    buffer.append("username=[");
    // A null field is written as NULL, so an unset username shows as username=[NULL] rather than
    // username=[].
    if(theUsername == null)
      buffer.append("NULL");
    else
      buffer.append(theUsername);

    buffer.append("] password=[");
    if(thePassword == null)
      buffer.append("NULL");
    else
      buffer.append("****");
    buffer.append("]");

    // The attachment section appears only when an attachment is set, and it uses the attachment's
    // own toString.
    if (theAttachment!=null)
      buffer.append(" Attachment=["+theAttachment.toString()+"]");
    
    return buffer.toString();
  }
}
