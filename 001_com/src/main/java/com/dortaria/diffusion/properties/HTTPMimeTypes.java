package com.dortaria.diffusion.properties;

/**
 * Singleton class for access to the MIME types.
 *
 */
public class HTTPMimeTypes extends BaseProperties {

  /** The properties name */
  public static final String PROPERTIES_NAME = "mime";
  
  /** The singleton **/
  private static volatile HTTPMimeTypes theTypes = null;

  /**
   * Cannot create this object.
   */
  private HTTPMimeTypes() {
    super(false);
  }

  /**
  * Create the properties if needed.
  * @return HTTPMimeTypes the properties instance.
  */
  private static HTTPMimeTypes instance() {
    // Created lazily on the first lookup. The inner check stops a second instance when two threads
    // pass the outer check together.
    if (theTypes == null) {
      synchronized (HTTPMimeTypes.class) {
        if (theTypes == null) {
          theTypes = new HTTPMimeTypes();
        }
      }
    }
    return theTypes;
  }

  /**
   * Get the MIME type for a given suffix. If not defined
   * unknown/unknown is returned 
   * @param aSuffix the file suffix 
   * @return the MIME type.
   */
  public static String getMimeType(String aSuffix) {
    // The suffix is used directly as the key, so "html" and ".html" are different keys. Undefined
    // suffixes get "unknown/unknown" rather than null.
    String type = instance().getProperty(aSuffix);
    if (type == null) {
      return "unknown/unknown";
    }
    return type;
  }
  
  /**
   * Get the name of the properties.
   * @return String
   */
  @Override
  String getPropertiesName() {
    return PROPERTIES_NAME;
  }
}
