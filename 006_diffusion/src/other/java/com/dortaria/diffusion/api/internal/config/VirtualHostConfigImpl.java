package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FileServiceConfig;
import com.dortaria.diffusion.api.config.VirtualHostCacheConfig;
import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.config.VirtualHostRealmConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the virtual host configuration within a file service.
 * 
 */
public final class VirtualHostConfigImpl extends ConfigImpl implements VirtualHostConfig {

	/**
	 * The file service to which the virtual host belongs.
	 */
	private final FileServiceConfig theOwner;

	/**
	 * The unique name of the virtual host.
	 */
	private final String theName;

	/**
	 * The host name of this virtual host.
	 */
	private final String theHost;

	/**
	 * The document root of this virtual host.
	 */
	private final String theDocumentRoot;

	/**
	 * The home page of this virtual host.
	 */
	private final String theHomePage;

	/**
	 * The error page of this virtual host or null if there isn't one.
	 */
	private String theErrorPage = null;

	/**
	 * True if content is static, else false.
	 */
	private boolean thisIsStatic = false;

	/**
	 * True if files are to be minified, else false.
	 */
	private boolean thisMinifies = false;

	/**
	 * The compression threshold of this virtual host.
	 */
	private int theCompressionThreshold = 512;

	/**
	 * The alias file for this virtual host or null if there isn't one.
	 */
	private String theAliasFile;

	/**
	 * The cache attached to this virtual host.
	 */
	private VirtualHostCacheConfigImpl theCache;

	/**
	 * The ordered map of realms attached to this virtual host, keyed by the name.
	 */
	private final Map<String, VirtualHostRealmConfig> theRealms;

	/**
	 * True if debugging is enabled for this virtual host.
	 */
	private boolean thisIsDebug = false;

	/**
	 * Constructor.
	 * 
	 * @param owner
	 *            the file service to which the virtual host belongs
	 * @param name
	 *            the unique name of the virtual host
	 * @param host
	 *            the host name of the virtual host
	 * @param documentRoot
	 *            the document root of the virtual host
	 * @param homePage
	 *            the home page of the virtual host
	 * @throws ConfigException
	 *             if any parameter is invalid
	 */
	public VirtualHostConfigImpl(FileServiceConfig owner, String name, String host,
			String documentRoot, String homePage) throws ConfigException {
		// The arguments are checked in order: name, host, document root, home page. If several are
		// invalid, the exception reports the first. The stored values are trimmed.
		super();
		theOwner = owner;
		theName = checkAndTrim("Virtual Host name", name);
		theHost = checkAndTrim("Virtual Host host", host);
		theDocumentRoot = checkAndTrim("Virtual Host document root", documentRoot);
		theHomePage = checkAndTrim("Virtual Host home page", homePage);
		// Every virtual host gets its cache here, so getCache never returns null and setLocked can
		// call it without a null check.
		theCache = new VirtualHostCacheConfigImpl(this);
		// A LinkedHashMap keeps realms in the order added, and getRealms returns them in that
		// order.
		theRealms = new LinkedHashMap<String, VirtualHostRealmConfig>();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void setLocked(boolean locked) {
		super.setLocked(locked);
		// Locking cascades to the cache and every realm, and each realm passes it on to its users.
		// The cast holds because addRealm only stores VirtualHostRealmConfigImpl instances.
		theCache.setLocked(locked);
		for (VirtualHostRealmConfig realm : theRealms.values()) {
			((VirtualHostRealmConfigImpl) realm).setLocked(locked);
		}
	}

	/**
	 * @inheritDoc
	 */
	public FileServiceConfig getFileService() {
		return theOwner;
	}

	/**
	 * @inheritDoc
	 */
	public String getName() {
		return theName;
	}

	/**
	 * @inheritDoc
	 */
	public String getHost() {
		return theHost;
	}

	/**
	 * @inheritDoc
	 */
	public String getDocumentRoot() {
		return theDocumentRoot;
	}

	/**
	 * @inheritDoc
	 */
	public String getHomePage() {
		return theHomePage;
	}

	/**
	 * @inheritDoc
	 */
	public void setErrorPage(String errorPage) throws ConfigException {
		failIfLocked();
		theErrorPage = errorPage;
	}

	/**
	 * @inheritDoc
	 */
	public String getErrorPage() {
		return theErrorPage;
	}

	/**
	 * @inheritDoc
	 */
	public void setStatic(boolean isStatic) throws ConfigException {
		failIfLocked();
		thisIsStatic = isStatic;
	}

	/**
	 * @inheritDoc
	 */
	public boolean isStatic() {
		return thisIsStatic;
	}

	/**
	 * @inheritDoc
	 */
	public void setMinify(boolean minify) throws ConfigException {
		failIfLocked();
		thisMinifies = minify;
	}

	/**
	 * @inheritDoc
	 */
	public boolean isMinify() {
		return thisMinifies;
	}

	/**
	 * @inheritDoc
	 */
	public void setCompressionThreshold(int threshold) throws ConfigException {
		failIfLocked();
		// The threshold must be at least 1, so 0 is out of range here. The default is 512.
		theCompressionThreshold = checkRange("Virtual Host compression threshold", threshold, 1, Integer.MAX_VALUE);
	}

	/**
	 * @inheritDoc
	 */
	public int getCompressionThreshold() {
		return theCompressionThreshold;
	}

	/**
	 * @inheritDoc
	 */
	public void setAliasFile(String aliasFile) throws ConfigException {
		failIfLocked();
		theAliasFile = aliasFile;
	}

	/**
	 * @inheritDoc
	 */
	public String getAliasFile() {
		return theAliasFile;
	}

	/**
	 * @inheritDoc
	 */
	public VirtualHostCacheConfig getCache() {
		return theCache;
	}

	/**
	 * @inheritDoc
	 */
	public List<VirtualHostRealmConfig> getRealms() {
		// Returns a copy; adding to or removing from it does not change the realms.
		return new ArrayList<VirtualHostRealmConfig>(theRealms.values());
	}

	/**
	 * @inheritDoc
	 */
	public VirtualHostRealmConfig getRealm(String name) {
		// The lookup uses the name exactly as passed, but addRealm keys by the trimmed name, so "
		// a " does not find a realm added as "a".
		return theRealms.get(name);
	}

	/**
	 * @inheritDoc
	 */
	public VirtualHostRealmConfig addRealm(String name, String path) throws ConfigException {
		failIfLocked();

		// Duplicates are detected on the trimmed name, so "a" and " a " clash. The error message
		// shows the name as passed.
		String realmName = checkAndTrim("Virtual Host Realm name", name);
		VirtualHostRealmConfig realm = theRealms.get(realmName);
		if (realm != null) {
			throw new ConfigException("Virtual Host Realm " + name + " is already defined");
		}
		// The realm is put in the map only after its constructor succeeds, so an invalid path
		// leaves the map unchanged.
		realm = new VirtualHostRealmConfigImpl(this, realmName, path);
		theRealms.put(realmName, realm);
		return realm;
	}

	/**
	 * @inheritDoc
	 */
	public VirtualHostRealmConfig removeRealm(String name) throws ConfigException {
		failIfLocked();
		// Returns the removed realm, or null if no realm has that exact name.
		return theRealms.remove(name);
	}

	/**
	 * @inheritDoc
	 */
	public void setDebug(boolean debug) throws ConfigException {
		failIfLocked();
		thisIsDebug = debug;
	}

	/**
	 * @inheritDoc
	 */
	public boolean isDebug() {
		return thisIsDebug;
	}

}
