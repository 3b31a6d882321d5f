package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.publisher.PublisherListener;

import java.util.EventListener;

/**
 * An event to indicate that the publisher has stopped and cannot make
 * further calls to the api.
 * <p>
 * Part of the Publisher Lifecycle along with:
 * <ul>
 * <li>{@link PublisherLoadedEvent}</li>
 * <li>{@link PublisherStartedEvent}</li>
 * <li>{@link PublisherUnregisteredEvent}</li>
 * </ul>
 *
 * @see PublisherListener#publisherStopped(Publisher)
 */
public final class PublisherStoppedEvent extends PublisherEvent {

	private static final long serialVersionUID = 1L;

	private static String METHOD = "publisherUnloaded";

	/**
	 * Constructor
	 * @param source publisher
	 */
	public PublisherStoppedEvent(BasePublisher source) {
		super(source);
	}

	@Override
	public String getEventMethodName() {
		return METHOD;
	}

	@Override
	protected int maskValue() {
		return 4194304;
	}

	@Override
	public boolean isSynchronous() {
		return false;
	}

	@Override
	public void execute(EventListener listener) {
		((PublisherListener)listener).publisherStopped(getPublisher());
	}

}
