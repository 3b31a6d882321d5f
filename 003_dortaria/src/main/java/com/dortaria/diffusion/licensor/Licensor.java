package com.dortaria.diffusion.licensor;

import com.dortaria.diffusion.licence.DiffusionLicenceContent;
import com.dortaria.diffusion.licence.LicensableProduct;

/**
 * Static entry point for functionality associated to checking licence.<br>
 * There is a single instance per VM.
 */
public final class Licensor {

    /** Name of diffusion product - 'Diffusion' */
    public static final String DIFFUSION_PRODUCT_NAME = "Diffusion";

    /** Name of diffusion product - 'Distribution' */
    public static final String DISTRIBUTION_PRODUCT_NAME = "Distribution";

    /** Name of diffusion product - 'Mobile' */
    public static final String MOBILE_PRODUCT_NAME = "Mobile";

    /** Name of diffusion product - 'Introspector' */
    public static final String INTROSPECTOR_PRODUCT_NAME = "Introspector";

    /**
     * The instance of the licensor.
     */
    private static LicensorImpl theInstance = new LicensorImpl();

    /**
     * Private Constructor
     */
    private Licensor() {

    }

    /**
     * Checks that license covers the current date and warns when fewer than 7
     * days remain.
     * 
     * @return <code>true</code> if the license is valid.
     */
    public static boolean checkLicense() {
        // Each call re-verifies the licence and replaces the cached content only when verification
        // succeeds.
        return theInstance.checkLicense();
    }

    /**
     * Returns the content of the read licence file.
     * 
     * @return the content.
     */
    public static DiffusionLicenceContent getContent() {
        // Runs a check first if no content has been cached yet. This can still return null if no
        // verification has ever succeeded.
        return theInstance.getContent();

    }

    /**
     * Returns the product with the given name.
     * 
     * @param name
     * @return the {@link LicensableProduct}.
     */
    public static LicensableProduct getProduct(final String name) {
        // Dereferences the content directly, so it throws NullPointerException if no licence has
        // ever verified.
        return theInstance.getProduct(name);
    }

    /**
     * Checks increment of user count for given product name against the hard
     * user count in the licence file.
     * 
     * @param productName
     * @param count
     * @return <code>true</code> if current count hasn't exceeded hard usercount
     */
    public static boolean validateUserLimit(final String productName, final int count) {
        // A hard count of zero or less means no limit. Exceeding only the soft count is logged but
        // still returns true.
        return theInstance.validateUserLimit(productName, count);
    }

    /**
     * Checks if the give product has expired.
     * 
     * @param productName name of the product
     * @return <code>true</code> if the product has expired.
     */
    public static boolean hasProductExpired(final String productName) {
        // A product that the content returns as null counts as not expired.
        return theInstance.hasProductExpired(productName);
    }

    /**
     * Checks if the give product has expired.
     * 
     * @param product expired product
     * @return <code>true</code> if the product has expired.
     */
    public static boolean hasProductExpired(final LicensableProduct product) {
        return theInstance.hasProductExpired(product);
    }

    /**
     * Check the Server side licence address for a given product and see if we
     * match with any
     * 
     * @param product
     * @return whether the address matches
     */
    public static boolean checkServerSideAddressingForProduct(final LicensableProduct product) {
        // Only address schemes 0 (CIDR) and 1 (MAC) can pass; any other scheme returns false.
        return theInstance.checkServerSideAddressingForProduct(product);
    }

    /**
     * Checks if the given server address matches to licensed address.
     * 
     * @param product
     * @param address
     * @return <code>true</code> if the address is licensed.
     */
    public static boolean productContainsAddress(final LicensableProduct product, final String address) {
        // A licence value that is exactly the loopback address matches any address. Otherwise the
        // entries are compared case-insensitively without trimming.
        return theInstance.productContainsAddress(product, address);
    }

}
