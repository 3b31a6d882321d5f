package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.api.whois.WhoIsDefaultProvider;
import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.api.whois.WhoIsProvider;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.properties.DiffusionProperties;
import com.dortaria.diffusion.queues.NotifyingQueue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is responsible for the <i>whois</i> functionality in Diffusion.
 * <P>
 * It maintains a process that can provide information on a remote subscriber
 * either based on what has already been seen in the server or via hostname
 * lookup and optionally a configured whois provider.
 * <P>
 * This class also provides a cache of resolved details of remote subscribers.
 * <P>
 * <i>Internal non-public class - not intended for public use</i>
 * <P>
 *
 */
public final class WhoIs {
	/**
	 * Singleton instance. Is <code>null</code> until the first call to {@link #instance}
	 */
	private static volatile WhoIs theInstance = null;
	
	/**
	 * Indicates if the resolver is running.
	 */
	private static volatile boolean thisIsRunning = false;
	
	/**
	 * Queue feeding the whois runner threads
	 */
	private NotifyingQueue<WhoIsRequest> theQueue;
	
	/**
	 * List of runners that check the request queue
	 */
	private List<WhoIsRunner> theRunners;
	
	/**
	 * The cache of results.
	 */
	private volatile WhoIsCache theCache;
	
	/**
	 * The WhoIs provider class to use.
	 */
	private Class<?> theWhoIsProviderClass = null;
	
	
	/**
	 * Singleton pattern - gets the singleton instance.
	 * 
	 * @return The singleton
	 */
	private static WhoIs instance() {
		// optimisation: do not need to enter synchronized block once "final" created
		if ( theInstance == null ) {
			// The class lock ensures only one instance is created when first calls race.
			synchronized (WhoIs.class) {
				// double check
				if ( theInstance == null ) {
					theInstance = new WhoIs();
				}
			}
		}
		
		return theInstance;
	}
	
	/**
	 * Constructor.
	 * Private to enforce singleton behaviour.
	 */
	private WhoIs()  {
		theQueue = new NotifyingQueue<WhoIsRequest>();
		theRunners = new ArrayList<WhoIsRunner>();
	}
	
	/**
	 * @return The {@link WhoIsCache cache}
	 */
	private WhoIsCache getCache() {
		if(theCache == null) {
			// The cache is built on first use rather than in the constructor, so its tidy task is
			// scheduled only once lookups begin.
			synchronized(this) {
				if(theCache == null) {
					theCache = new WhoIsCache();
				}
			}
		}
		
		return theCache;
	}
	
	/**
	 * Starts the whois service running if it is configured to do so.
	 * 
	 * @throws DiffusionException If the service cannot be started.
	 */
	public static void start() throws DiffusionException {
		instance().startImpl();
	}
	
	/**
	 * Starts the configured number of runner threads.
	 * 
	 * @throws DiffusionException If the service cannot be started.
	 */
	private synchronized void startImpl() throws DiffusionException {
		// A thread count of zero or less leaves the service stopped, and requestLookup then
		// answers every request with unresolved details.
		int nr = DiffusionProperties.getWhoIsThreads();
		if (nr > 0) {
			Logs.getLogger().info("WhoIs Service Starting with " + nr + " Thread(s)");
			
			for (int i = 0; i < nr; ++i) {
				// Each runner gets its own provider instance. Names are numbered from 1, e.g.
				// "WhoIsRunner_1".
				WhoIsRunner runner = new WhoIsRunner("WhoIsRunner_" + (i+1), 
						theQueue, createWhoIsProvider());
				theRunners.add(runner);
				runner.start();
			}
			// Set only after every runner has started, so requests are queued only once consumers
			// exist.
			thisIsRunning = true;
		}
	}
	
	/**
	 * @return True if the whois service is running
	 */
	public static boolean isRunning() {
		return thisIsRunning;
	}
	
	/**
	 * Request a lookup and return a response asynchronously via the provided
	 * {@link WhoIsListener listener} if not found in the cache, else returns synchronously.
	 * If the service is not running the listener is given unresolved details immediately.
	 * 
	 * @param anAddress   The address in dotted notation that is being looked up.
	 * @param aListener   The listener to receive the response.
	 * 
	 * @return <code>true</code> if the listener has already been answered, else <code>false</code>
	 *         indicating that the result will be returned asynchronously by the supplied listener.
	 */
	public static boolean requestLookup(String anAddress, WhoIsListener aListener) {
		if(thisIsRunning) {
			return instance().requestLookupImpl(anAddress, aListener);
		}
		
		// When the service is not running, the listener is answered on the caller's thread with
		// unresolved details, and nothing is cached.
		aListener.whoIsReponse(new UnresolvedWhoIsDetails(anAddress));
		
		return true;
	}
	
	/**
	 * Request a lookup and return a response asynchronously via the provided
	 * {@link WhoIsListener listener} if not found in the cache, else returns synchronously
	 * 
	 * @param anAddress  The address in dotted notation that is being looked up.
	 * @param aListener  The listener to receive the response.
	 * 
	 * @return <code>true</code> if the listener was answered from the cache, else <code>false</code>
	 *         indicating that the result will be returned asynchronously by the supplied listener.
	 */
	private boolean requestLookupImpl(String anAddress, WhoIsListener aListener) {
		WhoIsDetails cacheDetails = getCache().get(anAddress);
		if(cacheDetails != null) {
			// On a cache hit, the listener is called on the caller's thread before this method
			// returns true.
			aListener.whoIsReponse(cacheDetails);
			return true;
		}
		
		// On a miss, a runner thread answers later. Two requests for the same address can both be
		// queued before either result is cached.
		theQueue.offer(new WhoIsRequest(anAddress, aListener));
		return false;
	}
	

	
	/**
	 * @param aRequest    The request to process
	 * @param aProvider   The whois provider to use
	 */
	static void processRequest(WhoIsRequest aRequest, WhoIsProvider aProvider) {
		instance().processRequestImpl(aRequest, aProvider);
	}
	
	/**
	 * Process a {@link WhoIsRequest request}.
	 * <P>
	 * The cache is checked for a previous identical (IP address) request, if one
	 * is found then this is returned without any further lookups.
	 * <P>
	 * If a previous cache entry is not found then the address is looked up and
	 * the result cached.
	 * 
	 * @param aRequest      The request to process
	 * @param aProvider     The whois provider to use
	 */
	private void processRequestImpl(WhoIsRequest aRequest, WhoIsProvider aProvider) {
		String address = aRequest.getAddress();
		
		// The cache is checked again because an earlier request for the same address may have
		// filled it meanwhile.
		WhoIsDetails cacheDetails = getCache().get(address);
		if(cacheDetails == null) {
			cacheDetails = lookup(address, aProvider);
			// Every outcome is cached, including unresolved details, so a failed lookup is not
			// retried until its entry is tidied away.
			getCache().put(address, cacheDetails);
		}
		
		
		aRequest.getListener().whoIsReponse(cacheDetails);
	}
	
	/**
	 * Performs the <i>real</i> lookup of the supplied address
	 * 
	 * @param anAddress  The address in dotted notation that is being looked up.
	 * @param aProvider  The whois provider to use
	 * 
	 * @return A {@link WhoIsDetails} instance.
	 */
	private WhoIsDetails lookup(String anAddress, WhoIsProvider aProvider) {
		WhoIsDetails cacheDetails = getCache().get(anAddress);
		if(cacheDetails != null) {
			return cacheDetails;
		}
		
		InetAddress address = null;
		try {
			// If the address cannot be parsed or resolved, unresolved details are returned and no
			// further checks are made.
			address = InetAddress.getByName(anAddress);
		} catch(Exception ex) {
			return new UnresolvedWhoIsDetails(anAddress);
		}
		
		// Loopback is checked before site-local, and neither kind gets a host name, locale or
		// provider lookup.
		if(address.isLoopbackAddress()) {
			return new LoopbackWhoIsDetails(anAddress);
		}
		
		if(address.isSiteLocalAddress()) {
			return new LocalWhoIsDetails(anAddress);
		}

		// It's an internet address, so more data gathering is required
		ResolvedWhoIsDetails whoIs = new ResolvedWhoIsDetails(anAddress);
		
		// InetAddress returns the textual address when reverse lookup finds no name, so equality
		// leaves the host name unset.
		String host = address.getHostName();
		if(!anAddress.equals(host)) {
			whoIs.setHostName(host);
		}
		
		try {
			// A geographic failure is only logged, and the details keep the default locale.
			Locale locale = InetAddressLocator.getLocale(address);
			whoIs.setLocale(locale);
		} catch(Exception ex) {
			Logs.getLogger().finest("Geographic lookup failure for " + address);
		}
		
		if(aProvider != null) {
			try {
				// The provider may fill in the details. Any throwable is logged, and the partly
				// filled details are still returned and cached.
				aProvider.whoIs(anAddress, whoIs);
			} catch(Throwable ex) {
				Logs.getLogger().warning("WhoIsProvider Failure for address " + anAddress, ex);
			}
		}
		return whoIs;
	}
	
	/**
	 * Closes any running service
	 */
	public static void close() {
		if(thisIsRunning) {
			synchronized (WhoIs.class) {
				// Rechecked under the class lock, so concurrent close calls close the service only
				// once.
				if(thisIsRunning) {
					instance().closeImpl();
				}
			}
		}
	}
	
	/**
	 * Closes any running service
	 */
	private synchronized void closeImpl() {
		// Stop the runners
		List<WhoIsRunner> runners = new ArrayList<WhoIsRunner>(theRunners);
		// The runners are stopped from a copy of the list before the list is cleared.
		for(WhoIsRunner runner : runners) {
			runner.stop();
		}
		theRunners.clear();
		// From here on, requestLookup answers with unresolved details immediately.
		thisIsRunning = false;
		
		if(theCache != null) {
			// This cancels only the tidy task. The cache object and its entries are kept.
			theCache.close();
		}
	}

	/**
	 * @return The whois provider instance as configured.
	 */
	private synchronized WhoIsProvider createWhoIsProvider() {
		Class<?> providerClass = getWhoIsProviderClass();
		
		try {
			// The provider class needs an accessible no-argument constructor.
			return (WhoIsProvider) providerClass.newInstance();
		} catch(Throwable ex) {
			Logs.getLogger().warning("WhoIs Provider " + providerClass + " instantiation failure", ex);
			// Make sure the class is fallen back to default if the above failed.
			theWhoIsProviderClass = WhoIsDefaultProvider.class; 
			return new WhoIsDefaultProvider();
		}
	}
	
	/**
	 * @return The provider class as defined in the configuration, or the default implementation.
	 */
	private Class<?> getWhoIsProviderClass() {
		if(theWhoIsProviderClass == null) {
			synchronized(this) {
				if(theWhoIsProviderClass == null) {
					String className = null;
					try {
						className = DiffusionProperties.getWhoIsProvider();
						if(className != null) {
							className = className.trim();
							// A missing or blank property, or a class that fails to load, falls
							// back to the default provider.
							if(className.length() > 0) {
								theWhoIsProviderClass = Class.forName(className);
							}
						}
					} catch(Throwable ex) {
						Logs.getLogger().warning("Unable to load WhoIs provider class " + className, ex);
					}
						
					if(theWhoIsProviderClass == null) {
						theWhoIsProviderClass = WhoIsDefaultProvider.class;
					}		
				}
			}
		}
		
		return theWhoIsProviderClass;
	}

}
