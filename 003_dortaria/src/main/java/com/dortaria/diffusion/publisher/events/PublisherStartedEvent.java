package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.publisher.PublisherListener;

import java.util.EventListener;

/**
 * An event to indicate that the publisher has started and the API
 * functionality is available.
 * <p>
 * Part of the Publisher Lifecycle along with:
 * <ul>
 * <li>{@link PublisherLoadedEvent}</li>
 * <li>{@link PublisherUnregisteredEvent}</li>
 * <li>{@link PublisherStoppedEvent}</li>
 * </ul>
 *
 * @see PublisherListener#publisherStarted(Publisher)
 */
public final class PublisherStartedEvent extends PublisherEvent {

	private static final long serialVersionUID = 1L;

	private static String METHOD = "publisherStarted";

	/**
	 * Constructor
	 * @param source publisher
	 */
	public PublisherStartedEvent(BasePublisher source) {
		super(source);
	}

	@Override
	public String getEventMethodName() {
		return METHOD;
	}

	@Override
	protected int maskValue() {
		return 2097152;
	}

	@Override
	public boolean isSynchronous() {
		return false;
	}

	@Override
	public void execute(EventListener listener) {
		((PublisherListener)listener).publisherStarted(getPublisher());
	}

}
