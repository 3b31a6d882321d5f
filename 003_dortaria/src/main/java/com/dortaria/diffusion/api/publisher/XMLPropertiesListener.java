package com.dortaria.diffusion.api.publisher;

/**
 * Listener for XML Properties events.
 */
public interface XMLPropertiesListener extends ServerEventListener {

    /** Bitmask to register for just XML properties loaded */
    public static final int LOADED = 0x200;

    /** Bitmask to register for just XML properties saved */
    public static final int SAVED = 0x400;

	/**
	 * Called when a publisher's xml properties have just been loaded.
	 * 
	 * @param xmlProperties
	 *            the publisher xml properties
	 */
	public void xmlPropertiesLoaded(XMLProperties xmlProperties);

	/**
	 * Called when a publisher's xml properties have just been saved.
	 * 
	 * @param xmlProperties
	 *            the publisher xml properties
	 */
	public void xmlPropertiesSaved(XMLProperties xmlProperties);

}
