package com.dortaria.diffusion.properties;

import com.dortaria.diffusion.api.PropertyException;

/**
 * The access class to the License properties file.
 */
public class LicenseProperties extends BaseProperties {

  /** The properties name */
  public static final String PROPERTIES_NAME = "license";

  /** The singleton **/
  private static LicenseProperties theLicenseProperties = null;

  /** properties keys. **/
  private static final String LICENSE_KEY = "license.key";

  /**
  * Cannot create this object.
  * 
  */
  private LicenseProperties() {
    super(true);
  }

  /**
  * Create the properties if needed.
  * 
  * @return LicenseProperties the properties instance.
  */
  private static LicenseProperties instance() {
    // Created lazily on first use. The inner check prevents a second instance when two threads
    // race past the outer check.
    if (theLicenseProperties == null) {
      synchronized (LicenseProperties.class) {
        if (theLicenseProperties == null) {
          theLicenseProperties = new LicenseProperties();
        }
      }
    }

    return theLicenseProperties;
  }
  
  /**
   * The license key.
   * @return the key as a string.
   * @throws PropertyException if not specified.
   */
  public static String getLicenseKey() throws PropertyException {
    // No fallback value is given, so a missing license.key surfaces as a PropertyException rather
    // than a null key.
    return instance().getMandatoryProperty(LICENSE_KEY);
  }

  /**
   * Get the name of the properties.
   * 
   * @return String
   */
  @Override
  String getPropertiesName() {
    return PROPERTIES_NAME;
  }

}
