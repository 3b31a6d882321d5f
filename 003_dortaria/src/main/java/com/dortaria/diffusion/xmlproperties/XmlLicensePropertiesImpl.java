package com.dortaria.diffusion.xmlproperties;

import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.security.CryptoFactory;
import com.dortaria.diffusion.xmlproperties.license.LicenseDetails;
import com.dortaria.diffusion.xmlproperties.license.Product;
import com.dortaria.diffusion.xmlproperties.license.Products;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML properties implementation for License.xml.
 * 
 */
final class XmlLicensePropertiesImpl extends XmlBaseProperties
{
  /** Logger. */
  private static final Logger LOG = LoggerFactory.getLogger(XmlLicensePropertiesImpl.class);

  /** Format to use for parsing/formatting license dates. */
  private ThreadLocal<DateFormat> theLicenseDateFormat = new ThreadLocal<DateFormat>()
  {
    // Runs once per thread, on that thread's first get(), so each thread has its own formatter;
    // SimpleDateFormat is not safe to share between threads.
    @Override
    protected DateFormat initialValue()
    {
      SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
      // Non-lenient parsing rejects out-of-range fields such as day 32 instead of rolling them
      // into the next month.
      format.setLenient(false);
      return format;
    }
  };

  /** Products map. */
  private HashMap<String, Product> theProducts;

  /** Does Diffusion have a user limit. */
  private boolean thisHasDiffusionUserLimit;

  /**
   * Cut-off user limit: the licensed number of users plus 10%. Integer.MAX_VALUE (the default) if there is no
   * user limit.
   */
  private int theCutOffLimit = Integer.MAX_VALUE;

  /**
   * Constructor.
   */
  XmlLicensePropertiesImpl()
  {
    super();
  }

  /**
   * Constructor.
   * 
   * @param aProperties
   *          License.xml contents
   */
  XmlLicensePropertiesImpl(String aProperties)
  {
    super(aProperties);
  }

  /** {@inheritDoc} */
  @Override
  public String getPropertiesFileName()
  {
    return "License.xml";
  }

  /** {@inheritDoc} */
  @Override
  public String getJAXBPackageName()
  {
    return "com.dortaria.diffusion.xmlproperties.license";
  }

  /** {@inheritDoc} */
  @Override
  public String getXSDName()
  {
    return "License.xsd";
  }

  /** {@inheritDoc} */
  @Override
  public String getPropertiesName()
  {
    return "License";
  }
  
  /** {@inheritDoc} */
  @Override
  public boolean isReadWrite()
  {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public void postLoad()
  {
    try
    {
      // The key is read from the document as first loaded; the decrypted key text is itself a
      // complete License document.
      LicenseDetails license = (LicenseDetails) getProperties();
      String key = license.getKey();
      String uncrypted = CryptoFactory.decryptKey(key);

      // reparse the license from the decrypted key
      license =
          (LicenseDetails) getUnmarshaller().unmarshal(
              new ByteArrayInputStream(uncrypted.getBytes("UTF-8")));
      setProperties(license);

      theProducts = new HashMap<String, Product>();
      Products products = license.getProducts();
      // A later product with the same name replaces an earlier one in the map.
      for (Product product : products.getProduct())
      {
        theProducts.put(product.getName(), product);
      }

      // configure user limit behaviour
      Product diffusion = theProducts.get("Diffusion");
      // Zero users means no limit, so the flag stays false and the cut-off stays
      // Integer.MAX_VALUE. Any exception here, including a missing Diffusion product, ends in the
      // halt below.
      if (diffusion.getNoOfUsers().intValue() != 0)
      {
        thisHasDiffusionUserLimit = true;
        // Fraction is truncated: 100 users gives 100 + 10 = 110, and 15 users gives 15 + (int) 1.5
        // = 16.
        theCutOffLimit = diffusion.getNoOfUsers().intValue() + (int)(diffusion.getNoOfUsers().intValue() * 0.1);
      }
    }
    catch (Exception ex)
    {
      if (LOG.isWarnEnabled())
      {
        LOG.warn(I18nUtils.getText("XMLPROPERTIES_UNABLE_TO_DECODE_LICENCE_KEY"), this, ex.getMessage());
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Exception stacktrace follows ..", ex);
        }
      }
      // the license could not be decoded, so stop immediately
      Runtime.getRuntime().halt(0);
    }
  }

  /**
   * @return LicenseDetails
   */
  LicenseDetails getLicenseDetails()
  {
    return (LicenseDetails) getProperties();
  }

  /**
   * @param aName
   *          product name
   * @return product
   */
  Product getProduct(String aName)
  {
    // Returns null for an unknown name. postLoad must have run first, because theProducts is only
    // created there.
    return theProducts.get(aName);
  }

  /**
   * @return true if Diffusion has a finite user limit
   */
  boolean hasDiffusionUserLimit()
  {
    return thisHasDiffusionUserLimit;
  }

  /**
   * @return the cutoff limit
   */
  int getCutOffLimit()
  {
    // Integer.MAX_VALUE whenever hasDiffusionUserLimit is false.
    return theCutOffLimit;
  }
  

  /**
   * @param aDate
   *          Date
   * @return formatted date
   */
  String formatDate(Date aDate)
  {
    return theLicenseDateFormat.get().format(aDate);
  }
    
}
