package com.dortaria.diffusion.tools.extpub;

/**
 * External publisher event fired to load properties
 */
public class ExternalPublisherLoadEvent extends ExternalPublisherEvent
{
  /**
   * The serialisation id
   */
  private static final long serialVersionUID = 1L;

  /*
   * The file name
   */
  private final String theFileName;

  /**
   * Create a load event
   * 
   * @param aSource The source
   * @param aFileName The file name
   */
  public ExternalPublisherLoadEvent(Object aSource, String aFileName)
  {
    // Action code 17. The panel handles it by loading properties from this file name, and loading
    // then connects.
    super(aSource, 17);
    theFileName = aFileName;
  }

  /**
   * @return the file name associated with this event
   */
  public String getFileName()
  {
    return theFileName;
  }
}
