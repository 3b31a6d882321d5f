package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.api.publisher.XMLProperties;
import com.dortaria.diffusion.api.publisher.XMLPropertiesListener;

import java.util.EventListener;

/**
 * An event to indicate that a particular set of XML Properties have been saved.
 */
public class XMLPropertiesSavedEvent extends XMLPropertiesEvent {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Constructor
	 * @param source properties associated with event
	 */
	public XMLPropertiesSavedEvent(XMLProperties source) {
		super(source);
	}

	@Override
	public String getEventMethodName() {
		return "xmlPropertiesSaved";
	}

	@Override
	protected int maskValue() {
		return 1024;
	}

	@Override
	public void execute(EventListener listener) {
		((XMLPropertiesListener)listener).xmlPropertiesSaved(this.getProperties());
	}
}
