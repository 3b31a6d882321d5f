package com.dortaria.diffusion.properties;

import java.util.List;

/** Internal properties that should not be user modifiable.
  */
public final class InternalProperties
{
    /** The internal properties name.
      */
    public static final String PROPERTIES_NAME = "internal";

    // Internal properties
    private static final String PRODUCT_NAME = "product.name";
    private static final String PRODUCT_CODENAME = "product.codename";
    private static final String PRODUCT_NAME_DEFAULT = "Diffusion";
    private static final String PRODUCT_MAJOR = "product.major";
    private static final String PRODUCT_MINOR = "product.minor";
    private static final String PRODUCT_BUILD = "product.build";
    private static final String PRODUCT_PATCH = "product.patch";
    private static final String PRODUCT_CHANGELIST = "product.build.changelist";
    private static final String UNKNOWN = "?";

    /** Internal properties are read only.
      */
    private static InternalPropertiesImpl theInstance = new InternalPropertiesImpl();

    // Private to prevent construction.
    private InternalProperties()
    {}

    /** Return the short product name.
      * @return the name of the product.
      */
    public static String getProductName()
    {
        String productName =  theInstance.getProperty(PRODUCT_NAME);
        // A blank value also comes back as null from getProperty, so it gets the default too.
        if (productName == null) productName =  PRODUCT_NAME_DEFAULT;
        return productName;
    }

    /** Return the product code name.
      * @return the code name.
      */
    public static String getProductCodename()
    {
        String productCodename =  theInstance.getProperty(PRODUCT_CODENAME);
        // Missing or blank values read as "?", the same as the version getters.
        if (productCodename == null) productCodename =  UNKNOWN;
        return productCodename;
    }

    /** Return the product major version number.
      * @return the product major version.
      */
    public static String getProductMajor()
    {
        String value =  theInstance.getProperty(PRODUCT_MAJOR);
        if (value == null) value =  UNKNOWN;
        return value;
    }

    /** Return the product minor version number.
      * @return the product minor version.
      */
    public static String getProductMinor()
    {
        String value = theInstance.getProperty(PRODUCT_MINOR);
        if (value == null) value =  UNKNOWN;
        return value;
    }

    /** Return the product patch version number.
      * @return the product patch.
      */
    public static String getProductPatch()
    {
        String value =  theInstance.getProperty(PRODUCT_PATCH);
        if (value == null) value =  UNKNOWN;
        return value;
    }

    /** Return the product changelist.
      * @return the product changelist.
      */
    public static String getProductChangelist()
    {
        String value =  theInstance.getProperty(PRODUCT_CHANGELIST);
        if (value == null) value =  UNKNOWN;
        return value;
    }

    /** Return the product build number.
      *
      * @return the product build number.
      */
    public static String getProductBuild()
    {
        String value =  theInstance.getProperty(PRODUCT_BUILD);
        if (value == null) value =  UNKNOWN;
        return value;
    }

    /** Get the triple component release version string.
      *
      * @return the release version string.
      */
    public static String getReleaseString()
    {
        // Missing parts appear as "?". For example, major 5, minor 1 and no build gives "5.1.?".
        // Patch and changelist are not included.
        return getProductMajor() + "." + getProductMinor() + "." + getProductBuild();
    }

    /** Get the internal publishers.
      * @return the list of internal publishers.
      */
    public static List<String> getInternalPublishers()
    {
        // Items are separated by "&". An absent key gives an empty list.
        return theInstance.getListProperty("internal.publishers");
    }

    /** Get the name of an internal publisher.
      * @param publisher the internal publisher.
      * @return the publisher name.
      */
    public static String getInternalPublisherName(String publisher)
    {
        // Looks up the key "publisher.<publisher>.name". Returns null when absent, with no
        // default.
        return theInstance.getProperty("publisher." + publisher + ".name");
    }

    /** Get the class name of an internal publisher.
      * @param publisher the internal publisher.
      * @return the publisher class name.
      */
    public static String getInternalPublisherClassName(String publisher)
    {
        return theInstance.getProperty("publisher." + publisher + ".class");
    }
}
