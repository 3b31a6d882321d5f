package com.dortaria.diffusion.installer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A list of the installables for the Diffusion product.
 *
 */
public class Installables {

	/**
	 * Keyed by display name, so each constant below is both the key and the wording of the install
	 * prompt.
	 */
	private final Map<String, Installable> theInstallables = new HashMap<String, Installable>();

	/** demos installable option */
	public static final String DEMOS = "Demos";
	/** deploy demos installable option */
	public static final String DEPLOY_DEMOS = "Deploy demos";
	/** console option */
	public static final String CONSOLE = "Console";
	/** html tools option */
	public static final String HTML_TOOLS = "HTML tools";
	/** tools option */
	public static final String TOOLS = "Tools";
	/** examples option */
	public static final String EXAMPLES = "Examples";
	/** xsd option */
	public static final String XSDS = "XML schemas for configuration files";
	/** .net clients option */
	public static final String DOT_NET_CLIENTS = ".Net clients";
	/** mobile clients option */
	public static final String MOBILE_CLIENTS = "Mobile clients";
	/** executables option */
	public static final String EXES = "Both sets of executables";

	/**
	 * Constructor.
	 */
	public Installables() {
		add(new Installable(TOOLS));
		add(new Installable(EXAMPLES));
		add(new Installable(XSDS));
		add(new Installable(DOT_NET_CLIENTS, true, true));
		add(new Installable(DEMOS));
		// Deploy demos is off by default. The executables entry is also off by default but
		// included in test installs.
		add(new Installable(DEPLOY_DEMOS, false, false));
		add(new Installable(CONSOLE));
		add(new Installable(HTML_TOOLS));
		add(new Installable(MOBILE_CLIENTS, true, true));
		add(new Installable(EXES, false, true));
	}

	/*
	 * Add an installable to the map.
	 */
	private void add(Installable installable) {
		// A second installable with the same name replaces the first.
		theInstallables.put(installable.getName(), installable);
	}

	/**
	 * Get the whole list of installables.
	 *
	 * @return The list of installables.
	 */
	public Collection<Installable> getInstallables() {
		// A live view of the map, iterated in hash order.
		return theInstallables.values();
	}

	/**
	 * Get an installable object.
	 *
	 * @param name
	 *            The name of the installable to get.
	 *
	 * @return The installable object or null if not found.
	 */
	public Installable getInstallable(String name) {
		// Null for an unknown name. InstallFiles calls isRequired on the result directly, so its
		// names must match these constants exactly.
		return theInstallables.get(name);
	}

}
