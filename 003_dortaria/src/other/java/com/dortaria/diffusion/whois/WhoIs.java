package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.config.WhoIsConfig;
import com.dortaria.diffusion.api.whois.WhoIsDefaultProvider;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.api.whois.WhoIsProvider;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.whois.geoip.GeoIPManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the loading and executing of the WhoIs lookup service.
 */
public enum WhoIs
{

    // == Enum Singleton ===========================================================================

    /**
     * The single instance of this enum.
     */
    INSTANCE;

    // == Class Members ===========================================================================

    // The logger
    private static final Logger LOG = LoggerFactory.getLogger(WhoIs.class);

    // == Private Members =========================================================================

    private WhoIsConfig theConfig;
    /**
     * Shared by every runner: requestLookup offers to it and each runner polls it. A
     * LinkedBlockingQueue built with no capacity is bounded only by Integer.MAX_VALUE, so the
     * offer in requestLookup does not fail for lack of room.
     */
    private BlockingQueue<WhoIsRequest> theQueue = new LinkedBlockingQueue<>();
    private List<WhoIsRunner> theRunners = new ArrayList<>();
    private volatile WhoIsCache theCache;
    /**
     * Stays null until first resolved, then keeps that class. After any lookup or construction
     * failure it holds WhoIsDefaultProvider.
     */
    private volatile Class<?> theWhoIsProviderClass = null;

    private volatile boolean thisIsRunning = false;

    // == Public Methods ==========================================================================

    /**
     *
     * @return true if a WhoIs provider is running, false otherwise
     */
    public boolean isRunning()
    {
        return thisIsRunning;
    }

    /**
     * Close this down.
     */
    public void close()
    {
        // Ok OUTSIDE the synchronized {} block
        if (!thisIsRunning)
        {
            return;
        }

        // Each runner's thread keeps working until its next poll comes back empty, which can take
        // up to a second.
        thisIsRunning = false;
        List<WhoIsRunner> runners = new ArrayList<>(theRunners);
        for (WhoIsRunner runner : runners)
        {
            runner.stop();
        }
        theRunners.clear();

        // Null if no lookup was made before closing.
        if (theCache != null)
        {
            theCache.close();
        }
    }

    /**
     * Construct a Provider.
     *
     * @return A new instance of a Provider
     */
    private WhoIsProvider createWhoIsProvider()
    {
        final Class<?> providerClass = getWhoIsProviderClass();
        try
        {
            // Needs an accessible no-argument constructor. Any failure, errors included, falls
            // back to the default provider.
            return (WhoIsProvider)providerClass.newInstance();
        }
        catch (Throwable ex)
        {
            // Try to log this message as long as it can be done safely
            if (LOG.isWarnEnabled())
            {
                LOG.warn(
                    I18nUtils.getText("WHOIS_CLASS_CONSTRUCTOR_FAILURE"), //$NON-NLS-1$
                    providerClass,
                    ex);
            }

            // Fall back to the default provider from now on
            theWhoIsProviderClass = WhoIsDefaultProvider.class;
            // Every provider created after this, including later runners in the same start(), is
            // also the default.
            return new WhoIsDefaultProvider();
        }
    }

    /**
     * Return the associated cache.
     *
     * @return the cache
     */
    private WhoIsCache getCache()
    {
        // Double-checked creation; the volatile field makes the finished cache visible to other
        // threads. theConfig must already be set by start() before the first call.
        if (theCache == null)
        {
            synchronized (this)
            {
                if (theCache == null)
                {
                    theCache = new WhoIsCache(theConfig);
                }
            }
        }
        return theCache;
    }
    
    /**
     * Retrieve the WhoIs provider class.
     *
     * @return the WhoIs provider class
     */
    private Class<?> getWhoIsProviderClass()
    {
        if (theWhoIsProviderClass == null)
        {
            synchronized (this)
            {
                if (theWhoIsProviderClass == null)
                {
                    String providerClassName = null;
                    try
                    {
                        providerClassName = theConfig.getProvider();
                        // A null or blank name leaves the class unset, so the default provider is
                        // used without a warning. The name is trimmed before the class is loaded.
                        if ((providerClassName != null) && ((providerClassName = providerClassName.trim()).length() > 0))
                        {
                            theWhoIsProviderClass = Class.forName(providerClassName);
                        }
                    }
                    catch (Throwable ex)
                    {
                        // Try to log this message as long as it can be done safely
                        if (LOG.isWarnEnabled())
                        {
                            LOG.warn(
                                I18nUtils.getText("WHOIS_CLASS_LOOKUP_FAILURE"), //$NON-NLS-1$
                                providerClassName,
                                ex);
                        }
                    }

                    if (theWhoIsProviderClass == null)
                    {
                        theWhoIsProviderClass = WhoIsDefaultProvider.class;
                    }
                }
            }
        }
        return theWhoIsProviderClass;
    }

    /**
     * Perform an actual WhoIs lookup.
     *
     * @param address The address to look up
     * @param provider The WhoIs implementation to use, may be null
     *
     * @return A complete set of WhoIs details
     */
    private WhoIsDetails lookup(String address, WhoIsProvider provider)
    {
        // Try the cache first
        WhoIsDetails details = getCache().get(address);
        if (details != null)
        {
            return details;
        }

        // Start the actual lookup
        Locale locale = null;
        InetAddress addr = null;
        try
        {
            // This may need a DNS query, and it throws if the name cannot be resolved.
            addr = InetAddress.getByName(address);

            // First, the Java runtime can tell if this address is on the local node
            if (addr.isLoopbackAddress())
            {
                // Loopback and site-local addresses return early, with no locale, host name or
                // provider call.
                return new LoopbackWhoIsDetails(address);
            }

            // Second, we can tell if this is a site local address
            if (addr.isSiteLocalAddress())
            {
                return new LocalWhoIsDetails(address);
            }

            // We will only provide the basic WhoIs information
            locale = GeoIPManager.getLocale(addr);
        }
        catch (Exception ex)
        {
            // Try to log this message as long as it can be done safely
            if (LOG.isWarnEnabled())
            {
                LOG.warn(
                    I18nUtils.getText("WHOIS_LOOKUP_FAILURE"), //$NON-NLS-1$
                    address,
                    ex);
            }

            // The address could not be resolved, so we will return what we can
            locale = GeoIPManager.getLocale(address);
            // Resolution failed. A locale from the raw string still gives resolved details, but
            // with no host name, because addr stays null.
            if (locale == null)
            {
                return new UnresolvedWhoIsDetails(address);
            }
        }
        ResolvedWhoIsDetails resolvedDetails = new ResolvedWhoIsDetails(address);
        resolvedDetails.setLocale(locale);

        // Set the host name, if supplied
        if (addr != null)
        {
            // This may do a reverse lookup. A result equal to the input means no distinct name, so
            // none is set.
            String hostName = addr.getHostName();
            if (!address.equals(hostName))
            {
                resolvedDetails.setHostName(hostName);
            }
        }

        // Submit for additional processing if configured to do so, otherwise return this information as is
        if (provider != null)
        {
            try
            {
                // Provider failures are logged, and the details filled in so far are still
                // returned and cached.
                provider.whoIs(address, resolvedDetails);
            }
            catch (Throwable ex)
            {
                // Try to log this message as long as it can be done safely
                if (LOG.isWarnEnabled())
                {
                    LOG.warn(
                        I18nUtils.getText("WHOIS_LOOKUP_FAILURE"), //$NON-NLS-1$
                        address,
                        ex);
                }
            }
        }
        return resolvedDetails;
    }

    /**
     * Process a WhoIs Request. Uses the given WhoIs provider if the address has to be resolved.
     *
     * @param request The request
     * @param provider The WhoIs provider to use
     */
    public void processRequest(WhoIsRequest request, WhoIsProvider provider)
    {
        final String address = request.getAddress();

        // Try the cache first
        WhoIsDetails details = getCache().get(address);

        // If not in cache we have to look it up
        if (details == null)
        {
            details = lookup(address, provider);
            // There is no lock around the check and the put, so two runners can both look up the
            // same address. The later put replaces the earlier entry.
            getCache().put(address, details);
        }
        // When called from a runner, the listener runs on that runner's thread.
        request.getListener().whoIsReponse(details);
    }

    /**
     * Perform a lookup.
     *
     * @param address The address in question
     * @param listener The listener to call with the whois details
     *
     * @return true if the lookup was performed and the listener notified of the completion, false otherwise
     */
    public boolean requestLookup(String address, WhoIsListener listener)
    {
        // First, check if its in the cache
        WhoIsDetails details = getCache().get(address);
        if (details != null)
        {
            listener.whoIsReponse(details);
            return true;
        }

        // If not in the cache, disposition depends on if we have background threads running or not
        if (thisIsRunning)
        {
            // false means the listener will be called later from a runner thread, not before this
            // returns.
            theQueue.offer(new WhoIsRequest(address, listener));
            return false;
        }

        // Return immediately without calling WhoIsProvider
        details = lookup(address, null);

        // Even though originally a cache miss it could have been populated while we were not looking
        getCache().put(address, details);

        // Inline path, used when no runners were started. The listener is called on the caller's
        // thread.
        listener.whoIsReponse(details);
        return true;
    }

    /**
     * Configures and starts the WhoIs lookup service.
     *
     * @throws DiffusionException Was not configured correctly
     */
    public synchronized void start(WhoIsConfig config) throws DiffusionException
    {
        // Stored first because createWhoIsProvider and the cache both read it.
        theConfig = config;

        // A cache closed by an earlier close() has no tidier, so it is replaced on first use.
        if (theCache != null)
        {
            theCache.close();
            theCache = null;
        }

        // The number of threads
        int numberOfRunners = config.getThreads();
        // Zero or negative leaves the service not running, and every cache miss is then looked up
        // inline without a provider.
        if (numberOfRunners > 0)
        {
            if (LOG.isInfoEnabled())
            {
                LOG.info(I18nUtils.getText("WHOIS_STARTING"), numberOfRunners); //$NON-NLS-1$            
            }

            for (int i=0; i<numberOfRunners; i++)
            {
                // Each runner gets its own provider instance.
                WhoIsRunner runner = new WhoIsRunner(
                    "WhoIsRunner_" + (i+1), //$NON-NLS-1$
                    theQueue,
                    createWhoIsProvider());
                theRunners.add(runner);
                runner.start();
            }

            // Set only after all runners have started. Requests made before this are handled
            // inline.
            thisIsRunning = true;
        }
    }

}
