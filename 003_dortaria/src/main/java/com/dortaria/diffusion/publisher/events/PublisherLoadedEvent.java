package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.publisher.PublisherListener;

import java.util.EventListener;

/**
 * An event to indicate that the publisher has been loaded into broker.
 * No API functionality for a publisher is available at this point
 *
 * @see PublisherListener#publisherLoaded(Publisher)
 */
public final class PublisherLoadedEvent extends PublisherEvent {

	private static final long serialVersionUID = 1L;

	private static String METHOD = "publisherLoaded";

	/**
	 * Constructor
	 * @param source publisher
	 */
	public PublisherLoadedEvent(BasePublisher source) {
		super(source);
	}

	@Override
	public String getEventMethodName() {
		return METHOD;
	}

	@Override
	protected int maskValue() {
		return 1048576;
	}

	@Override
	public boolean isSynchronous() {
		return false;
	}

	@Override
	public void execute(EventListener listener) {
		((PublisherListener)listener).publisherLoaded(getPublisher());
	}

}
