package com.dortaria.diffusion.licence;

import de.schlichtherle.license.LicenseContent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * This class contains an expanded form of the license allowing
 * additional products to be attached.
*
 */
public class DiffusionLicenceContent extends LicenseContent
{
	private static final long serialVersionUID = -1924046894414529431L;
	private final List<LicensableProduct> products;
	private String version = null;
	
	public DiffusionLicenceContent() {
		this.products = new ArrayList<LicensableProduct>();
	}
	
	public DiffusionLicenceContent(final Map<String, String> propsMap) {
		this.products = new ArrayList<LicensableProduct>();
		// we get something like:			
	    // product1=ProductA
	    // address1=127.0.0.1
	    // softuser1=16
	    // harduser1=16
	    // expires1=100
	    // product2=ProductB
	    // address2=127.0.0.1
	    // softuser2=128
	    // harduser2=266
	    // expires2=100
	    // licensee=Example Licensee
		
		Map<Integer, LicensableProduct> products =
			new HashMap<Integer, LicensableProduct>();
		
		// Start off with the default date as the not-after time
		Calendar maxExpiry = Calendar.getInstance();
		// Starts at the epoch, so the first product with any expiry becomes the not-after time.
		maxExpiry.setTimeInMillis(0);
		
		// Issuer, consumer and subject are fixed; only holder, version, not-after and products
		// come from the map.
		setIssuer(new X500Principal("CN=Example Vendor"));
		setConsumerAmount(1);
		setConsumerType("User");
		setInfo("Diffusion Licence");
		setSubject("Diffusion");

		for (Map.Entry<String, String> entry : propsMap.entrySet()) {
			
			String key = entry.getKey();
			String value = entry.getValue();
			
			if ("licensee".equals(key)) {
				// The licensee value is placed into the distinguished name as given.
				setHolder(new X500Principal("CN=" + value));
				continue;
			}
			
			if ("version".equals(key)) {
				// The version is part of the licence
				setVersion(value);
				
				// no more processing needed
				continue;
			}
			
			// Other keys are a field name followed by the product number.
			final String[] pfArray = key.split("[0-9]");

			// For the key address12, splitting on digits gives 'address' first, and the remainder
			// '12' is the product number. A key with no digits fails with NumberFormatException.
			final String pkey = pfArray[0];
			final int productNum = Integer.valueOf(key.substring((pkey).length()));

			// A product's fields may arrive in any order; the first key with a given number
			// creates its entry.
			LicensableProduct p = products.get(productNum);
			if (p == null) {
				p = new LicensableProduct();
				products.put(productNum, p);
			}

			parseProductField(p, pkey, value);

			// The latest product expiry becomes the licence's not-after time.
			final Calendar productExpiry = p.getExpiry();
			// Checked after every field, so a product's expiry counts as soon as its expires key
			// is seen, whatever the map order.
			if (productExpiry != null && productExpiry.after(maxExpiry)) {
				setNotAfter(productExpiry.getTime());
				maxExpiry = productExpiry;
			}
		}
		
		// Now store in the proper array
		this.products.addAll(products.values());
	}
	
	/**
	 * Sets a field in a LicensableProduct based on what we found parsing the licence file.
	 * 
	 * @param p the product being defined
	 * @param pkey the (known) parameter
	 * @param value the (known) value
	 */
	private static void parseProductField(final LicensableProduct p, final String pkey, final String value) {
		
		// Each field sets one property; a field name matching none of these is ignored.
		if ("product".equals(pkey)) {
			p.setName(value);
			// Only a product named diffusion, in any case, gets the start method and a
			// RemovableMethod pairing DiffusionController.start with LicenceUtils.stop.
			if ("diffusion".equalsIgnoreCase(value)) {
				p.setMethodName("start");
				p.getMethodsToRemove().add(new RemovableMethod(
		                    "com/dortaria/diffusion/DiffusionController",
		                    "start",
		                    "com/dortaria/diffusion/licence/LicenceUtils",
		                    "stop"));
						
			}
			return;
		}
		
		// Get expiration
		if ("expires".equals(pkey)) {
			final Calendar c = Calendar.getInstance();
			// Expiry is relative to parse time: expires=100 means 100 days from now, so the same
			// file gives a later date when parsed later.
			c.add(Calendar.DAY_OF_YEAR, Integer.parseInt(value));
			p.setExpiry(c);
			return;
		}

		if ("softuser".equals(pkey)) {
			p.setSoftUserCount(Integer.parseInt(value));
			return;
		}
		
		if ("harduser".equals(pkey)) {
			p.setHardUserCount(Integer.parseInt(value));
			return;
		}

		// Get the address scheme - i.e. whether the address string
		// is a mac or an IP address
		if ("addrscheme".equals(pkey)) {
			// Values are matched case-sensitively; any other value leaves the scheme unchanged.
			if ("ipaddress".equals(value)) {
				p.getAddress().setAddressScheme(new AddressScheme(AddressScheme.IPADDRESS));
			}
			if ("macaddress".equals(value)) {
				p.getAddress().setAddressScheme(new AddressScheme(AddressScheme.MACADDRESS));
			}
			return;
		}
		
		if ("address".equals(pkey)) {
			p.getAddress().setValue(value);
		}
	}
	
    /**
     * Returns a particular licence.
     * @param name the product name
     * @return A product with the given name.
     */
    public LicensableProduct getProduct(final String name)
    {
        for (LicensableProduct p : products)
        {
            // Exact, case-sensitive match; returns the first product with that name, or null if
            // none matches.
            if (name.equals(p.getName()))
            {
                return p;
            }
        }
        return null;
    }
	
	/**
	 * Sets the licensed products. 
	 *
	 * @param products the licensed products
	 */
	public void setProducts(final List<LicensableProduct> products)
	{
		// Copies into the existing list, so a list previously returned by getProducts sees the
		// change.
		this.products.clear();
		this.products.addAll(products);
	}
	
	/**
	 * Sets the version of this licence file.
	 * 
	 * @param version The version within the licence file
	 */
	public void setVersion(final String version) {
		this.version = version;
	}
	
	/**
	 * Gets the version of this licence file.
	 * 
	 * @return The version within the licence file, if any
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Gets the list of licensed products.
	 *
	 * @return The list of licensed products
	 */
	public List<LicensableProduct> getProducts()
	{
		// Returns the live internal list; changes made by the caller affect this content.
		return products;
	}
}
