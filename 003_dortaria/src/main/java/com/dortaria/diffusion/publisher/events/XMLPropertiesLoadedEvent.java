package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.XMLProperties;
import com.dortaria.diffusion.api.publisher.XMLPropertiesListener;

import java.util.EventListener;

/**
 * An event to indicate that a particular set of XML Properties have been loaded.
 */
public class XMLPropertiesLoadedEvent extends XMLPropertiesEvent {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Constructor
	 * @param source properties associated with event
	 */
	public XMLPropertiesLoadedEvent(XMLProperties source) {
		super(source);
	}

	@Override
	public String getEventMethodName() {
		return "xmlPropertiesLoaded";
	}

	@Override
	protected int maskValue() {
		return 512;
	}

	@Override
	public void execute(EventListener listener) {
		((XMLPropertiesListener)listener).xmlPropertiesLoaded(this.getProperties());
	}
}
