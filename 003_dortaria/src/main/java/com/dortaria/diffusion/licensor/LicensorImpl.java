package com.dortaria.diffusion.licensor;

import com.dortaria.diffusion.DiffusionController;
import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.threads.ScheduledTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.licence.AddressScheme;
import com.dortaria.diffusion.licence.CIDRAddress;
import com.dortaria.diffusion.licence.DiffusionLicenceContent;
import com.dortaria.diffusion.licence.LicensableProduct;
import com.dortaria.diffusion.licence.agent.LicenceAgent;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.publisher.PublisherManager;

import de.schlichtherle.license.LicenseManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the licence checks.<br>
 * There is a single instance per VM; it also runs as a scheduled task that
 * re-checks the licence periodically.
 */
final class LicensorImpl implements ScheduledTask {

    /**
     * Application logger object
     */
    private static final Logger LOG = LoggerFactory.getLogger(LicensorImpl.class);

    /**
     * Loopback address; a licence for it matches any host.
     */
    private final static String DEFAULT_IP_ADDRESS = "127.0.0.1";

    /**
     * The LM manager that is used to encapsulate a licence.
     */
    private LicenseManager manager = null;

    /**
     * The decoded LM licence content.
     */
    private DiffusionLicenceContent content = null;

    /**
     * Constructor. Obtains the licence manager from the licence agent and
     * schedules the periodic licence check.
     */
    LicensorImpl() {
        // The manager is assigned before scheduling, because the scheduled run verifies through
        // it.
        this.manager = LicenceAgent.getLicenseManager();
        try {
            // If scheduling fails the licence is not re-checked periodically. Explicit calls to
            // checkLicense still work.
            ThreadService.schedule(this);
        } catch (final APIException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Unable to start licence checker", ex);
            }
        }
    }

    /**
     * Performs the licence check and will shut down diffusion if not currently
     * licensed
     */
    @Override
    public void run() {
        // A failed periodic check shuts down the whole server.
        if (!checkLicense()) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("LICENSOR_STOPPING_DIFFUSION"));
            }
            DiffusionController.shutdown();
        }
    }

    /**
     * Returns the content of the read licence file.
     * 
     * @return the content.
     */
    DiffusionLicenceContent getContent() {
        // Content is loaded lazily. A failed first verification leaves it null.
        if (this.content == null) {
            checkLicense();
        }
        return this.content;

    }

    /**
     * Returns the product with the given name.
     * 
     * @param name
     * @return the {@link LicensableProduct}.
     */
    LicensableProduct getProduct(final String name) {
        return getContent().getProduct(name);
    }

    /**
     * Checks that license covers the current date and warns when fewer than 7
     * days remain.
     * 
     * @return <code>true</code> if the license is valid.
     */
    boolean checkLicense() {
        final Date now = new Date();
        try {
            // The assignment happens only if verify returns, so a failure keeps any previously
            // verified content.
            this.content = (DiffusionLicenceContent) this.manager.verify();
        } catch (final Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("LICENCE_INVALID"));
            }
            return false;
        }

        // This checks the licence-wide end date. Each product's own expiry is checked separately
        // below.
        if (now.after(this.content.getNotAfter())) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("LICENSOR_EXPIRED"));
            }
            return false;
        }

        final String version = this.content.getVersion();
        if (version == null || version.length() == 0) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("LICENSOR_VERSION_EMPTY"));
            }
            return false;
        } else {
            // When the running version reads "?.?.?", the version pattern is not applied.
            if (!"?.?.?".equals(DiffusionVM.getProductVersion())) {
                // The licence version is compiled as a regular expression and only needs to match
                // part of the product version. For example, "4.1" matches "4.1.3" and also
                // "14.1.0". A malformed pattern throws PatternSyntaxException out of this method.
                final Matcher matcher = Pattern.compile(version).matcher(DiffusionVM.getProductVersion());
                if (!matcher.find()) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error(I18nUtils.getText("LICENCE_INVALID_FOR_VERSION"), version, DiffusionVM.getProductVersion());
                    }
                    return false;
                }
            }
            LicensableProduct product = this.content.getProduct(Licensor.DIFFUSION_PRODUCT_NAME);

            if (hasProductExpired(product)) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("LICENSOR_EXPIRED"));
                }
                return false;
            }
            if (!checkServerSideAddressingForProduct(product)) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("LICENCE_NOT_LICENSED_FOR_ADDRESS_SCHEME"), product.getName());
                }
                return false;
            }

            // Integer division truncates toward zero. For example, 6.9 days left gives 6, and
            // 172800000 ms gives 2.
            final long numberOfDaysRemaining = (product.getExpiry().getTimeInMillis() - now.getTime()) / 1000 / 60 / 60 / 24;
            if (numberOfDaysRemaining < 7) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("LICENSOR_DAYS_REMAINING"), numberOfDaysRemaining);
                }
            }
            // An expired Introspector entry only stops that publisher. The overall check still
            // passes.
            product = this.content.getProduct(Licensor.INTROSPECTOR_PRODUCT_NAME);
            if (product != null && hasProductExpired(product)) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("LICENSOR_INTROSPECTOR_EXPIRED"));
                }
                Publisher introspector = (Publisher) PublisherManager.getPublisherByName(Licensor.INTROSPECTOR_PRODUCT_NAME);
                if (introspector != null && introspector.isStarted()) {
                    try {
                        introspector.stopPublisher();
                    } catch (APIException ex) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Unable to stop Introspector publisher", ex);
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Checks if the give product has expired.
     * 
     * @param productName name of the product
     * @return <code>true</code> if the product has expired.
     */
    boolean hasProductExpired(final String productName) {
        return hasProductExpired(getContent().getProduct(productName));
    }

    /**
     * Checks if the give product has expired.
     * 
     * @param product expired product
     * @return <code>true</code> if the product has expired.
     */
    boolean hasProductExpired(final LicensableProduct product) {
        // A product missing from the licence is treated as not expired.
        if (product == null) {
            return false;
        }
        final Calendar now = Calendar.getInstance();
        if (product.getExpiry().before(now)) {
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public String getFrequency() {
        // Five-field cron-style expression: minute 0, hour 0, every day.
        return "0 0 * * *";
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "Licensor";
    }

    /**
     * Check the Server side licence address for a given product and see if we
     * match with any
     * 
     * @param product
     * @return whether the address matches
     */
    boolean checkServerSideAddressingForProduct(final LicensableProduct product) {

        final AddressScheme addressScheme = product.getAddress().getAddressScheme();
        final String[] addresses = product.getAddress().getValue().split(",");
        // Keys are the trimmed entries, so a lookup needs an exact, case-sensitive match.
        final HashMap<String, String> addressMap = new HashMap<String, String>(addresses.length);

        for (final String address : addresses) {
            addressMap.put(address.trim(), address.trim());
        }
        // scheme 0: CIDR addresses
        if (addressScheme.getScheme() == 0) {

            final Set<CIDRAddress> cidrMap = new HashSet<CIDRAddress>();
            // Entries that fail to parse as CIDR are skipped with a warning. The remaining entries
            // still count.
            for (final String address : addresses) {
                try {
                    final CIDRAddress cidr = CIDRAddress.parse(address);
                    cidrMap.add(cidr);
                } catch (final UnknownHostException ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(I18nUtils.getText("LICENSOR_UNABLE_TO_PARSE_CIDR_ADDRESS"), address);
                    }
                }
            }

            try {
                // A loopback entry anywhere in the list licenses every host.
                if (addressMap.containsKey(DEFAULT_IP_ADDRESS)) {
                    return true;
                }

                // Only addresses that the local host name resolves to are compared, not every
                // interface on the machine.
                final InetAddress[] hostAddresses = getAllLocalAddresses();
                for (final InetAddress netAddress : hostAddresses) {
                    for (final CIDRAddress cidr : cidrMap) {
                        if (cidr.matches(netAddress.getHostAddress())) {
                            return true;
                        }
                    }
                }

            } catch (final Exception ex) {
                {
                    if (LOG.isErrorEnabled()) {
                        LOG.error(I18nUtils.getText("LICENSOR_UNABLE_TO_CHECK_IP"), product.getName(), ex);
                    }
                    return false;
                }
            }
        } else if (addressScheme.getScheme() == 1) {
            // scheme 1: MAC addresses
            try {
                final InetAddress[] IPAddresses = getAllLocalAddresses();
                for (final InetAddress address : IPAddresses) {
                    final NetworkInterface network = NetworkInterface.getByInetAddress(address);
                    final byte[] mac = network.getHardwareAddress();
                    final StringBuilder sb = new StringBuilder(50);
                    for (int i = 0; i < mac.length; i++) {
                        // Bytes are formatted as upper-case, colon-separated hex. For example,
                        // {0x00, 0x1A, 0x2B} gives "00:1A:2B". Licence entries must be written the
                        // same way to match.
                        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
                    }
                    final String macAddress = sb.toString();
                    if (addressMap.containsKey(macAddress)) {
                        return true;
                    }
                }
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("LICENSOR_UNABLE_TO_MATCH_MAC"), product.getName());
                }
                return false;
            } catch (final Exception ex) {
                {
                    if (LOG.isErrorEnabled()) {
                        LOG.error(I18nUtils.getText("LICENSOR_UNABLE_TO_CHECK_MAC"), product.getName(), ex);
                    }
                    return false;
                }
            }
        }

        // Any scheme other than 0 or 1 ends here and fails the check.
        return false;
    }

    /**
     * Get all local addresses
     * 
     * @return Array of all local addresses
     * @throws UnknownHostException
     */
    private static InetAddress[] getAllLocalAddresses() throws UnknownHostException {
        // Depends on the local host name resolving. UnknownHostException is left to the caller's
        // catch.
        final String localHostName = InetAddress.getLocalHost().getHostName();
        return InetAddress.getAllByName(localHostName);
    }

    /**
     * Checks for an increment in the user count for given product name against
     * the hard user count in the licence file
     * 
     * @param productName
     * @param count
     * @return true if current count hasn't exceeded hard usercount
     */
    boolean validateUserLimit(final String productName, final int count) {
        final LicensableProduct product = getContent().getProduct(productName);
        // A hard count of zero or less means unlimited users.
        if (product.getHardUserCount() <= 0) {
            return true;
        }
        if (count > product.getHardUserCount()) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("LICENSOR_HARD_USER_LIMIT_EXCEEDED"), productName, count, product.getHardUserCount());
            }
            return false;
        }
        // Exceeding the soft limit is logged but allowed. For example, with soft 100 and hard 120,
        // a count of 110 is logged and returns true, while 121 returns false.
        if (count > product.getSoftUserCount()) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("LICENCE_SOFT_USER_LIMIT_EXCEEDED"), productName, count, product.getSoftUserCount(), product.getHardUserCount());
            }
        }
        return true;
    }

    /**
     * Checks if the given server address matches to licensed address.
     * 
     * @param product
     * @param address
     * @return <code>true</code> if the address is licensed.
     */
    boolean productContainsAddress(final LicensableProduct product, final String address) {
        if (product != null) {
            final String licenseAddress = product.getAddress().getValue();
            // The whole value must be exactly the loopback address after trimming; a loopback
            // entry inside a list is not enough here.
            if (licenseAddress.trim().equals(DEFAULT_IP_ADDRESS)) {
                return true;
            }
            final String[] list = licenseAddress.split(",");
            for (final String comp : list) {
                if (comp.equalsIgnoreCase(address)) {
                    return true;
                }
            }
        }
        return false;
    }
}
