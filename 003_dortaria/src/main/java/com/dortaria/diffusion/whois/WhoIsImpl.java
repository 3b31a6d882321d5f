package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.WhoIsConfig;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.api.whois.WhoIsDefaultProvider;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.api.whois.WhoIsProvider;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.dortaria.diffusion.whois.geoip.GeoIPManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the WhoIs interface.
 */
public final class WhoIsImpl implements WhoIs {

    /**
     * The logger.
     */
    private static final Logger LOG =
        LoggerFactory.getLogger(WhoIsImpl.class);

    /**
     * A sentinel which will cause the WhoIs Runner thread to exit when it's
     * taken off the queue.
     */
    private static final Pair<String, Listener> SENTINEL =
        Pair.<String, Listener> of(null, null);


    /**
     * The usual configuration.
     */
    private final WhoIsConfig config;

    /**
     * Queue of lookup requests.
     */
    private final BlockingQueue<Pair<String, Listener>> theQueue =
        new ArrayBlockingQueue<Pair<String, Listener>>(1000);

    /**
     * The Threads which service the queue.  Threads are named with the expected
     * convention that the first Thread is "WhoIsRunner_1", then "2", ...
     */
    private volatile List<WhoIsRunner> theRunners =
        Collections.<WhoIsRunner> emptyList();

    /**
     * Used to locate the GeoIP data for the provided IP.
     */
    private final GeoIPManager geoIPManager;

    /**
     * A cache for the WhoIs lookups.
     */
    private final WhoIsCache cache;

    /**
     * An application container.
     */
    private final ApplicationContainer applicationContainer;


    /**
     * Constructor. Typically called by Dependency Injection.
     * @param config the WhoIs configuration
     * @param geoIPManager the GeoIPManager
     * @param cache the WhoIs cache
     * @param services the container for providing WhoIs Provider object
     *            instances.
     */
    public WhoIsImpl(
            final WhoIsConfig config,
            final GeoIPManager geoIPManager,
            final WhoIsCache cache,
            final ApplicationContainer services) {
        this.config = config;
        this.geoIPManager = geoIPManager;
        this.cache = cache;
        this.applicationContainer = services;
    }


    /**
     * {@inheritDoc}
     */
    public boolean hasProvider() {

        // If there are no WhoIs Runners, then there cannot possibly be a
        // provider.
        return !theRunners.isEmpty();
    }


    /**
     * Creates a WhoIsProvider instance for servicing one or more requests.
     * <p>
     * Uses the application container to create an instance of the class
     * identified in the configuration.
     * <p>
     * If an exception occurs while attempting to instantiate an instance of the
     * expected provider class a warning will be written to the log and a
     * {@link WhoIsDefaultProvider} will be instantiated instead.
     * @return A WhoIsProvider instance (never null).
     */
    private WhoIsProvider createWhoIsProvider() {
        final String providerClassName = config.getProvider();

        try {
            // Called once per runner by start(). A failure to instantiate the configured class
            // falls back below rather than stopping start-up.
            return applicationContainer.instantiate(
                WhoIsProvider.class, providerClassName);
        }
        catch (final Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("WHOIS_CLASS_CONSTRUCTOR_FAILURE"),
                    providerClassName, ex);
            }
            // This fallback gives each runner a non-null provider.
            return new WhoIsDefaultProvider(config);
        }
    }


    /**
     * Lookup the client information for the specified IP Address.
     * @param address the IP Address.
     * @param provider the optional provider to us.
     * @return client information for the client.
     */
    private WhoIsDetails lookup(
            final String address, final WhoIsProvider provider) {
        Locale locale = null;
        // Stays null if the name cannot be resolved, which skips the host-name step further down.
        InetAddress addr = null;

        try {
            // First create addresses, which will cause a DNS lookup
            // mechanism
            addr = InetAddress.getByName(address);

            // Check for local loopback addresses and simply return if they are.
            if (addr.isLoopbackAddress()) {
                // Loopback and site-local addresses return before GeoIP or the provider is
                // consulted. lookupCached still caches the result.
                return new LoopbackWhoIsDetails(address);
            }

            // Check for a site local address and simply return if it is.
            if (addr.isSiteLocalAddress()) {
                return new LocalWhoIsDetails(address);
            }

            // getCanonicalHostName may do a reverse DNS lookup, so this call can block on the
            // network.
            locale = geoIPManager.getLocale(addr.getCanonicalHostName());
        }
        catch (final Exception ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("WHOIS_LOOKUP_FAILURE"), address, ex);
            }
            // Resolution failed, so GeoIP is retried with the raw address string.
            locale = geoIPManager.getLocale(address);

            if (locale == null) { // failed lookup
                return new UnresolvedWhoIsDetails(address);
            }
        }

        // At this point we have a good Locale...
        final ResolvedWhoIsDetails resolvedDetails =
            new ResolvedWhoIsDetails(address, locale);

        if (addr != null) {
            // Have a name
            final String hostName = addr.getHostName();
            // getHostName gives the resolved name when the input was a literal IP. A host name is
            // only recorded when it differs from the input as given.
            if (!address.equals(hostName)) {
                resolvedDetails.setHostName(hostName);
            }
        }

        // provider is null for lookups run on the caller's thread. Only APIException is caught, so
        // any other exception from the provider leaves this method.
        if (provider != null) {
            try {
                provider.whoIs(address, resolvedDetails);
            }
            catch (final APIException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("WHOIS_LOOKUP_FAILURE"), address, ex);
                }
            }
        }

        return resolvedDetails;
    }


    /**
     * Lookup the details for the specified IP Address.
     * @param address the IP Address.
     * @param provider the optional provider to use.
     * @return client information for the client - it will be the value from the
     *         cache if present.
     */
    private WhoIsDetails lookupCached(
            final String address, final WhoIsProvider provider) {
        // Try the cache...
        final WhoIsDetails existing = cache.get(address);
        // A cached entry is returned whatever the provider, so details from a provider-less lookup
        // are also served to runners.
        if (existing != null) {
            return existing;
        }

        // Lookup then store in the cache.
        final WhoIsDetails details = lookup(address, provider);
        cache.put(address, details);

        return details;
    }


    /**
     * {@inheritDoc}
     */
    public void requestLookup(final String address, final Listener listener) {

        // First check to see if the client is in the cache
        final WhoIsDetails existingDetails = cache.get(address);

        // Cache hits are answered synchronously on the caller's thread.
        if (existingDetails != null) {
            listener.onWhoIsResponse(existingDetails);
        }

        else if (hasProvider()) {
            // Requests are queued only while runners exist. The listener is then called on a
            // runner thread.
            final Pair<String, Listener> p = Pair.of(address, listener);

            // Queue the request
            if (!theQueue.offer(p)) {
                // The queue holds at most 1000 requests. When it is full, the lookup runs here
                // without a provider so the listener still gets a response, and that result is
                // cached for later requests.
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils.getText("WHOIS_DISCARD_DUE_TO_BACKLOG"), address,
                        theQueue.size());
                }
                // Fall back to local lookup
                listener.onWhoIsResponse(lookupCached(address, null));
            }
        }

        else {
            // Do a lookup here.
            listener.onWhoIsResponse(lookupCached(address, null));
        }
    }


    /**
     * Start the WhoIs manager.
     * @throws DiffusionException if the runner threads cannot be created and
     *             started.
     */
    @PostConstruct
    public void start() throws DiffusionException {
        // A count of zero or less starts no runners. hasProvider() then stays false and every
        // lookup runs synchronously without a provider.
        final int numberOfRunners = config.getThreads();

        if (numberOfRunners > 0) {
            if (LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("WHOIS_STARTING"), numberOfRunners);
            }

            final List<WhoIsRunner> runners =
                new ArrayList<WhoIsRunner>(numberOfRunners);

            // All configuration is filled in, so go ahead and create and start
            // the WhoIs Runners
            for (int i = 0; i < numberOfRunners; i++) {
                // Names are 1-based, from WhoIsRunner_1 to WhoIsRunner_n.
                final WhoIsRunner runner =
                    new WhoIsRunner("WhoIsRunner_" + (i + 1),
                        createWhoIsProvider());

                runners.add(runner);

                // Runners start before theRunners is assigned, so until the assignment below,
                // requests are still handled synchronously.
                runner.start();
            }

            // A copy-on-write list lets runners remove themselves in their finally block while
            // stop() iterates. The volatile write makes the list visible to requestLookup callers.
            this.theRunners = new CopyOnWriteArrayList<WhoIsRunner>(runners);
        }
    }


    /**
     * Stops the WhoIs manager.
     * <ol>
     * <li>{@link WhoIsRunner} threads are stopped.</li>
     * </ol>
     */
    @PreDestroy
    public void stop() {
        // The volatile field is read once so that the loop and the reset work on the same list.
        final List<WhoIsRunner> runners = this.theRunners;
        if (runners != null) {
            for (WhoIsRunner runner : runners) {
                // Each stop offers one sentinel, so n runners put up to n sentinels on the queue,
                // one to wake each blocked take.
                runner.stop();
            }

            // Emptied so that hasProvider() turns false and new requests are answered
            // synchronously.
            this.theRunners = Collections.<WhoIsRunner> emptyList();
        }
    }

    /**
     * A simple implementation of a whois runner.
     */
    private final class WhoIsRunner implements RunnableTask {
        /** The name for this thread. */
        private final String theName;

        /** Used to perform the runner. */
        private final WhoIsProvider theWhoIsProvider;

        /** True means it's operating, false will cause the runner to stop. */
        private volatile boolean thisIsRunning = false;


        /**
         * Constructor.
         * @param name the name for this runner
         * @param provider the lookup provider (if needed)
         */
        WhoIsRunner(
                final String name, final WhoIsProvider provider)
                throws DiffusionException {
            this.theName = name;
            this.theWhoIsProvider = provider;
        }


        /**
         * Start this runner.
         */
        public void start() {
            // Set before the thread starts so the run loop does not exit on its first check.
            this.thisIsRunning = true;

            ThreadService.newThread(this, theName, 1, true).start();
        }


        @Override
        public void run() {
            LOG.trace("{} started", this);

            try {
                // The flag is only checked between takes. A runner blocked in take wakes only for
                // a queued item or an interrupt.
                while (thisIsRunning) {
                    try {
                        // Take the next request from the queue
                        final Pair<String, Listener> request =
                            theQueue.take();

                        // Exit conditions if the queue signals that it
                        // is time to go. This allows a graceful stopping of
                        // new requests to the WhoIs Runners so that any
                        // outstanding requests can be finished off.
                        if (request == SENTINEL) {
                            // The sentinel is matched by identity, so a queued pair of two nulls
                            // is not mistaken for it. Whichever runner takes a sentinel exits.
                            this.thisIsRunning = false;
                            continue;
                        }

                        final String address = request.getFirst();
                        final WhoIsDetails details =
                            lookupCached(address, theWhoIsProvider);

                        // Publish the response
                        request.getSecond().onWhoIsResponse(details);
                    }
                    catch (final InterruptedException e) {
                        LOG.debug("Interrupted", e);
                        // An interrupt ends the loop the same way stop() does.
                        this.thisIsRunning = false;
                    }
                }
            }
            catch (Throwable t) {
                // Any other throwable ends this runner, and the finally below still removes it.
                if (LOG.isWarnEnabled()) {
                    LOG.warn("WHOIS_RUNNER_EXITED_DISGRACEFULLY", t);
                }
            }
            finally {
                // Removing the finished runner keeps hasProvider() tied to live runners. Once none
                // remain, lookups run synchronously.
                theRunners.remove(this);
            }
            LOG.trace("{} closed", this);
        }


        /**
         * Stops this runner.
         */
        void stop() {
            this.thisIsRunning = false;
            // Setting the flag alone would not wake a runner blocked on the
            // queue, so also pop a sentinel on the queue
            theQueue.offer(SENTINEL);
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return theName;
        }
    }

}
