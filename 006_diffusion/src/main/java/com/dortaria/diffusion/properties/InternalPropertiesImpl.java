package com.dortaria.diffusion.properties;

/** This class implements the handling of the Diffusion internal properties.
  * The properties file is embedded in the Diffusion library.
  * <P>
  * Note: This class not for public use.
  */
final class InternalPropertiesImpl extends BaseProperties
{
     /** Default constructor */
    InternalPropertiesImpl()
    {
        // False: the embedded internal properties are never reloaded.
        super(false);
    }

    @Override
    protected String getPropertiesFileName()
    {
        // Full resource path for the class loader. It replaces the name + ".properties" form, so
        // getPropertiesName() plays no part in the lookup.
        return "com/dortaria/diffusion/resources/internal.properties";
    }

    /** Get the properties name part.
      *
      * @return the properties name.
      */
    @Override
    public String getPropertiesName()
    {
        return InternalProperties.PROPERTIES_NAME;
    }

    /**Override to silence the load message.
     *
     * @param reload The internal properties are not modified.
     */
    @Override
    protected void logLoadedMessage(boolean reload)
    {
        // Disable load logging until libraries loaded.
    }
}
